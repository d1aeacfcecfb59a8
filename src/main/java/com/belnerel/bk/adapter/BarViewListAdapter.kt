/*
 * Binds bar-chart rows: type 0 shows a section title, and type 1 shows a colored initial, name,
 * percentage, money and a horizontal bar.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.HorizontalProgressView
import com.belnerel.bk.view.TextIcon
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BarViewListAdapter : BaseMultiItemQuickAdapter<BarViewListItem, BaseViewHolder>(null) {

    init {
        addItemType(0, R.layout.item_bar_header)
        addItemType(1, R.layout.item_bar_info)
    }

    override fun convert(helper: BaseViewHolder, item: BarViewListItem) {
        if (item.itemType == 0) {
            helper.setText(R.id.bar_header_title, item.title)
        } else {
            // A type 1 item with null data returns without binding anything.
            val data = item.data ?: return
            helper.getView<TextIcon>(R.id.ic).setTextAndColor(data.name!!.first().toString(), data.colorInt)
            helper.setText(R.id.name, data.name)
            // percent is a fraction and is multiplied by 100 before formatting with the first
            // argument 1, so 0.256 becomes 25.6 before the % is appended.
            helper.setText(R.id.percent, BkUtil.formatDecimal(1, data.percent * 100.0) + "%")
            helper.setText(R.id.money, BkUtil.formatMoney(data.money))
            helper.getView<HorizontalProgressView>(R.id.progress).setProgress(data.barPercent, data.colorInt, false)
        }
    }


}
