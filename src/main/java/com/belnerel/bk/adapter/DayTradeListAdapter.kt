/*
 * Binds one trade record per list row: an icon built from the record's color and icon, its title,
 * a signed and colored amount, an optional outstanding-amount badge, a wrapping strip of text tags
 * and any attached images. Whether member names appear among the tags is decided once, when the
 * adapter is built, by counting the current group's members in the database. A tap on any tag is
 * passed to the adapter's own item click listener with the row's position, so the nested tag list
 * acts like the row itself.
 */
package com.belnerel.bk.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.ImageLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayoutManager

class DayTradeListAdapter(layoutResId: Int) :
    BaseQuickAdapter<TradeItemData, BaseViewHolder>(layoutResId) {
    //当前分组是否有多个成员
    private var hasMultipleMembers = false

    /**
     * Runs a database query when the adapter is constructed, and the result is never refreshed, so
     * a change in group membership shows only in a newly created adapter.
     */
    init {
        val currGroupId = BkApp.currGroupId()
        hasMultipleMembers = BkDb.getInstance().groupMemberNewDao().getGroupMemberList(currGroupId).size > 1
    }

    /**
     * Returns an empty string for any other type, which tells convert to leave out the type tag
     * and its separator.
     */
    private fun getTypeName(item: TradeItemData) = when (item.type) {
        1 -> "应收款"
        2 -> "预收款"
        4 -> "应付款"
        5 -> "预付款"
        else -> ""
    }

    override fun convert(helper: BaseViewHolder, item: TradeItemData) {
        val img = helper.getView<BkImageView>(R.id.rlItemIconIv)
        val state = BkImageView.ImageStateBuilder()
            .setColor(item.color)
            .setIcon(item.icon)
        img.setImageState(state)

        val name = item.name
        helper.setText(R.id.rlItemTitleTv, name)

        val priceTv = helper.getView<TextView>(R.id.rlItemContentTv)
        // Trade type 0 is shown as a positive amount in one color, and any other trade type is
        // negated and shown in the other; for example, money 12.5 with tradeType 1 is formatted
        // from -12.5.
        val price = if (item.tradeType == 0) item.money else -item.money
        priceTv.text = BkUtil.formatMoney(price)
        val color = if (item.tradeType == 0) R.color.c_e72424 else R.color.c_4ab049
        priceTv.setTextColor(ContextCompat.getColor(mContext, color))

        //已结/未结
        val backMoneyNotTv = helper.getView<TextView>(R.id.rlItemBackMoneyNotTv)
        val backMoneyNotIv = helper.getView<ImageView>(R.id.rlItemBackMoneyNotIv)
        // The badge appears only when both the type and the outstanding amount are non-zero; types
        // 4 and 5 get a leading minus sign, and types 1 and 2 do not.
        if (item.type != 0 && item.backMoney != 0.0) {
            backMoneyNotTv.visibility = View.VISIBLE
            backMoneyNotIv.visibility = View.VISIBLE
            val params = backMoneyNotIv.layoutParams as ConstraintLayout.LayoutParams
            // The layout's original left margin is saved once in the view's own tag, because the
            // next line overwrites it with 4dp for tradeType 1, and a recycled view would
            // otherwise never get its first margin back.
            val defaultLeftMargin = (backMoneyNotIv.getTag(R.id.rlItemBackMoneyNotIv) as? Int)
                ?: params.leftMargin.also { backMoneyNotIv.setTag(R.id.rlItemBackMoneyNotIv, it) }
            params.leftMargin = if (item.tradeType == 1) SizeUtils.dp2px(4f) else defaultLeftMargin
            backMoneyNotIv.layoutParams = params
            when (item.type) {
                1 -> {
                    //1：应收款
                    backMoneyNotTv.text = "${BkUtil.formatMoney(item.backMoney)}"
                }
                2 -> {
                    //2：预收款
                    backMoneyNotTv.text = "${BkUtil.formatMoney(item.backMoney)}"
                }
                4 -> {
                    //4：应付款
                    backMoneyNotTv.text = "-${BkUtil.formatMoney(item.backMoney)}"
                }
                5 -> {
                    backMoneyNotTv.text = "-${BkUtil.formatMoney(item.backMoney)}"
                }
            }
        } else {
            backMoneyNotTv.visibility = View.GONE
            backMoneyNotIv.visibility = View.GONE
        }

        val flflList = helper.getView<RecyclerView>(R.id.flflList)
        // A new layout manager and tag adapter are made on every bind, so a recycled row shows
        // only this record's tags instead of adding them to the previous ones.
        val flexboxLayoutManager = FlexboxLayoutManager(mContext)
        flexboxLayoutManager.setFlexDirection(0)
        flexboxLayoutManager.setFlexWrap(1)
        flexboxLayoutManager.setJustifyContent(0)
        flflList.layoutManager = flexboxLayoutManager
        val flflListAdapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.td_flfl_item) {
            override fun convert(holder: BaseViewHolder, item: String?) {
                val view = holder.getView<TextView>(R.id.tflItem)
                view.text = item
                // Separator entries are drawn in the lighter color so they read as dividers
                // between tags.
                if (TextUtils.equals(item, "|")) {
                    view.setTextColor(mContext.resources.getColor(R.color.c_cccccc))
                } else {
                    view.setTextColor(mContext.resources.getColor(R.color.c_333333))
                }
            }
        }
        flflList.adapter = flflListAdapter

        // Each present field adds its text and then a separator, in the order type, member,
        // trader, inventory records, account and memo; a type 1 record with only a trader name
        // ends up as type label, separator, trader name.
        val tagList = ArrayList<String>()
        val tag = getTypeName(item)
        if (tag.isNotEmpty()) {
            tagList.add(tag)
            tagList.add("|")
        }
        if (hasMultipleMembers) {
            //多人使用
            if (BkApp.currUserId() == item.memberId) {
                tagList.add("我")
                tagList.add("|")
            } else if (!item.memberName.isNullOrEmpty()) {
                tagList.add(item.memberName ?: "")
                tagList.add("|")
            }
        }
        if (!TextUtils.isEmpty(item.traderName)) {
            tagList.add(item.traderName ?: "")
            tagList.add("|")
        }
        val recordDataList = item.inventoryRecordData ?: ArrayList<Pair<String, String>>()
        if (recordDataList.isNotEmpty()) {
            for (pair in recordDataList) {
                // Each inventory record joins its two parts with no space between them, and all
                // the records share one trailing separator rather than one each.
                tagList.add("${pair.first}${pair.second}")
            }
            tagList.add("|")
        }
        if (!TextUtils.isEmpty(item.accountName)) {
            tagList.add(item.accountName ?: "")
            tagList.add("|")
        }
        if (!TextUtils.isEmpty(item.memo)) {
            // A memo longer than 15 characters is cut to its first 15 and followed by three dots,
            // so a 20-character memo shows 15 characters plus the dots.
            tagList.add(if ((item.memo ?: "").length > 15) {
                "${(item.memo ?: "").substring(0, 15)}..."
            } else {
                item.memo ?: ""
            })
        }

        // Removes the separator left after the last present field, so the strip never ends with a
        // divider.
        if (tagList.isNotEmpty() && TextUtils.equals(tagList.last(), "|")) {
            tagList.removeAt(tagList.lastIndex)
        }
        flflListAdapter.addData(tagList)
        // The tags would otherwise take the touch; this passes it to the outer listener as a click
        // on the whole row at its current adapter position.
        flflListAdapter.setOnItemClickListener { adapter, view, position ->
            onItemClickListener.onItemClick(
                this,
                helper.itemView,
                helper.adapterPosition
            )
        }
        val ilImageLayout = helper.getView<ImageLayout>(R.id.ilImageLayout)
        ilImageLayout.setImages(item.imageList)
        // The image strip is hidden when the record's image list is null or empty.
        ilImageLayout.visibility = if (item.imageList.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }
}
