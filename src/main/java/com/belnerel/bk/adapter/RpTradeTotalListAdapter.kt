/*
 * Shows one summary card per TotalTypeMoney, with three formatted amounts and a ring for how much
 * of the total has come back. convert picks the label set from item.type and calls bindProgress,
 * which colours the ring and fills the percent text beside it.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TotalTypeMoney
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.CircleProgressBar
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class RpTradeTotalListAdapter : BaseQuickAdapter<TotalTypeMoney, BaseViewHolder>(R.layout.a_rp_trade_total_list_item) {

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: TotalTypeMoney) {
        val tvDesc = helper.getView<TextView>(R.id.tv_rp_trade_total_desc)
        val tvContent = helper.getView<TextView>(R.id.tv_rp_trade_total_content)
        val tvArrive = helper.getView<TextView>(R.id.tv_rp_trade_total_arrive)

        val money = BkUtil.formatMoney(item.money)
        val backMoney = BkUtil.formatMoney(item.backMoney)
        val needMoney = BkUtil.formatMoney(item.money - item.backMoney)
        // Types 1 and 2 use colour index 0, and types 4 and 5 use index 1. The outstanding amount
        // is money minus backMoney, so 1000 and 250 give 750. Any other type binds nothing, so the
        // text and ring views keep whatever a recycled row last set.
        when (item.type) {
            1 -> {
                bindProgress(helper, 0, item.money, item.backMoney)
                tvDesc.text = "应收款：$needMoney"
                tvContent.text = "总款：$money"
                tvArrive.text = "已入账：$backMoney"
            }
            4 -> {
                bindProgress(helper, 1, item.money, item.backMoney)
                tvDesc.text = "应付款：$needMoney"
                tvContent.text = "总款：$money"
                tvArrive.text = "已入账：$backMoney"
            }

            2 -> {
                bindProgress(helper, 0, item.money, item.backMoney)
                tvDesc.text = "预收款：$needMoney"
                tvContent.text = "总款：$money"
                tvArrive.text = "已入账：$backMoney"
            }
            5 -> {
                bindProgress(helper, 1, item.money, item.backMoney)
                tvDesc.text = "预付款：$needMoney"
                tvContent.text = "总款：$money"
                tvArrive.text = "已入账：$backMoney"
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindProgress(helper: BaseViewHolder, type: Int, money: Double, backMoney: Double) {
        val circleProgressBar = helper.getView<CircleProgressBar>(R.id.cpb_rp_trade_total)
        val tvProgress = helper.getView<TextView>(R.id.tv_rp_trade_total_progress)

        circleProgressBar.setColor(BkUtil.getTradeTypeColor(type))
        // Share of the total already received, e.g. backMoney 250 of money 1000 gives 25.0 before
        // BkUtil.keepDecimalPlaces(1, ...).
        val progress = BkUtil.keepDecimalPlaces(1, if (money == 0.0) 0.0 else (backMoney / money) * 100)
        circleProgressBar.progress = progress.toFloat()
        // The label reads the progress back from the bar after it is assigned, then appends a
        // percent sign.
        tvProgress.text = "${circleProgressBar.progress}" + "%"
    }
}
