/*
 * Mutable record of warehouseId, name, amount and priceIn; each field defaults to an empty string
 * or zero.
 */
package com.belnerel.bk.bean.db

data class WarehouseItemTempData(
    var warehouseId: String = "",
    var name: String = "",
    var amount: Double = 0.0,
    var priceIn: Double = 0.0)
