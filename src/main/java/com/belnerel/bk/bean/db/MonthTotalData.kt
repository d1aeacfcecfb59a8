package com.belnerel.bk.bean.db

/**
 * Money in and out of an account in one month (month starts yyyy-MM).
 */
data class MonthTotalData(
        var month: String = "",
        var tradeIn: Double = 0.0,
        var tradeOut: Double = 0.0
)
