/*
 * Carries a nullable bill type together with a count; compared by identity.
 */
package app.event

import com.belnerel.bk.db.table.BillType

class BillTypeEvent(val billType: BillType?, val count: Int)
