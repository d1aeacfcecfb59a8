/*
 * A LinearLayout that caps its own measured width at a maxWidth attribute, which is read from the
 * view's styled attributes at construction.
 */
package com.belnerel.bk.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.belnerel.bk.R

class MaxWidthLinearLayout : LinearLayout {

    private var maxWidth = Int.MAX_VALUE

    constructor(context: Context) : super(context) {
        readAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout)
        // Index 0 is the first attribute declared in the MaxWidthLinearLayout styleable. When the
        // attribute is unset, Int.MAX_VALUE means no cap.
        maxWidth = array.getDimensionPixelSize(
            0,
            Int.MAX_VALUE
        )
        array.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Only this view's measured width is clamped; for example, 400 measured with a 300 cap
        // becomes 300. Children keep the sizes they got in the first measure pass.
        if (measuredWidth > maxWidth) {
            setMeasuredDimension(maxWidth, measuredHeight)
        }
    }
}
