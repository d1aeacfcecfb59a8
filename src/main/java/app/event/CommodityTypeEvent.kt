/*
 * Data class with a mutable commodity type, null by default and reassignable.
 */
package app.event

import com.belnerel.bk.db.table.CommodityType

data class CommodityTypeEvent(var commodityType: CommodityType? = null)
