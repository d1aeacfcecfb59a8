/*
 * Data class holding an optional commodity that defaults to null when omitted.
 */
package app.event

import com.belnerel.bk.db.table.Commodity

data class CommodityEvent(val commodity: Commodity? = null)
