/*
 * Pairs an optional Loan with an optional list of Trades, both null by default.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Trade

data class LoanDeleteData(
    val loan: Loan? = null,
    val loanTrades: List<Trade>? = null
)
