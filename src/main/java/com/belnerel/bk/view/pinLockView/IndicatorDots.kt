package com.belnerel.bk.view.pinLockView

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * The dots over a [PinLockView], one filled per digit typed. Type 0 (fixed) always shows one dot
 * per digit of the PIN length, type 1 (fill) only the typed ones.
 */
class IndicatorDots @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var indicatorType = 0
    private var pinLength = 4

    init {
        gravity = android.view.Gravity.CENTER
        showDots(0)
    }

    fun setIndicatorType(type: Int) {
        indicatorType = type
        showDots(0)
    }

    internal fun setPinLength(length: Int) {
        pinLength = length
        showDots(0)
    }

    internal fun showDots(typed: Int) {
        removeAllViews()
        val size = (12 * resources.displayMetrics.density).toInt()
        val count = if (indicatorType == 0) pinLength else typed
        for (i in 0 until count) {
            val dot = View(context)
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(size / 8, Color.WHITE)
                setColor(if (i < typed) Color.WHITE else Color.TRANSPARENT)
            }
            addView(dot, LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) })
        }
    }
}
