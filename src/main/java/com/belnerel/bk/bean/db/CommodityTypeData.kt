package com.belnerel.bk.bean.db

/**
 * A commodity type heading: its name, how many commodities it holds and their total amount.
 */
data class CommodityTypeData(
        var commodityTypeId: String = "",
        var commodityTypeName: String? = null,
        var commodityCount: Int = 0,
        var commodityTotalAmount: Double = 0.0
)
