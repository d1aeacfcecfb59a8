/*
 * Shows one row per loan, built from a map of loan to its trades: setItemsFromMap wraps each entry
 * in a LoanListItem in the map's iteration order and replaces the adapter data, then convert picks
 * labels and icon from the loan's type and state and sums its trades into the displayed amount.
 * Cleared loans also show a lock icon.
 */
package com.belnerel.bk.adapter

import android.view.View
import android.widget.ImageView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.LoanData
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.utils.BkUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlin.math.abs

class LoanListAdapter(layoutResId: Int) : BaseQuickAdapter<LoanListItem, BaseViewHolder>(layoutResId) {
    override fun convert(helper: BaseViewHolder, item: LoanListItem) {
        val loanData = item.loanData
        val tradeList = item.tradeList

        // Type 0 and state 1 decide every label and icon below, and state 1 alone decides which
        // sum is shown.
        val isIn = loanData.type == 0
        val isCleared = loanData.state == 1

        helper.setText(R.id.tv_trader_name, loanData.traderName)
        helper.setText(R.id.tv_state, if (isCleared) {
            if (isIn) "借出款" else "借入款"
        } else {
            if (isIn) "待收款" else "待还款"
        })

        helper.setImageResource(R.id.iv_icon, if (isIn) R.drawable.svg_icon_feature_loan_out else R.drawable.svg_icon_feature_loan_in)
        if (isCleared) {
            // The cleared total starts from the loan's own money and adds only bill type "13"
            // trades, e.g. money 500 with one "13" trade of 50 shows 550; abs drops any sign.
            var clearedMoney = loanData.money
            for (trade in tradeList) {
                when (trade.billTypeId) {
                    "13" -> clearedMoney += trade.money
                }
            }
            helper.setText(R.id.tv_money, BkUtil.formatMoney(abs(clearedMoney)))
        } else {
            // outstanding amount: bill types "7" and "13" add, "8" subtracts
            var money: Double = 0.0
            for (trade in tradeList) {
                when (trade.billTypeId) {
                    "7" -> {
                        money += trade.money
                    }

                    "8" -> {
                        money -= trade.money
                    }

                    "13" -> {
                        money += trade.money
                    }
                }
            }
            helper.setText(R.id.tv_money, BkUtil.formatMoney(abs(money)))
        }

        helper.getView<ImageView>(R.id.iv_lock).visibility = if (loanData.state == 1) View.VISIBLE else View.GONE
    }

    fun setItemsFromMap(dataMap: LinkedHashMap<LoanData, List<Trade>>) {
        // Sized to the map up front, so adding the entries never grows the list.
        val listItems = ArrayList<LoanListItem>(dataMap.size)

        for (entry in dataMap.entries) {
            val loanData = entry.key
            val trades = entry.value

            listItems.add(LoanListItem(loanData, trades))
        }

        setNewData(listItems)
    }
}
