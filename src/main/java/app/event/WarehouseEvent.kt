package app.event

import com.belnerel.bk.db.table.Warehouse

/**
 * Data class wrapping a nullable warehouse, which must be passed explicitly, even null.
 */
data class WarehouseEvent(val warehouse: Warehouse?)
