package app.event

import com.belnerel.bk.db.table.Trade

/**
 * Optional trade with position defaulting to 1, so both arguments may be omitted.
 */
class TradeEvent(val trade: Trade? = null, val position: Int = 1)
