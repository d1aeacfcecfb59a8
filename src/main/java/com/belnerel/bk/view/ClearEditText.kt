/*
 * Adds a tap-to-clear icon at the end of an EditText. updateClearIcon puts the icon into the end
 * compound-drawable slot or takes it out again. It runs once at construction, after each text
 * change and on every focus change, so the slot holds the icon only while the field is focused and
 * has text. onTouchEvent treats a finger lifted over that slot as a clear: it empties the text,
 * which runs the watcher (hiding the icon and forwarding afterTextChanged), and then calls
 * onClear.
 */
package com.belnerel.bk.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import watcher.SimpleTextWatcher

/**
 * An EditText with a clear button at its end, shown while it has focus and text. A tap on the
 * button empties the text and tells the [OnClearListener].
 */
class ClearEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface OnClearListener {
        fun onClear()

        /**
         * The empty default body means a listener only has to implement onClear; it receives every
         * text change, after the icon has been updated.
         */
        fun afterTextChanged(s: Editable) {
        }
    }

    /** The end drawable of the layout if it gives one, else the platform's clear icon. */
    private val clearIcon: Drawable = compoundDrawablesRelative[2]
        ?: ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel)!!
    private var onClearListener: OnClearListener? = null

    init {
        // Bounds are set by hand because setCompoundDrawablesRelative draws a drawable at its
        // existing bounds; the hit test in onTouchEvent also reads this width.
        clearIcon.setBounds(0, 0, clearIcon.intrinsicWidth, clearIcon.intrinsicHeight)
        addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateClearIcon()
                onClearListener?.afterTextChanged(s)
            }
        })
        // Sets the starting state, so a field that starts unfocused shows no end drawable, even
        // one given by the layout.
        updateClearIcon()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        updateClearIcon()
    }

    fun setOnClearListener(listener: OnClearListener) {
        onClearListener = listener
    }

    private fun updateClearIcon() {
        val show = hasFocus() && !text.isNullOrEmpty()
        // Only the end slot is rewritten; the start, top and bottom drawables stay as they were.
        val d = compoundDrawablesRelative
        setCompoundDrawablesRelative(d[0], d[1], if (show) clearIcon else null, d[3])
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the up event is tested, and only while the icon is shown, so down and move events
        // reach the EditText as usual.
        if (event.action == MotionEvent.ACTION_UP && compoundDrawablesRelative[2] != null) {
            // In RTL the end slot is at the left edge, so the hit zone is the icon's width inside
            // the left padding. In LTR it is the icon's width inside the end padding: a 400px view
            // with 16px end padding and a 48px icon takes taps with x > 336.
            val onIcon = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                event.x < paddingLeft + clearIcon.bounds.width()
            } else {
                event.x > width - paddingEnd - clearIcon.bounds.width()
            }
            if (onIcon) {
                setText("")
                onClearListener?.onClear()
                // Returning true keeps this up event from reaching the EditText's own touch
                // handling.
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
