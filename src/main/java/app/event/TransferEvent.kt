/*
 * Carries one Transfer in a read-only property, set at construction.
 */
package app.event

import com.belnerel.bk.db.table.Transfer

class TransferEvent(val transfer: Transfer)
