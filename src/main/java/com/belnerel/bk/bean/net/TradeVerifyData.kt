/*
 * Pairs one Trade with an integer verify state.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Trade

/**
 * Both fields are required and have no defaults.
 */
data class TradeVerifyData(val trade: Trade, val verifyState: Int)
