/*
 * Mutable holder of one optional Loan, one Trade and an Image list, all null by default.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Trade

data class LoanData(
    var loan: Loan? = null,
    var loanTrade: Trade? = null,
    var imageList: List<Image>? = null
)
