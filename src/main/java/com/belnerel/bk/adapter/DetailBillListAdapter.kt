/*
 * Shows trades grouped by date as a list of cards. setTradeData turns a flat list into one header
 * row per date followed by that date's records, and keeps a running signed total per date for the
 * header to display. Three item types share two layouts: 0 is the date header, 1 is a record in
 * the middle of a group and 2 is the last record of a group, and the type also picks the row
 * background. Record rows are bound much like a single day's list, and they also get a built-in or
 * custom icon and a nested list of related trades that opens a detail screen when tapped. clearAll
 * resets both the rows and the per-date totals.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.setGone
import com.belnerel.bk.setVisible
import com.belnerel.bk.utils.BillTypeUtil
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.ImageLayout
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayoutManager

class DetailBillListAdapter : BaseMultiItemQuickAdapter<TradeListData<TradeItemData>, BaseViewHolder>(null) {
    //当前分组是否有多个成员
    private var hasMultipleMembers = false

    //待收金额图标在布局中的原始左边距
    private var defaultBackIconMargin: Int? = null

    /**
     * Holds the signed total for each date string; setTradeData fills it and header rows read it.
     * It keeps adding across calls and is emptied only by clearAll.
     */
    private val dataMap = HashMap<String, Double>()

    /**
     * Types 1 and 2 share a layout and differ only in the background chosen at the end of convert.
     */
    init {
        addItemType(0, R.layout.day_trade_list_header_item)
        addItemType(1, R.layout.day_trade_list_item)
        addItemType(2, R.layout.day_trade_list_item)
    }

    /**
     * Empty for any type other than 1, 2, 4 and 5, which leaves the type tag out of the strip.
     */
    private fun getTypeName(item: TradeItemData) = when (item.type) {
        1 -> "应收款"
        2 -> "预收款"
        4 -> "应付款"
        5 -> "预付款"
        else -> ""
    }

    override fun convert(helper: BaseViewHolder, mItem: TradeListData<TradeItemData>) {
        when (mItem.itemType) {
            0 -> {
                // The header drops the first five characters of the date, so the date string must
                // hold at least five characters or substring throws.
                helper.setText(R.id.rlHeaderTimeTv, mItem.date!!.substring(5, mItem.date!!.length))

                val headerPriceTv = helper.getView<TextView>(R.id.rlHeaderPriceTv)
                // A date with no stored total shows a formatted zero.
                val price = dataMap[mItem.date]
                if (price == null) {
                    headerPriceTv.text = BkUtil.formatMoney(0.0)
                } else {
                    headerPriceTv.text = BkUtil.formatMoney(price)
                }
                //缺省条目
                helper.getView<View>(R.id.vDefaultItem).visibility = View.GONE
                helper.getView<View>(R.id.vDetailTradeHeaderTagInc).visibility = View.VISIBLE
            }
            else -> {
                val item = mItem.data!!
                // A bill id of four characters or fewer takes its name and icon from BillTypeUtil.
                // The custom image state is cleared first so that a recycled view does not keep a
                // previous record's color and icon.
                if (item.billId.length <= 4) {
                    //使用默认图标
                    helper.setText(R.id.rlItemTitleTv, BillTypeUtil.getBillTypeName(item.billId, item.tradeType))
                    val defaultView = helper.getView<BkImageView>(R.id.rlItemIconIv)
                    defaultView.clearImageState()
                    defaultView.setImageResource(
                        BillTypeUtil.getBillTypeIcon(item.billId, item.tradeType)
                    )
                } else {
                    //使用图标
                    val img = helper.getView<BkImageView>(R.id.rlItemIconIv)
                    val state = BkImageView.ImageStateBuilder()
                        .setColor(item.color)
                        .setIcon(item.icon)
                    img.setImageState(state)

                    val name = item.name
                    helper.setText(R.id.rlItemTitleTv, name)
                }

                val priceTv = helper.getView<TextView>(R.id.rlItemContentTv)
                // The sign rule is the same as for the day list: tradeType 0 is positive, and
                // anything else is negated and shown in the second color.
                val price = if (item.tradeType == 0) item.money else -item.money
                priceTv.text = BkUtil.formatMoney(price)
                val color = if (item.tradeType == 0) R.color.c_e72424 else R.color.c_4ab049
                priceTv.setTextColor(ContextCompat.getColor(mContext, color))

                bindBackMoney(helper, item)

                val flflList = helper.getView<RecyclerView>(R.id.flflList)
                // A new tag adapter is made on each bind, which keeps recycled rows from
                // collecting tags from earlier records.
                val flexboxLayoutManager = FlexboxLayoutManager(mContext)
                flexboxLayoutManager.setFlexDirection(0)
                flexboxLayoutManager.setFlexWrap(1)
                flexboxLayoutManager.setJustifyContent(0)
                flflList.layoutManager = flexboxLayoutManager
                val flflListAdapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.td_flfl_item_detail) {
                    override fun convert(holder: BaseViewHolder, item: String?) {
                        val view = holder.getView<TextView>(R.id.tflItem)
                        view.text = item
                        if (TextUtils.equals(item, "|")) {
                            view.setTextColor(mContext.resources.getColor(R.color.c_cccccc))
                        } else {
                            view.setTextColor(mContext.resources.getColor(R.color.c_333333))
                        }
                    }
                }
                flflList.adapter = flflListAdapter

                // The tags are built in the same order as in the day list, each present field
                // followed by a separator, but here the memo is shown in full instead of being cut
                // short.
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
                        tagList.add("${pair.first}${pair.second}")
                    }
                    tagList.add("|")
                }
                if (!TextUtils.isEmpty(item.accountName)) {
                    tagList.add(item.accountName ?: "")
                    tagList.add("|")
                }
                if (!TextUtils.isEmpty(item.memo)) {
                    tagList.add(item.memo ?: "")
                }
                // Removes the separator left after the last present field.
                if (tagList.isNotEmpty() && TextUtils.equals(tagList.last(), "|")) {
                    tagList.removeAt(tagList.lastIndex)
                }
                flflListAdapter.addData(tagList)
                // The forwarded position subtracts the header count, so the listener gets the same
                // position it would get from a tap on the row itself.
                flflListAdapter.setOnItemClickListener { adapter, view, position ->
                    onItemClickListener.onItemClick(
                        this,
                        helper.itemView,
                        helper.adapterPosition - headerLayoutCount
                    )
                }
                val ilImageLayout = helper.getView<ImageLayout>(R.id.ilImageLayout)
                ilImageLayout.setImages(item.imageList)
                ilImageLayout.visibility = if (item.imageList.isNullOrEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                bindTradeRelated(helper, item)
            }
        }
        // The background follows the item type (header, last record of a group, or any other
        // record), which gives each date group a top, middle and bottom look.
        when (mItem.itemType) {
            2 -> {
                helper.itemView.setBackgroundResource(R.drawable.trade_list_item_bottom_bg)
            }
            0 -> {
                helper.itemView.setBackgroundResource(R.drawable.trade_list_item_header_bg)
            }
            else -> {
                helper.itemView.setBackgroundResource(R.drawable.trade_list_item_middle_bg)
            }
        }
    }

    private fun bindTradeRelated(holder: BaseViewHolder, data: TradeItemData) {
        // The whole related section is hidden when the record has no related trades; otherwise a
        // new vertical list and adapter are bound every time.
        if (data.tradeRelatedList.isEmpty()) {
            holder.getView<View>(R.id.trade_list_layout).setGone()
        } else {
            holder.getView<View>(R.id.trade_list_layout).setVisible()
            bindSectionTitle(holder, data)
            val mTradeRelatedRv = holder.getView<RecyclerView>(R.id.rvTradeRelated)
            mTradeRelatedRv.layoutManager = LinearLayoutManager(mContext)
            val adapter = TradeDetailListAdapter(R.layout.item_trade_detail_layout)
            mTradeRelatedRv.adapter = adapter
            // With nested scrolling turned off, the inner list does not scroll on its own and
            // moves with the outer list.
            mTradeRelatedRv.isNestedScrollingEnabled = false
            adapter.setNewData(data.tradeRelatedList)
            adapter.setOnItemClickListener { _, _, position ->
                adapter.getItem(position)?.let {
                    // The current user's currType decides whether the same related item opens
                    // through a trade intent or a project intent.
                    if (BkApp.currUser.userExtra.currType == 1) {
                        mTradeRelatedRv.context.startActivity(TradeOneTimeDetailActivity.createTradeIntent(it))
                    } else {
                        mTradeRelatedRv.context.startActivity(TradeOneTimeDetailActivity.createProjectIntent(it))
                    }
                }
            }
        }
    }

    /**
     * Types outside 1, 2, 4 and 5 get an empty section title.
     */
    private fun bindSectionTitle(holder: BaseViewHolder, data: TradeItemData) {
        holder.setText(
            R.id.rlTradeRelatedTitle, when (data.type) {
                2 -> "发货记录"
                1 -> "收款记录"
                5 -> "收货记录"
                4 -> "付款记录"
                else -> ""
            }
        )
    }

    /**
     * Clears the rows and the per-date totals together; clearing only the rows would let the next
     * setTradeData add new amounts onto the old totals.
     */
    fun clearAll() {
        data.clear()
        dataMap.clear()
    }

    @SuppressLint("SetTextI18n")
    private fun bindBackMoney(helper: BaseViewHolder, item: TradeItemData) {
        val backMoneyNotTv = helper.getView<TextView>(R.id.rlItemBackMoneyNotTv)
        val backMoneyNotIv = helper.getView<ImageView>(R.id.rlItemBackMoneyNotIv)
        // Unlike the day list, the badge here also requires a bill id of at least four characters.
        if (item.billId.length >= 4 && item.type != 0 && item.backMoney != 0.0) {
            backMoneyNotTv.visibility = View.VISIBLE
            backMoneyNotIv.visibility = View.VISIBLE
            val params = backMoneyNotIv.layoutParams as ConstraintLayout.LayoutParams
            // The original icon margin is saved once for the whole adapter, taken from the first
            // view that shows the badge. This is needed because tradeType 1 overwrites the margin
            // with 4dp, and recycled views need a value to return to.
            val defaultMargin = defaultBackIconMargin ?: params.leftMargin.also { defaultBackIconMargin = it }
            params.leftMargin = if (item.tradeType == 1) SizeUtils.dp2px(4f) else defaultMargin
            backMoneyNotIv.layoutParams = params
            when (item.type) {
                1 -> {
                    //1：应收款
                    backMoneyNotTv.text = BkUtil.formatMoney(item.backMoney)
                }
                2 -> {
                    //2：预收款
                    backMoneyNotTv.text = BkUtil.formatMoney(item.backMoney)
                }
                4 -> {
                    //4：应付款
                    backMoneyNotTv.text = "-${BkUtil.formatMoney(item.backMoney)}"
                }
                5 -> {
                    //5：预付款
                    backMoneyNotTv.text = "-${BkUtil.formatMoney(item.backMoney)}"
                }
            }
        } else {
            backMoneyNotTv.visibility = View.GONE
            backMoneyNotIv.visibility = View.GONE
        }
    }

    /**
     * Null or empty input changes nothing. Otherwise the records are grouped by date in the order
     * each date first appears, a header row is added for each group, and the new rows are appended
     * to any rows already present.
     */
    fun setTradeData(data: List<TradeItemData>?) {
        data?.let { list ->
            if (list.isNotEmpty()) {
                val map = LinkedHashMap<String, ArrayList<TradeItemData>>()
                for (item in list) {
                    val date = item.date
                    // Records with the same date string end up in one group wherever they occur in
                    // the input. A null date throws when it is stored as the key.
                    val mList = if (map[date] == null) {
                        ArrayList<TradeItemData>()
                    } else {
                        map[date]
                    }
                    mList?.add(item)

                    map[date!!] = mList!!

                    // The first record for a date starts its total, and later records add to it or
                    // subtract from it; for example, 30 with tradeType 0 and then 10 with
                    // tradeType 1 on one date leaves a total of 20.
                    if (dataMap[date] == null) {
                        dataMap[date] = if (item.tradeType == 0) {
                            item.money
                        } else {
                            -item.money
                        }
                    } else {
                        var money = dataMap[date]!!
                        money = if (item.tradeType == 0) {
                            money + item.money
                        } else {
                            money - item.money
                        }
                        dataMap[date] = money
                    }
                }
                val mDataList = ArrayList<TradeListData<TradeItemData>>()
                for (inventoryRecordData in map.entries) {
                    val mList = inventoryRecordData.value
                    // A header row carries only the date and no record.
                    val mTag = TradeListData<TradeItemData>(null, inventoryRecordData.key, 0)
                    mDataList.add(mTag)

                    for ((index, item) in mList.withIndex()) {
                        // Only the last record of each group gets type 2, so a group with one
                        // record yields a header and a single type 2 row.
                        val itemTag = if (index == mList.size - 1) {
                            TradeListData<TradeItemData>(
                                item,
                                null,
                                2
                            )
                        } else {
                            TradeListData<TradeItemData>(item, null, 1)
                        }
                        mDataList.add(itemTag)
                    }
                }

                val currGroupId = BkApp.currGroupId()
                // The member count is refreshed before addData so that the rows bound from this
                // call use it.
                hasMultipleMembers =
                    BkDb.getInstance().groupMemberNewDao().getGroupMemberList(currGroupId).size > 1
                addData(mDataList)
            }
        }
    }

    /**
     * Hides the image strip in the given row.
     */
    fun hideImages(holder: BaseViewHolder) {
        holder.getView<ImageLayout>(R.id.ilImageLayout)?.setGone()
    }
}
