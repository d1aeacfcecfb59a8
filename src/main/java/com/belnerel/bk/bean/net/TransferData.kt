/*
 * Groups a Transfer with its outgoing, incoming and optional fee Trade records in one mutable
 * value.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Transfer

/**
 * tradeFee starts as null and feeOpType as -1 until they are set.
 */
data class TransferData(
        var transfer: Transfer = Transfer(),
        var tradeOut: Trade = Trade(),
        var tradeIn: Trade = Trade(),
        var tradeFee: Trade? = null,
        var feeOpType: Int = -1
)
