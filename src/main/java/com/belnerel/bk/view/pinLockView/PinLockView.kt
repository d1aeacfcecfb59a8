/*
 * Builds a keypad of TextView keys in code and sends every key press through onKey. onKey edits
 * the typed pin, shows its length on the attached dots, and picks one listener callback. The dots
 * get the PIN length when they are attached and again on each setPinLength, so these can be called
 * in either order.
 */
package com.belnerel.bk.view.pinLockView

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A PIN keypad: 1 to 9, 0 and delete. It collects up to the PIN length of digits, shows them on
 * the attached [IndicatorDots] and reports to the [PinLockListener].
 */
class PinLockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var pin = ""
    private var pinLength = 4
    private var dots: IndicatorDots? = null
    private var listener: PinLockListener? = null

    init {
        orientation = VERTICAL
        // The empty label leaves a blank cell, so 0 sits under 8 and delete sits under 9.
        val rows = arrayOf(arrayOf("1", "2", "3"), arrayOf("4", "5", "6"), arrayOf("7", "8", "9"), arrayOf("", "0", "⌫"))
        val background = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, background, true)
        // 72dp in pixels; at density 2 this is 144px.
        val height = (72 * resources.displayMetrics.density).toInt()
        for (row in rows) {
            val line = LinearLayout(context)
            for (label in row) {
                val key = TextView(context)
                key.text = label
                key.gravity = Gravity.CENTER
                key.setTextColor(Color.WHITE)
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
                // The blank cell gets no ripple and no click listener, so it only takes up space.
                if (label.isNotEmpty()) {
                    key.setBackgroundResource(background.resourceId)
                    key.setOnClickListener { onKey(label) }
                }
                // Width 0 with weight 1 splits each row into three equal columns.
                line.addView(key, LayoutParams(0, height, 1f))
            }
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun attachIndicatorDots(dots: IndicatorDots) {
        this.dots = dots
        dots.setPinLength(pinLength)
    }

    fun setPinLockListener(listener: PinLockListener) {
        this.listener = listener
    }

    fun setPinLength(length: Int) {
        pinLength = length
        dots?.setPinLength(length)
    }

    /** Forgets the digits typed. */
    fun resetPinLockView() {
        pin = ""
        dots?.showDots(0)
    }

    private fun onKey(label: String) {
        if (label == "⌫") {
            // Delete on an empty pin returns before any dots update or callback.
            if (pin.isEmpty()) return
            pin = pin.dropLast(1)
        } else {
            // Digits past pinLength are dropped, so a full pin stays at onComplete until a delete
            // or a reset.
            if (pin.length >= pinLength) return
            pin += label
        }
        dots?.showDots(pin.length)
        // One callback per accepted key. With pinLength 4, typing "12" gives onPinChange(2, "12"),
        // and "1234" gives onComplete. Deleting from "1234" gives onPinChange(3, "123"), and
        // deleting the last digit gives onEmpty.
        when {
            pin.isEmpty() -> listener?.onEmpty()
            pin.length == pinLength -> listener?.onComplete(pin)
            else -> listener?.onPinChange(pin.length, pin)
        }
    }
}
