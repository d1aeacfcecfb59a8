/*
 * Pairs a TradeItemData with backMoney, the amount already returned; both fields are mutable.
 */
package com.belnerel.bk.bean.db

data class RPTradeItemData(
    //交易数据
    var tid: TradeItemData,
    //已返款金额
    var backMoney: Double
)
