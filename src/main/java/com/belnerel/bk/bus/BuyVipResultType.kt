package com.belnerel.bk.bus

/**
 * Outcome of a VIP purchase, carried by BuyVipEvent.
 */
enum class BuyVipResultType {
    SUCCESS, FAIL, CANCEL
}
