/*
 * Shows a money amount as an editable text buffer but keeps the soft keyboard from opening on
 * focus, so digits are fed in by other code. Every change runs through onTextChanged, which trims
 * the value and writes it back. Touches only move the cursor to the end.
 */
package com.belnerel.bk.view.numKeyboard

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.text.TextUtils
import android.text.method.ArrowKeyMovementMethod
import android.text.method.MovementMethod
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

/**
 * 通过InputType java的和xml的初始化
 *
 * 1：xml方式（androidstudio专用）：添加 android:inputType="numberDecimal"
 *
 * 2：java方式：参考setInputType()函数
 */
class NumMoneyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setTextIsSelectable(true)
        isFocusable = true

        // 禁止拉起输入法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showSoftInputOnFocus = false
        }
    }

    /**
     *  移动光标到末尾
     */
    fun moveCursorToEnd() {
        setSelection(text.toString().length)
    }

    /**
     * 可以选择并且选择完后保持选择状态
     */
    override fun getDefaultMovementMethod(): MovementMethod {
        return ArrowKeyMovementMethod.getInstance()
    }

    override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
        val s1 = text.toString()
        // True only for a '0' followed by a digit, so '0.5' and a lone '0' are kept as they are.
        val result = s1
            .startsWith("0") && s1
            .length > 1 && s1[1].code >= '0'.code && s1[1].code <= '9'.code
        // When text starts with "0" and then a digit, the leading zero is dropped, e.g. "07"
        // becomes "7".
        var tempStr = if (result) {
            s1.substring(1)
        } else {
            s1
        }

        val i = tempStr.indexOf(".")
        // Caps the integer part at 9 characters: with no dot, '1234567890' becomes '123456789'. A
        // dot past index 9 is cut off together with everything after it.
        var resultStr = if (i > 9 || i == -1 && tempStr.length > 9) {
            tempStr.substring(0, 9)
        } else {
            tempStr
        }

        // Keeps at most two digits after the dot: '12.345' has its dot at index 2 and is cut to
        // '12.34'.
        if (i != -1 && resultStr.length > i + 2) {
            resultStr = resultStr.substring(0, i + 3)
        }

        // Writing back only on a change ends the recursion: setText fires onTextChanged again,
        // which finds the text already trimmed and stops.
        if (!TextUtils.equals(text.toString(), resultStr)) {
            setText(resultStr)
            setSelection(resultStr.length)
            invalidate()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returns false, so the touch is not consumed here.
        setSelection(text.length)
        return false
    }

    /**
     * 设置光标位置
     *
     * @param index 光标位置
     */
    fun setSelection(index: Int) {
        Selection.setSelection(text, index)
    }

    /**
     * The requested buffer type is ignored and text is always stored as an Editable, which the
     * cast in getText and the Selection calls rely on.
     */
    override fun setText(text: CharSequence, type: TextView.BufferType) {
        super.setText(text, TextView.BufferType.EDITABLE)
    }

    override fun getText(): Editable {
        return super.getText() as Editable
    }

    override fun getDefaultEditable(): Boolean {
        return true
    }
}
