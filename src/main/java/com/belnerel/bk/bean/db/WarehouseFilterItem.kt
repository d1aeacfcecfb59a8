/*
 * Pairs a warehouse id with its display name.
 */
package com.belnerel.bk.bean.db

data class WarehouseFilterItem(
    val warehouseId: String,
    val warehouseName: String
)
