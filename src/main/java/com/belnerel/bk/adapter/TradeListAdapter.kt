/*
 * Builds a date-grouped trade list. setGroupedData turns a flat page of TradeItemData into a
 * header row per date followed by that date's items, and accumulates each date's net total in
 * dateTotals for convert to read when it binds a header. Item rows show the bill type, a signed
 * amount, an optional received or paid amount, a wrapped row of tags and images. Both dateTotals
 * and showMemberName are set in setGroupedData, so a page goes through it before its rows bind.
 * clearAll resets rows and totals together.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import com.blankj.utilcode.util.SizeUtils
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.utils.BillTypeUtil
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.ImageLayout
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayoutManager

class TradeListAdapter : BaseMultiItemQuickAdapter<TradeListData<TradeItemData>, BaseViewHolder>(null) {

    /**
     * True when the current group has more than one member; item rows then add the member as a
     * tag.
     */
    private var showMemberName = false

    /**
     * Running net per date string, covering every page added since the last clearAll.
     */
    private val dateTotals = HashMap<String, Double>()

    init {
        // Type 0 is a date header. Types 1 and 2 share the item layout and differ only in
        // background, with type 2 marking the last item of its date.
        addItemType(0, R.layout.item_trade_list_date)
        addItemType(1, R.layout.item_trade_list)
        addItemType(2, R.layout.item_trade_list)
    }

    fun clearAll() {
        // Totals are cleared with the rows because setGroupedData adds to any total already
        // present, so reloading the same dates would double them. Nothing is notified here.
        data.clear()
        dateTotals.clear()
    }

    /**
     * 做分组处理
     */
    fun setGroupedData(list: List<TradeItemData>?) {
        if (list.isNullOrEmpty()) {
            return
        }

        // LinkedHashMap keeps dates in the order they first appear, so the page's sort order
        // survives grouping.
        val groupMap = LinkedHashMap<String, MutableList<TradeItemData>>()
        list.forEach {
            groupMap.getOrPut(it.date) { ArrayList() }.add(it)
            if (!dateTotals.containsKey(it.date)) {
                // tradeType 0 adds money and any other type subtracts it: on one date, 100 with
                // tradeType 0 and 30 with tradeType 1 give 70.
                dateTotals[it.date] = if (it.tradeType == 0) {
                    it.money
                } else {
                    -it.money
                }
            } else {
                if (it.tradeType == 0) {
                    dateTotals[it.date] = dateTotals[it.date]!! + it.money
                } else {
                    dateTotals[it.date] = dateTotals[it.date]!! - it.money
                }
            }
        }

        val result = ArrayList<TradeListData<TradeItemData>>()

        val entries = groupMap.entries
        // Items dated A, A, B become header A, item type 1, item type 2, header B, item type 2, so
        // a single-item date gets only the last-row type.
        for ((key, value) in entries) {
            result.add(TradeListData(null, key, 0))

            for (i: Int in value.indices) {
                if (i == value.size - 1) {
                    result.add(TradeListData(value[i], null, 2))
                } else {
                    result.add(TradeListData(value[i], null, 1))
                }
            }
        }

        val currGroupId = BkApp.currGroupId()
        // Queries the database on the calling thread each time a page is added.
        showMemberName = BkDb.getInstance().groupMemberNewDao().getGroupMemberList(currGroupId).size > 1

        // Appends after the rows already present, so earlier pages stay in place.
        addData(result)
    }

    override fun convert(helper: BaseViewHolder, item: TradeListData<TradeItemData>) {
        when (item.itemType) {
            0 -> {
                var date = item.date!!
                // Drops the first five characters, so a date written as yyyy-MM-dd shows as MM-dd.
                // A value shorter than five characters throws here.
                date = date.substring(5, date.length)
                helper.setText(R.id.dateText, date)
                // Looked up by the full date string, the same key setGroupedData used. A date with
                // no stored total shows 0.
                var total = dateTotals[item.date]
                if (total == null) {
                    helper.setText(R.id.totalText, BkUtil.formatMoney(0.0))
                } else {
                    helper.setText(R.id.totalText, BkUtil.formatMoney(total))
                }

                // The header layout's commodity section is always hidden in this list.
                helper.getView<View>(R.id.commodityLayout).visibility = View.GONE
                helper.getView<View>(R.id.headerLayout).visibility = View.VISIBLE
            }

            else -> {
                // 单据类型名称
                val tradeItem = item.data!!

                // Bill ids of at most four characters take their name and icon from BillTypeUtil.
                // Longer ids are drawn from the item's own colour, icon and name.
                if (tradeItem.billId.length <= 4) {
                    helper.setText(R.id.billNameText, BillTypeUtil.getBillTypeName(tradeItem.billId, tradeItem.tradeType))
                    val billTypeImage = helper.getView<BkImageView>(R.id.billTypeImage)
                    // Clears any custom colour and icon a recycled view kept from a longer-id row
                    // before the resource icon is set.
                    billTypeImage.clearImageState()
                    billTypeImage.setImageResource(BillTypeUtil.getBillTypeIcon(tradeItem.billId, tradeItem.tradeType))
                } else {
                    val billTypeImage = helper.getView<BkImageView>(R.id.billTypeImage)
                    billTypeImage.setImageState(BkImageView.ImageStateBuilder()
                        .setColor(tradeItem.color)
                        .setIcon(tradeItem.icon)
                    )

                    helper.setText(R.id.billNameText, tradeItem.name)
                }

                // 金额
                val moneyText = helper.getView<TextView>(R.id.moneyText)

                // Same sign rule as the date totals: tradeType 0 is positive and every other type
                // is negated.
                moneyText.text = BkUtil.formatMoney(if (tradeItem.tradeType == 0) tradeItem.money else -tradeItem.money)
                moneyText.setTextColor(BkUtil.getTradeTypeColor(tradeItem.tradeType))

                // 已收/已付金额
                bindBackMoney(helper, tradeItem)

                // 交易相关方
                val tagsView = helper.getView<RecyclerView>(R.id.tagsView)
                // A new layout manager and tag adapter are created on every bind. Direction 0 lays
                // tags in a row, wrap 1 lets them flow onto more lines, and justify 0 packs them
                // to the start.
                val manager = FlexboxLayoutManager(mContext)
                manager.setFlexDirection(0)
                manager.setFlexWrap(1)
                manager.setJustifyContent(0)
                tagsView.layoutManager = manager

                val adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_tag) {
                    override fun convert(holder: BaseViewHolder, s: String?) {
                        val tagText = holder.getView<TextView>(R.id.tagText)
                        tagText.text = s
                        // "|" entries are separators and are drawn lighter than real tags.
                        if (TextUtils.equals(s, "|")) {
                            tagText.setTextColor(mContext.resources.getColor(R.color.cCFCFCF))
                        } else {
                            tagText.setTextColor(mContext.resources.getColor(R.color.c5C798D))
                        }
                    }
                }
                tagsView.adapter = adapter
                val textList = ArrayList<String>()
                // Tags go in a fixed order: type label, member, trader, inventory, account, memo.
                // Each is followed by a "|" separator.
                val typeLabel = getTypeLabel(tradeItem)
                if (typeLabel.isNotEmpty()) {
                    textList.add(typeLabel)
                    textList.add("|")
                }

                if (showMemberName) {
                    // The current user's own records show "我" instead of a stored name. A blank
                    // memberName adds no tag.
                    if (BkApp.currUserId() == tradeItem.memberId) {
                        textList.add("我")
                        textList.add("|")
                    } else if (!TextUtils.isEmpty(tradeItem.memberName)) {
                        textList.add(tradeItem.memberName ?: "")
                        textList.add("|")
                    }
                }

                if (!TextUtils.isEmpty(tradeItem.traderName)) {
                    textList.add(tradeItem.traderName!!)
                    textList.add("|")
                }

                val inventoryRecordData = tradeItem.inventoryRecordData ?: ArrayList<Pair<String, String>>()
                if (inventoryRecordData.isNotEmpty()) {
                    // Each inventory pair becomes one tag, its two strings joined with nothing
                    // between them, and one "|" follows the whole set.
                    for (pair in inventoryRecordData) {
                        textList.add("${pair.first}${pair.second}")
                    }
                    textList.add("|")
                }

                if (!TextUtils.isEmpty(tradeItem.accountName)) {
                    textList.add(tradeItem.accountName!!)

                    textList.add("|")
                }

                // 备注
                if (!TextUtils.isEmpty(tradeItem.memo)) {
                    // Memos over 15 characters are cut to their first 15 and end with "...": a
                    // 20-character memo shows 15 characters plus the dots.
                    if (tradeItem.memo!!.length > 15) {
                        val subMemo = tradeItem.memo!!.substring(0, 15)
                        textList.add("${subMemo}...")
                    } else {
                        textList.add(tradeItem.memo!!)
                    }
                }

                // Drops the trailing separator so the row never ends in "|". A label plus trader
                // gives [label, "|", trader].
                if (textList.isNotEmpty() && TextUtils.equals(textList.last(), "|")) {
                    textList.removeLast()
                }

                adapter.addData(textList)
                // Tapping a tag calls the outer adapter's item click listener with the row's data
                // position, header views subtracted, so it acts like tapping the row.
                adapter.setOnItemClickListener { _, _, _ ->
                    onItemClickListener.onItemClick(this@TradeListAdapter, helper.itemView, helper.adapterPosition - headerLayoutCount)
                }

                // 图片
                val imageLayout = helper.getView<ImageLayout>(R.id.imageLayout)
                imageLayout.setImages(tradeItem.imageList)
                imageLayout.visibility = if (tradeItem.imageList.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }

        // Headers take the top drawable, type 2 the bottom one and other items the middle one, so
        // each date reads as one block.
        when (item.itemType) {
            0 -> {
                helper.itemView.setBackgroundResource(R.drawable.bg_trade_list_head)
            }
            2 -> {
                helper.itemView.setBackgroundResource(R.drawable.bg_trade_list_bottom)
            }
            else -> {
                helper.itemView.setBackgroundResource(R.drawable.bg_trade_list_content)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindBackMoney(helper: BaseViewHolder, item: TradeItemData) {
        val backMoneyText = helper.getView<TextView>(R.id.backMoneyText)
        val backMoneyIcon = helper.getView<ImageView>(R.id.backMoneyIcon)

        // Shown only when the bill id has at least four characters, type is non-zero and backMoney
        // is non-zero. Otherwise both views are hidden.
        if (item.billId.length >= 4 && item.type != 0 && item.backMoney != 0.0) {
            backMoneyText.visibility = View.VISIBLE
            backMoneyIcon.visibility = View.VISIBLE

            val layoutParams = backMoneyIcon.layoutParams as ConstraintLayout.LayoutParams
            // The original left margin is stored in a tag on first use. A view moved to 4dp for a
            // tradeType 1 row can then be set back when reused.
            val baseMargin = backMoneyIcon.getTag(R.id.backMoneyIcon) as? Int
                ?: layoutParams.leftMargin.also { backMoneyIcon.setTag(R.id.backMoneyIcon, it) }
            layoutParams.leftMargin = if (item.tradeType == 1) SizeUtils.dp2px(4f) else baseMargin
            backMoneyIcon.layoutParams = layoutParams

            // Types 1 and 2 show the amount as is, and types 4 and 5 prefix it with a minus sign.
            when (item.type) {
                1 -> {
                    backMoneyText.text = "" + BkUtil.formatMoney(item.backMoney)
                }

                2 -> {
                    backMoneyText.text = "" + BkUtil.formatMoney(item.backMoney)
                }

                4 -> {
                    backMoneyText.text = "-" + BkUtil.formatMoney(item.backMoney)
                }

                5 -> {
                    backMoneyText.text = "-" + BkUtil.formatMoney(item.backMoney)
                }
            }
        } else {
            backMoneyText.visibility = View.GONE
            backMoneyIcon.visibility = View.GONE
        }
    }

    /**
     * Covers the same four types bindBackMoney formats. Any other type yields an empty label, so
     * no label tag or separator is added.
     */
    private fun getTypeLabel(item: TradeItemData): String {
        return when (item.type) {
            1 -> "应收款"
            2 -> "预收款"
            4 -> "应付款"
            5 -> "预付款"
            else -> ""
        }
    }
}
