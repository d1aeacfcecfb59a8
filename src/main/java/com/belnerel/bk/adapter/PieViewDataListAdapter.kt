/*
 * Renders one legend row per pie slice: a colored icon, the type name, the slice's share as a
 * percentage, and the formatted money amount.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.bean.db.PieViewListData
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.BkImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class PieViewDataListAdapter(layoutResId: Int) : BaseQuickAdapter<PieViewListData, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, pvd: PieViewListData) {
        helper.getView<BkImageView>(R.id.ivColor).imageState = BkImageView.ImageStateBuilder()
                .setColor(pvd.color)
                .setIcon(pvd.icon)
        helper.setText(R.id.tvType, pvd.name)
        // percent is scaled by 100 before formatting, so a value of 0.256 becomes 25.6 and gets a
        // % sign.
        helper.setText(R.id.tvPercent, BkUtil.formatDecimal(1, pvd.percent * 100.0) + "%")
        helper.setText(R.id.tvMoney, BkUtil.formatMoney(pvd.money))
    }
}
