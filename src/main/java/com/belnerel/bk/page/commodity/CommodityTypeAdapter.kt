/*
 * Binds each CommodityType to an item_commodity_type row, showing only its name text in the view
 * with id name.
 */
package com.belnerel.bk.page.commodity

import com.belnerel.bk.R
import com.belnerel.bk.db.table.CommodityType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CommodityTypeAdapter : BaseQuickAdapter<CommodityType, BaseViewHolder>(R.layout.item_commodity_type) {

    override fun convert(helper: BaseViewHolder, item: CommodityType) {
        helper.setText(R.id.name, item.name)
    }

}
