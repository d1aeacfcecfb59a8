package com.belnerel.bk.bean.db

/**
 * An account's money on one day (yyyy-MM-dd).
 */
data class DayTotalData(
        var date: String = "",
        var dayMoney: Double = 0.0
)
