/*
 * Lists groups. Each row shows the group name, a marker when it is the current group, and a nested
 * list of members with avatar, admin badge and bookkeeping status. Row clicks go through the
 * companion to an optional OnGroupClickListener, which receives the whole GroupListItem.
 */
package com.belnerel.bk.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.GroupListItem
import com.belnerel.bk.bean.db.GroupMemberItem
import com.belnerel.bk.utils.BkUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class GroupListAdapter : BaseQuickAdapter<GroupListItem, BaseViewHolder>(R.layout.item_group_list) {

    /**
     *  点击回调
     */
    private var clickListener : OnGroupClickListener? = null

    /**
     *  设置点击回调
     */
    fun setOnGroupClickListener(listener: OnGroupClickListener) {
        // Replaces any earlier listener; until this is called, row clicks do nothing.
        clickListener = listener
    }

    /**
     *  内部适配器
     */
    inner class GroupMemberListAdapter : BaseQuickAdapter<GroupMemberItem, BaseViewHolder>(R.layout.item_group_member_list) {

        /**
         * Avatars load through Glide, with the placeholder picked by BkUtil.isMale() rather than
         * by anything on the member item.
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
            helper.getView<TextView>(R.id.item_group_member_admin_tv).visibility = when(item.isGroupAdmin) {
                true -> View.VISIBLE
                false -> View.GONE
            }

            // Admins get the badge and no status line. Other members get a status line that reads
            // as authorised only when hasBkAuthority is exactly 1; any other value shows the
            // not-authorised text.
            if(item.isGroupAdmin) {
                helper.getView<View>(R.id.item_group_member_status_text).visibility = View.GONE
            } else {
                helper.getView<View>(R.id.item_group_member_status_text).visibility = View.VISIBLE
                helper.setText(R.id.item_group_member_status_text, if(item.hasBkAuthority == 1) "已获得记账权" else "未获得记账权")
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: GroupListItem) {
        // 账本名称
        helper.setText(R.id.group_name_text, item.group.groupName)

        // 是否当前的账本
        helper.getView<ImageView>(R.id.group_chose_iv).visibility = when(item.group.groupId == BkApp.currGroupId()) {
            // The marker is visible only on the row whose groupId equals BkApp.currGroupId().
            true -> View.VISIBLE
            false -> View.GONE
        }

        // 账本成员列表
        val recyclerView = helper.getView<RecyclerView>(R.id.group_member_rv)
        // A new member adapter is created on each bind, so a recycled row shows only the members
        // of the group it currently holds.
        val adapter = GroupMemberListAdapter()
        recyclerView.adapter = adapter

        adapter.setNewData(item.groupMembers)

        // The listener is reset on each bind, so a recycled row reports the item it currently
        // shows.
        helper.getView<View>(R.id.rootView).setOnClickListener {
            onGroupItemClicked(this, item)
        }
    }

    /**
     *  内部伴生对象
     */
    companion object {


        /**
         * Does nothing when no listener has been set.
         */
        private fun onGroupItemClicked(adapter: GroupListAdapter, item: GroupListItem) {
            adapter.clickListener?.onGroupClick(item)
        }
    }



    /**
     *  点击回调
     */
    interface OnGroupClickListener {

        /**
         *  账本列表点击
         */
        fun onGroupClick(groupItem: GroupListItem)
    }

}
