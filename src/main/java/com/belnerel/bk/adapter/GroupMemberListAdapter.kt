/*
 * Shows group members in rows with a name, a Glide-loaded avatar and one status line. The line
 * holds the admin label for admins; for other members its text depends on whether hasBkAuthority
 * equals 1.
 */
package com.belnerel.bk.adapter

import android.widget.ImageView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.GroupMemberItem
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.swipeRevealLayout.SwipeRevealHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class GroupMemberListAdapter : BaseQuickAdapter<GroupMemberItem, BaseViewHolder>(R.layout.item_group_member_list2) {


    init {
        SwipeRevealHelper()
    }

    /**
     * The avatar placeholder follows BkUtil.isMale(), not any field of the member item.
     */
    override fun convert(helper: BaseViewHolder, item: GroupMemberItem) {
        helper.setText(R.id.item_group_member_name, item.memberName)

        // 加载图片
        val memberIconIv = helper.getView<ImageView>(R.id.item_group_member_iv)

        (Glide.with(memberIconIv)
            .load(item.memberIcon)
            .placeholder(if(BkUtil.isMale()) R.mipmap.head_man else R.mipmap.head_woman) as RequestBuilder<*>)
            .into(memberIconIv)

        // 是否管理员
        if(item.isGroupAdmin) {
            // Unlike the nested member list in GroupListAdapter, admins keep a status line here,
            // filled with the admin label instead of the authority text.
            helper.setText(R.id.item_group_member_status_text, "管理员")
        } else {
            helper.setText(R.id.item_group_member_status_text, if(item.hasBkAuthority == 1) "已获得记账权" else "未获得记账权")
        }
    }

    /**
     *  内部伴生对象
     */
    companion object {


    }

}
