/*
 * Binds editable commodity rows. Each row shows a commodity's name, unit, optional specification
 * and warehouse, plus a swipe-revealed delete action. Its amount field writes straight back into
 * the item's selAmount. SwipeRevealHelper keeps swipe state keyed by commodityId, and each
 * EditText carries its current AmountTextWatcher as a tag so the next bind can detach it.
 */
package com.belnerel.bk.adapter

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.CommodityData
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.swipeRevealLayout.SwipeRevealHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import watcher.SimpleTextWatcher

class SelCommodityListAdapter(layoutResId: Int) : BaseQuickAdapter<CommodityData, BaseViewHolder>(layoutResId) {

    private val swipeStateManager = SwipeRevealHelper()

    override fun convert(holder: BaseViewHolder, item: CommodityData) {
        // Keyed by commodityId, so a recycled layout shows the swipe state of the item it now
        // holds.
        swipeStateManager.bind(holder.getView(R.id.commodityRevealLayout), item.commodityId)

        holder.setText(R.id.nameText, item.name)
        holder.setText(R.id.unitNameText, item.unitName)

        if (TextUtils.isEmpty(item.specification)) {
            holder.getView<TextView>(R.id.specificationText).visibility = View.GONE
        } else {
            holder.getView<TextView>(R.id.specificationText).visibility = View.VISIBLE
            holder.setText(R.id.specificationText, item.specification)
        }

        // 复用的输入框上可能还挂着上一个条目的监听，先移除
        val amountEdit = holder.getView<EditText>(R.id.amount)
        (amountEdit.getTag(R.id.amount) as? AmountTextWatcher)?.let { amountEdit.removeTextChangedListener(it) }

        val selAmount = item.selAmount
        if (selAmount > 0) {
            holder.setText(R.id.amount, BkUtil.formatAmount(selAmount))
        } else {
            holder.setText(R.id.amount, "")
        }

        holder.setText(R.id.warehouseNameText, item.warehouseName)


        // The position is read at click time, not bind time, because earlier removals shift rows.
        holder.getView<TextView>(R.id.deleteText).setOnClickListener { v ->
            val position = holder.adapterPosition
            data.remove(item)
            notifyItemRemoved(position)

            swipeStateManager.close(item.commodityId)
        }

        // Attached only after the amount text is set, so filling the field does not fire a
        // write-back. The removal above keeps the old watcher from writing this item's text into
        // the previous item's selAmount.
        val amountWatcher = AmountTextWatcher(item)
        holder.getView<EditText>(R.id.amount).addTextChangedListener(amountWatcher)
        holder.getView<EditText>(R.id.amount).setTag(R.id.amount, amountWatcher)

        BkUtil.setMoneyInputFilter(holder.getView(R.id.amount))
    }


    /**
     * Writes the text into the item on every change: "12.5" gives 12.5, while an empty field or
     * text that does not parse, such as ".", gives 0.0.
     */
    private class AmountTextWatcher(private val item: CommodityData) : SimpleTextWatcher() {

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (TextUtils.isEmpty(s)) {
                item.selAmount = 0.0
            } else {
                item.selAmount = s.toString().toDoubleOrNull() ?: 0.0
            }
        }
    }
}
