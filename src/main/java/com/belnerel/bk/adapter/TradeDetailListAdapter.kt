/*
 * Lists trade records, one row per item, showing the bill type name, date, signed amount, memo and
 * images. appendItems adds pages to the end, and clearAll empties the rows.
 */
package com.belnerel.bk.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.utils.BillTypeUtil
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.ImageLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TradeDetailListAdapter(layoutResId: Int) : BaseQuickAdapter<TradeItemData, BaseViewHolder>(layoutResId) {

    private val dateAmounts = HashMap<String, Double>()

    /**
     * A null or empty page adds nothing but still refreshes the list. A non-empty page is appended
     * through addData.
     */
    fun appendItems(list: List<TradeItemData>?) {
        if (list.isNullOrEmpty()) {
            notifyDataSetChanged()
        } else {
            addData(list)
        }
    }

    override fun convert(helper: BaseViewHolder, tid: TradeItemData) {

        helper.setText(R.id.tradeTypeText, BillTypeUtil.getBillTypeName(tid.billId, tid.tradeType))
        helper.setText(R.id.dateText, tid.date)

        // tradeType 0 shows the amount as is and any other type negates it: money 50 with
        // tradeType 1 is formatted from -50.
        helper.getView<TextView>(R.id.moneyText).text = BkUtil.formatMoney(if (tid.tradeType == 0) tid.money else -tid.money)

        helper.setText(R.id.memoText, tid.memo)
        // The memo and its spacer are hidden together, so an empty memo leaves no gap.
        helper.getView<View>(R.id.memoText).visibility = if (TextUtils.isEmpty(tid.memo)) View.GONE else View.VISIBLE
        helper.getView<View>(R.id.space).visibility = if (TextUtils.isEmpty(tid.memo)) View.GONE else View.VISIBLE

        val imageLayout = helper.getView<ImageLayout>(R.id.imageLayout)
        imageLayout.setImages(tid.imageList)
        imageLayout.visibility = if (tid.imageList.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Does not notify the adapter, so the screen changes only on a later refresh.
     */
    fun clearAll() {
        data.clear()
        dateAmounts.clear()
    }
}
