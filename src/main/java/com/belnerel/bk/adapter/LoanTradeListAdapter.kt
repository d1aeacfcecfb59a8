/*
 * Builds a sectioned list of loan trades: setTradeItems turns a flat trade list into one header
 * row, a date subtitle before the first trade of each date, and one trade row per trade, each
 * tagged with a view type registered in init. convert then binds subtitles with their date and
 * trade rows with label, icon, signed money, account, memo and images; the header type gets no
 * binding here.
 */
package com.belnerel.bk.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.LoanTradeListData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.ImageLayout
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class LoanTradeListAdapter : BaseMultiItemQuickAdapter<LoanTradeListData, BaseViewHolder>(null) {
    init {
        // View types 0, 1 and 2 must match the third argument passed to LoanTradeListData in
        // setTradeItems.
        addItemType(0, R.layout.item_header_loan_detail)
        addItemType(1, R.layout.item_trade_sub_title)
        addItemType(2, R.layout.item_loan_trade_list)
    }

    private fun bindTradeBill(helper: BaseViewHolder, item: TradeItemData) {
        val isExpense = item.tradeType == 1

        // Bill ids "7" and "13" get the same icon and labels; ids outside the four listed set
        // neither icon nor label.
        when (item.billId) {
            "7" -> {
                helper.setImageResource(R.id.iv_icon, R.drawable.svg_icon_feature_loan)
                helper.setText(R.id.tv_in_out, if (isExpense) "借出款" else "借入款")
            }

            "8" -> {
                helper.setImageResource(R.id.iv_icon, if (isExpense) R.drawable.svg_icon_feature_loan_out else R.drawable.svg_icon_feature_loan_in)
                helper.setText(R.id.tv_in_out, if (isExpense) "还款" else "收款")
            }

            "9" -> {
                helper.setImageResource(R.id.iv_icon, R.drawable.svg_icon_feature_bank_interest_fee)
                helper.setText(R.id.tv_in_out, if (isExpense) "利息支出" else "利息收入")
            }

            "13" -> {
                helper.setImageResource(R.id.iv_icon, R.drawable.svg_icon_feature_loan)
                helper.setText(R.id.tv_in_out, if (isExpense) "借出款" else "借入款")
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: LoanTradeListData) {
        when (item.itemType) {
            2 -> {
                // A trade row without data is skipped and its view is left unbound.
                val tradeItemData = item.data ?: return
                bindTradeBill(helper, tradeItemData)

                helper.getView<TextView>(R.id.tv_money).apply {
                    // Type 0 shows the amount as is and any other type negates it, e.g. money 30
                    // with type 1 shows -30.
                    this.text = BkUtil.formatMoney(if (tradeItemData.tradeType == 0) tradeItemData.money else -tradeItemData.money)
                    setTextColor(BkUtil.getTradeTypeColor(tradeItemData.tradeType))
                }

                helper.setText(R.id.tv_account, tradeItemData.accountName)
                helper.setText(R.id.tv_memo, tradeItemData.memo)

                helper.getView<View>(R.id.tv_memo).visibility = if (TextUtils.isEmpty(tradeItemData.memo)) View.GONE else View.VISIBLE
                helper.getView<View>(R.id.tv_account).visibility = if (TextUtils.isEmpty(tradeItemData.accountName)) View.GONE else View.VISIBLE
                // The separator shows only when both account and memo are present.
                helper.getView<View>(R.id.tv_split).visibility = if (TextUtils.isEmpty(tradeItemData.accountName) || TextUtils.isEmpty(tradeItemData.memo)) View.GONE else View.VISIBLE

                helper.getView<ImageLayout>(R.id.layout_image).apply {
                    setImages(tradeItemData.imageList)
                    visibility = if (tradeItemData.imageList.isNullOrEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
            1 -> {
                helper.setText(R.id.tv_time, item.date)
            }
        }
    }


    fun setTradeItems(tids: List<TradeItemData>) {
        val items = ArrayList<LoanTradeListData>()

        // Dates already given a subtitle; because this is a set, a date that reappears later, even
        // after another date, gets no second subtitle. E.g. dates A, A, B give header, subtitle A,
        // trade, trade, subtitle B, trade.
        val time = HashSet<String>()

        items.add(LoanTradeListData(null, null, 0))

        for (tid in tids) {
            if (!time.contains(tid.date)) {
                items.add(LoanTradeListData(null, tid.date, 1))
                time.add(tid.date)
            }
            items.add(LoanTradeListData(tid, null, 2))
        }

        setNewData(items)
    }
}
