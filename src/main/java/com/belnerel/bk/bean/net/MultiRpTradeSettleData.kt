package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Trade

/**
 * The settled trades (state now 1) and the settlement trades made for them.
 */
data class MultiRpTradeSettleData(
        var tradeList: List<Trade> = emptyList(),
        var settleTradeList: List<Trade> = emptyList()
)
