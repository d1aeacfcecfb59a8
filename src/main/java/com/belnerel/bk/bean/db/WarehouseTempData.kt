/*
 * Holds warehouseId, amount and priceIn, with no name field; each field defaults to an empty
 * string or zero.
 */
package com.belnerel.bk.bean.db

data class WarehouseTempData(
    var warehouseId: String = "",
    var amount: Double = 0.0,
    var priceIn: Double = 0.0)
