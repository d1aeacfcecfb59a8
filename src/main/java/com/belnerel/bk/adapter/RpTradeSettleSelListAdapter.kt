/*
 * Shows trades grouped by date as a selectable list: one select-all row (type 0), then for each
 * date a date row (type 1) followed by its trade rows (type 2). Selection lives in two sets, fully
 * selected dates and selected trade ids, rather than in the items. The toggle methods update both
 * sets, notify the affected rows with a bare payload so convertPayloads only swaps the check icon,
 * and then call clickCallback. Click handlers are attached in convert, and getSelectedTrades reads
 * the trade-id set back in row order. loadTrades fills tradesByDate, which the toggles compare
 * against to decide when a date counts as fully selected.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import com.blankj.utilcode.util.SizeUtils
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.RpTradeSelListData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.ImageLayout
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class RpTradeSettleSelListAdapter(private val clickCallback: () -> Unit) :
    BaseMultiItemQuickAdapter<RpTradeSelListData<TradeItemData?>, BaseViewHolder>(
        null
    ) {

    private var hasMultiMembers = false
    /**
     * Dates in first-seen order, each mapped to its trades; it accumulates across loadTrades calls
     * and nothing here clears it.
     */
    private val tradesByDate = LinkedHashMap<String, MutableList<TradeItemData>>()
    /**
     * A date stays in this set only while every trade under it is selected, as kept by toggleDate,
     * toggleTrade and toggleSelectAll.
     */
    private val selectedDates = HashSet<String>()
    private val selectedTradeIds = HashSet<String>()

    /**
     * header 类型
     */
    private fun bindSelectAll(baseViewHolder: BaseViewHolder, data: RpTradeSelListData<TradeItemData?>) {
        // Each selected row other than the select-all row counts once. With 2 dates and 3 trades,
        // itemCount is 6, and all is selected when 2 + 3 == 5. This relies on trade ids being
        // unique.
        val allSelected = selectedDates.size + selectedTradeIds.size == itemCount - 1
        val iv = baseViewHolder.getView<ImageView>(R.id.iv_settle_sel_all)
        iv.setImageResource(if (allSelected) R.drawable.ic_book_member_dotted else R.drawable.ic_book_member_line)
        baseViewHolder.itemView.setOnClickListener { toggleSelectAll() }
    }

    /**
     * 日期类型
     */
    private fun bindDateHeader(baseViewHolder: BaseViewHolder, data: RpTradeSelListData<TradeItemData?>) {
        baseViewHolder.setText(R.id.tvSelDate, data.date)
        val dateSelected = selectedDates.contains(data.date)
        val settlementSelAll = baseViewHolder.getView<ImageView>(R.id.iv_settle_sel_date)
        settlementSelAll.setImageResource(if (dateSelected) R.drawable.ic_book_member_dotted else R.drawable.ic_book_member_line)
        // Date rows always carry the date set by loadTrades.
        baseViewHolder.itemView.setOnClickListener { toggleDate(data.date!!) }
    }

    /**
     * 为 cell 类型
     */
    private fun bindTrade(holder: BaseViewHolder, data: RpTradeSelListData<TradeItemData?>) {
        val tradeItem = data.data!!
        holder.getView<BkImageView>(R.id.bivCommon).setImageState(
            BkImageView.ImageStateBuilder()
                .setColor(tradeItem.color)
                .setIcon(tradeItem.icon)
        )
        holder.setText(R.id.tvName, tradeItem.name)
        holder.getView<TextView>(R.id.tvMoney).text =
            BkUtil.formatMoney(if (tradeItem.tradeType == 0) tradeItem.money else -tradeItem.money)
        bindBackMoney(holder, tradeItem)
        val currUserId = BkApp.currUserId()
        holder.setText(
            R.id.tvMember, if (currUserId == tradeItem.memberId) {
                "我"
            } else {
                tradeItem.memberName
            }
        )

        val hasMember = !TextUtils.isEmpty(tradeItem.memberName) && hasMultiMembers
        val hasMemo = !TextUtils.isEmpty(tradeItem.memo)
        holder.getView<View>(R.id.tvMember).visibility = if (hasMember) View.VISIBLE else View.GONE
        holder.getView<View>(R.id.vSep).visibility =
            if (hasMember && hasMemo) View.VISIBLE else View.GONE
        holder.setText(R.id.tvMemo, tradeItem.memo)
        holder.getView<View>(R.id.tvMemo).visibility = if (hasMemo) View.VISIBLE else View.GONE
        val imageLayout = holder.getView<ImageLayout>(R.id.ilLayout)
        imageLayout.setImages(tradeItem.imageList)
        // The image strip is hidden when the trade's image list is null or empty.
        imageLayout.visibility = if (tradeItem.imageList == null || tradeItem.imageList!!.isEmpty()) View.GONE else View.VISIBLE
        val imgVi = holder.getView<ImageView>(R.id.ivSettleSel)
        imgVi.setImageResource(if (selectedTradeIds.contains(tradeItem.tradeId)) R.drawable.ic_book_member_dotted else R.drawable.ic_book_member_line)
        // adapterPosition is read at click time, so the click uses the row's current position
        // rather than its position at bind time.
        holder.itemView.setOnClickListener { toggleTrade(tradeItem, holder.adapterPosition) }
    }

    @SuppressLint("SetTextI18n")
    private fun bindBackMoney(holder: BaseViewHolder, data: TradeItemData) {
        val tvBackMoney = holder.getView<TextView>(R.id.tvBackMoney)
        val ivBack = holder.getView<ImageView>(R.id.ivBackMoney)
        if (data.type != 0 && data.backMoney != 0.0) {
            tvBackMoney.visibility = View.VISIBLE
            ivBack.visibility = View.VISIBLE

            val params = ivBack.layoutParams as ConstraintLayout.LayoutParams
            val defaultMargin = ivBack.getTag(R.id.ivBackMoney) as? Int
                ?: params.leftMargin.also { ivBack.setTag(R.id.ivBackMoney, it) }
            if (data.tradeType == 1) {
                // 4dp 换算为像素
                params.leftMargin = SizeUtils.dp2px(4.0f)
            } else {
                params.leftMargin = defaultMargin
            }
            ivBack.layoutParams = params

            when (data.type) {
                1 -> tvBackMoney.text =
                    BkUtil.formatMoney(data.backMoney)
                2 -> tvBackMoney.text =
                    BkUtil.formatMoney(data.backMoney)
                4 -> tvBackMoney.text =
                    "-" + BkUtil.formatMoney(data.backMoney)
                5 -> tvBackMoney.text =
                    "-" + BkUtil.formatMoney(data.backMoney)
            }
        } else {
            tvBackMoney.visibility = View.GONE
            ivBack.visibility = View.GONE
        }
    }

    /**
     * 点击全选
     */
    private fun toggleSelectAll() {
        // Having every date selected is treated as everything selected, so the tap clears both
        // sets; otherwise every date and trade in the current rows is selected.
        if (selectedDates.size == tradesByDate.size) {
            selectedDates.clear()
            selectedTradeIds.clear()
            // Every row is refreshed, including the select-all row at position 0.
            notifyItemRangeChanged(0, itemCount, Any())
        } else {
            selectedDates.clear()
            selectedTradeIds.clear()
            data.forEach {
                if (it.itemType == 1) selectedDates.add(it.date!!)
                if (it.itemType == 2) {
                    val toggleTagData = it.data!!
                    val tradeId = toggleTagData.tradeId
                    selectedTradeIds.add(tradeId)
                }
            }
            notifyItemRangeChanged(0, itemCount, Any())
        }
        clickCallback.invoke()
    }

    /**
     * 切换所选日期及该日期下交易的选中状态
     */
    private fun toggleDate(date: String) {
        if (selectedDates.contains(date)) selectedDates.remove(date) else selectedDates.add(date)
        var dataStart = -1
        var dataSize = 0
        // One pass counts the date row plus its trades and makes each trade follow the date's new
        // state. Example: with rows [all, A, t1, t2, B, t3], toggling A gives dataStart 1 and
        // dataSize 3, which refreshes positions 1 to 3.
        for ((index, it) in data.withIndex()) {
            if (it.itemType == 1 && it.date == date) {
                dataStart = index
                dataSize++
            }
            if (it.itemType == 2) {
                val itData = it.date
                val toggleTagData = it.data!!
                val tradeId = toggleTagData.tradeId
                if (itData == date) {
                    dataSize++
                    // 交易的选中状态跟随日期
                    if (selectedDates.contains(date)) selectedTradeIds.add(tradeId) else selectedTradeIds.remove(tradeId)
                }
            }
        }
        // dataStart is above 0 because position 0 holds the select-all row. A single range works
        // because loadTrades places a date's trades right after its date row.
        if (dataStart > 0 && dataSize > 0) {
            notifyItemChanged(0, Any())
            notifyItemRangeChanged(dataStart, dataSize, Any())
        }
        clickCallback.invoke()
    }

    /**
     *  单项目变化
     */
    private fun toggleTrade(tradeItemData: TradeItemData, position: Int) {
        var pos = position
        // Deselecting one trade means its date is no longer fully selected.
        if (selectedTradeIds.contains(tradeItemData.tradeId)) {
            selectedTradeIds.remove(tradeItemData.tradeId)
            selectedDates.remove(tradeItemData.date)
        } else {
            selectedTradeIds.add(tradeItemData.tradeId)
            val dateTrades = ArrayList<TradeItemData>()
            data.forEach {
                if (it.itemType == 2 && TextUtils.equals(it.data?.date, tradeItemData.date)
                    && selectedTradeIds.contains(it.data?.tradeId)
                ) {
                    val toggleTagData = it.data!!
                    dateTrades.add(toggleTagData)
                }
            }
            // The date becomes selected once all its trades are. With 3 trades under the date and
            // 2 already selected, selecting the third makes the count 3, so the date is added.
            if (dateTrades.size == (tradesByDate[tradeItemData.date]?.size ?: 0)) {
                selectedDates.add(tradeItemData.date)
            }
        }
        // Refresh the select-all row and the tapped row, then walk back to the date row that
        // precedes its trades and refresh it too.
        notifyItemChanged(0, Any())
        notifyItemChanged(pos, Any())
        var prev = pos - 1
        while (prev >= 0) {
            val item = data[prev]
            if (item.itemType == 1 &&
                item.date == tradeItemData.date
            ) {
                pos = prev
                break
            }
            prev--
        }
        // If no matching date row is found, pos still holds the tapped row, which is simply
        // refreshed again.
        notifyItemChanged(pos, Any())
        clickCallback.invoke()
    }

    init {
        // These view types must match the itemType values that loadTrades assigns.
        addItemType(0, R.layout.item_trade_settlement_header)
        addItemType(1, R.layout.item_trade_settlement_date)
        addItemType(2, R.layout.item_trade_settlement)
    }

    override fun convert(holder: BaseViewHolder, item: RpTradeSelListData<TradeItemData?>) {
        when (item.itemType) {
            0 -> {
                bindSelectAll(holder, item)
            }
            1 -> {
                bindDateHeader(holder, item)
            }
            2 -> {
                bindTrade(holder, item)
            }
        }
    }

    override fun convertPayloads(
        holder: BaseViewHolder,
        item: RpTradeSelListData<TradeItemData?>,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            convert(holder, item)
            return
        }
        // Every toggle sends a non-empty payload, so only the check icon is recomputed from the
        // sets here; text and other views keep their last full bind.
        when (item.itemType) {
            0 -> {
                val allSelected = selectedDates.size + selectedTradeIds.size == itemCount - 1
                holder.getView<ImageView>(R.id.iv_settle_sel_all)
                    .setImageResource(if (allSelected) R.drawable.ic_book_member_dotted else R.drawable.ic_book_member_line)
            }
            1 -> {
                holder.getView<ImageView>(R.id.iv_settle_sel_date)
                    .setImageResource(if (selectedDates.contains(item.date)) R.drawable.ic_book_member_dotted else R.drawable.ic_book_member_line)
            }
            2 -> {
                holder.getView<ImageView>(R.id.ivSettleSel)
                    .setImageResource(
                        if (selectedTradeIds.contains(item.data?.tradeId)) R.drawable.ic_book_member_dotted
                        else R.drawable.ic_book_member_line
                    )
            }
        }
    }

    fun getSelectedTrades(): ArrayList<TradeItemData> {
        val selected = ArrayList<TradeItemData>()
        data.forEach {
            // Selection is matched by trade id, so results follow row order, and trades sharing an
            // id would all be returned.
            if (it.itemType == 2 && selectedTradeIds.contains(it.data?.tradeId ?: "")) {
                selected.add(it.data!!)
            }
        }
        return selected
    }

    /**
     * Null or empty input does nothing. Otherwise trades are grouped by date with those of earlier
     * calls, then the list is replaced by a select-all row and each date row followed by its trades.
     */
    fun loadTrades(sections: List<TradeItemData>?) {
        if (!sections.isNullOrEmpty()) {
            for (section in sections) {
                val date = section.date
                // New dates are appended after existing ones, so date rows keep first-seen order
                // rather than sorted order.
                var trades = tradesByDate[date]
                if (trades == null) {
                    trades = ArrayList()
                    tradesByDate[date] = trades
                }
                trades.add(section)
            }
            val dateTrades = ArrayList<RpTradeSelListData<TradeItemData?>>()
            dateTrades.add(RpTradeSelListData(itemType = 0))
            tradesByDate.entries.forEach {
                dateTrades.add(RpTradeSelListData(date = it.key, itemType = 1))
                for (tradeItem in it.value) {
                    dateTrades.add(RpTradeSelListData(tradeItem, it.key, 2))
                }
            }
            // The member check runs on every non-empty load. The selection sets are not cleared,
            // so earlier selections carry over to the rebuilt rows.
            val currGroupId = BkApp.currGroupId()
            hasMultiMembers =
                BkDb.getInstance().groupMemberNewDao().getGroupMemberList(currGroupId).size > 1
            setNewData(dateTrades)
        }
    }
}
