/*
 * Mutable holder of a Loan, two separate Trades (moneyTrade and interestTrade) and an Image list,
 * each null until set.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Trade

data class LoanSettleData(
    var loan: Loan? = null,
    var moneyTrade: Trade? = null,
    var interestTrade: Trade? = null,
    var imageList: List<Image>? = null
)
