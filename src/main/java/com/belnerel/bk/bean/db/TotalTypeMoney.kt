package com.belnerel.bk.bean.db

/**
 * The money of one trade type and how much of it has been settled.
 */
data class TotalTypeMoney(
        var money: Double = 0.0,
        var type: Int = 0,
        var backMoney: Double = 0.0
)
