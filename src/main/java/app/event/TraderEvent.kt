package app.event

import com.belnerel.bk.db.table.Trader

/**
 * Pairs a non-null trader with an index in a plain object.
 */
class TraderEvent(val trader: Trader, val index: Int)
