package app.event

import com.belnerel.bk.db.table.Loan

/**
 * Pairs a non-null loan with a status code; its companion object is empty.
 */
class LoanEvent(val loan: Loan, val status: Int) {
    companion object
}
