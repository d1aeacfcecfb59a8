package com.belnerel.bk.bean.db

/**
 * A trade's type, owner (typeId), id and money; backMoney is what has been settled of it.
 */
data class TradeMoneyData(
        var type: Int = 0,
        var typeId: String = "",
        var tradeId: String = "",
        var money: Double = 0.0,
        var backMoney: Double = 0.0
)
