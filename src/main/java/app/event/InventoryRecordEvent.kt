package app.event

import com.belnerel.bk.db.table.InventoryRecord

/**
 * Data class carrying an optional inventory record, null when none is given.
 */
data class InventoryRecordEvent(val inventoryRecord: InventoryRecord? = null)
