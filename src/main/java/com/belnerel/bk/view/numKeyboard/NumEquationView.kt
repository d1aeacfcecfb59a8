package com.belnerel.bk.view.numKeyboard

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows the equation typed on [NumKeyboardView], e.g. "12+5×3", on one line; a long one loses its
 * start, so the latest input stays in sight. Empty while no operator is typed.
 */
class NumEquationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.START
    }
}
