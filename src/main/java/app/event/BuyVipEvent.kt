/*
 * Data class wrapping a purchase result type, so equal types compare equal.
 */
package app.event

import com.belnerel.bk.bus.BuyVipResultType

data class BuyVipEvent(val type: BuyVipResultType)
