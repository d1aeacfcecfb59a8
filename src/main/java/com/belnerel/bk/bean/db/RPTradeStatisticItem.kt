/*
 * Holds one statistic: an integer type code, a money amount and statisticName.
 */
package com.belnerel.bk.bean.db

data class RPTradeStatisticItem(
    val type: Int,
    val money: Double,
    val statisticName: String
)
