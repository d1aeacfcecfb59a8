package com.belnerel.bk.adapter

import com.belnerel.bk.db.table.Warehouse
import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A row of the warehouse select list: the select-all header (no warehouse) or one warehouse.
 */
data class WarehouseSelItem(
    val warehouse: Warehouse?,
    val type: ItemType
) : MultiItemEntity {

    override fun getItemType(): Int = type.itemType
}
