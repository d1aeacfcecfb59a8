/*
 * Binds trade rows, each built from item.tid, showing an icon, name, date and a signed amount
 * whose sign comes from tradeType. When tid.state is not 1, a second line shows the full amount
 * and the main amount has backMoney taken off.
 */
package com.belnerel.bk.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.RPTradeItemData
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.BkImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class RPTradeListAdapter(layoutResId: Int) : BaseQuickAdapter<RPTradeItemData, BaseViewHolder>(layoutResId) {
    override fun convert(helper: BaseViewHolder, item: RPTradeItemData) {
        val tradeItem = item.tid

        val iconIv = helper.getView<BkImageView>(R.id.icon_iv)
        iconIv.setImageState(BkImageView.ImageStateBuilder()
                                     .setColor(tradeItem.color)
                                     .setIcon(tradeItem.icon))
        helper.setText(R.id.tv_category, tradeItem.name)

        // tradeType 0 keeps the amount positive, and any other value negates it.
        if (item.tid.state == 1) {
            helper.getView<View>(R.id.divider).visibility = View.GONE
            helper.getView<View>(R.id.revert_layout).visibility = View.GONE
            helper.getView<TextView>(R.id.money_tv).text = BkUtil.formatMoney(
                if (tradeItem.tradeType == 0)
                    tradeItem.money
                else
                    -tradeItem.money
            )
        } else {
            helper.getView<View>(R.id.divider).visibility = View.VISIBLE
            helper.getView<View>(R.id.revert_layout).visibility = View.VISIBLE
            helper.getView<TextView>(R.id.revert_value_tv).text = BkUtil.formatMoney(
                if (tradeItem.tradeType == 0)
                    tradeItem.money
                else
                    -tradeItem.money
            )

            // Example: money 100, backMoney 30 and tradeType 1 give -100 in revert_value_tv and
            // -70 in money_tv, each passed through BkUtil.formatMoney.
            helper.getView<TextView>(R.id.money_tv).text = BkUtil.formatMoney(
                if (tradeItem.tradeType == 0)
                    (tradeItem.money - item.backMoney)
                else
                    -(tradeItem.money - item.backMoney)
            )
        }
        helper.setText(R.id.date_tv, tradeItem.date)
        // credit_iv is visible only for state 1, which is the same case that hides the revert
        // line.
        helper.getView<ImageView>(R.id.credit_iv).visibility = if (tradeItem.state == 1) View.VISIBLE else View.GONE
    }
}
