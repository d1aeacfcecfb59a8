package com.belnerel.bk.view.pinLockView

/**
 * What [PinLockView] tells about the PIN being typed.
 */
interface PinLockListener {
    /** All the digits of the PIN length are in. */
    fun onComplete(pin: String)

    /** The last digit was deleted. */
    fun onEmpty()

    fun onPinChange(pinLength: Int, intermediatePin: String)
}
