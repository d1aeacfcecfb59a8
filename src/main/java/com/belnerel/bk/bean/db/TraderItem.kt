package com.belnerel.bk.bean.db

/**
 * Equality and hashing compare both the trader id and the name.
 */
data class TraderItem(
    val traderId: String,
    val traderName: String
)
