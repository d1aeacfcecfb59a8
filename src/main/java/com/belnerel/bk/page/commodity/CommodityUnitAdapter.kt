/*
 * Shows each CommodityUnit as an item_unit row by setting only its name into tv_unit_name; clicks
 * are handled by the activity.
 */
package com.belnerel.bk.page.commodity

import com.belnerel.bk.R
import com.belnerel.bk.db.table.CommodityUnit
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CommodityUnitAdapter internal constructor() :
    BaseQuickAdapter<CommodityUnit, BaseViewHolder>(R.layout.item_unit) {

    override fun convert(helper: BaseViewHolder, item: CommodityUnit) {
        helper.setText(R.id.tv_unit_name, item.name)
    }
}
