/*
 * Pairs a numeric trade type id with its display name.
 */
package com.belnerel.bk.bean.db

data class TradeTypeItem(
    val tradeTypeId: Int,
    val tradeTypeName: String
)
