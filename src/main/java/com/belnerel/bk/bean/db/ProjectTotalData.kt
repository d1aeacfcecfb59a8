package com.belnerel.bk.bean.db

/**
 * A project's money of one trade type.
 */
data class ProjectTotalData(
        var money: Double = 0.0,
        var tradeType: Int = 0
)
