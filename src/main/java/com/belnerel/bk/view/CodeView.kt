/*
 * Shows a row of single-character input boxes, separated by spacer views, for typing a
 * verification code. The layout itself takes every touch and opens the keyboard for the box at
 * focusIndex. Typing into a box moves focusIndex forward, and delete on an empty box moves it back
 * and clears the previous box. verificationCode joins the box contents.
 */
package com.belnerel.bk.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.blankj.utilcode.util.KeyboardUtils
import com.belnerel.bk.R
import androidx.core.content.ContextCompat

class CodeView : LinearLayout, TextWatcher, View.OnKeyListener, View.OnTouchListener {
    /**
     * Only the two-argument constructor sets this and builds boxes; the one-argument constructor
     * leaves the row empty.
     */
    private var context: Context? = null
    private val editTexts: MutableList<EditText> = mutableListOf()
    private var codeLength = 0
    private var dividerWidth = 0
    private var boxSize = 0
    private var textSize = 0f
    private var textColor = 0
    private var inputType = 2
    private var boxParams: LayoutParams? = null
    private var dividerParams: LayoutParams? = null
    private var boxBackground: Drawable? = null
    /**
     * Single cursor shared by every box's listeners, rather than tracked per box; only
     * onTextChanged, onKey and clearCode move it.
     */
    private var focusIndex = 0

    constructor(context: Context?) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
        val array = context.obtainStyledAttributes(attrs, R.styleable.CodeView)
        // Attributes are read by index, so these indices must match the declared attribute order;
        // defaults are 4 boxes, a 20px divider and 50px boxes.
        codeLength = array.getInteger(0, 4)
        dividerWidth = array.getDimensionPixelSize(1, 20)
        boxSize = array.getDimensionPixelSize(5, 50)
        textSize = array.getInteger(3, 20).toFloat()
        textColor =
            array.getColor(2, ContextCompat.getColor(context, R.color.text_color))
        inputType = array.getInteger(4, 2)
        array.recycle()
        boxParams = LayoutParams(boxSize, boxSize)
        // Dividers are as tall as the boxes, and one params object is shared by every box and one
        // by every divider.
        dividerParams = LayoutParams(dividerWidth, boxSize)
        boxBackground = ContextCompat.getDrawable(context, R.drawable.bg_code_view_box_1)
        createEditTexts()
        setOnTouchListener(this)
    }

    /**
     * As a result, taps never reach a box, so focus changes only through focusIndex.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean { //拦截所有触摸事件,不分发给输入框
        return true
    }

    //动态创建输入框
    private fun createEditTexts() {
        var i: Int = 0
        // The guard stops the do-while from adding a box when codeLength is zero or negative.
        if (codeLength > 0) {
            do {
                val et = EditText(context)
                et.setCursorVisible(false)
                et.setOnKeyListener(this)
                et.setTextSize(textSize)
                et.setTextColor(textColor)
                et.setInputType(inputType)
                et.setPadding(0, 0, 0, 0)
                et.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(1)))
                et.addTextChangedListener(this)
                et.setLayoutParams(boxParams)
                et.setGravity(Gravity.CENTER)
                et.setBackgroundDrawable(boxBackground)
                addView(et)
                editTexts.add(et)

                //设置分隔线
                if (i != codeLength - 1) {
                    val dv = View(context)
                    dv.setLayoutParams(dividerParams)
                    addView(dv)
                }
                i++
            } while (i < codeLength)
        }
    }

    private fun refreshColors() {
        if (editTexts.size > 0) {
            for (et in editTexts) {
                et.setBackgroundDrawable(boxBackground)
                et.setTextColor(textColor)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // start 0 with count at least 1 means a character went into an empty box. Since every box
        // shares this watcher, the check uses focusIndex, not the changed box. For example, typing
        // at focusIndex 1 focuses box 2, and on the last box focus stays put.
        if (start == 0 && count >= 1 && focusIndex != editTexts.size - 1) {
            editTexts[++focusIndex].requestFocus()
        }
    }

    override fun afterTextChanged(s: Editable) {}

    //监听删除操作
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        val et = v as EditText
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (et.getText().length == 0) {
                // Acting only on key down keeps one press from stepping back twice.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (focusIndex != 0) {
                        editTexts[--focusIndex].requestFocus()
                        editTexts[focusIndex].setText("")
                    }
                }
            }
        }
        // Returning false lets the box still handle the key itself.
        return false
    }

    //唤起键盘
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        KeyboardUtils.showSoftInput(editTexts[focusIndex])
        return false
    }

    //清除验证码
    fun clearCode() {
        if (editTexts.size > 0) {
            for (et in editTexts) {
                // Clearing sets count 0 in onTextChanged, so focus does not advance here.
                et.setText("")
            }
            editTexts[0].requestFocus()
            focusIndex = 0
            KeyboardUtils.showSoftInput(editTexts[focusIndex])
        }
    }

    fun setCodeTextColor(color: Int) {
        this.textColor = color
        refreshColors()
    }

    //获取验证码
    val verificationCode: String
        get() {
            // Contents are joined with two spaces, so boxes 1, 2, 3, 4 give "1  2  3  4". Empty
            // boxes add nothing but keep their separators, and with no boxes the result is empty.
            val sb = StringBuilder()
            val lastIndex = editTexts.size - 1
            if (lastIndex >= 0) {
                var i = 0
                while (true) {
                    sb.append(editTexts[i].text.toString())
                    if (i + 1 > lastIndex) break
                    sb.append("  ")
                    i++
                }
            }
            return sb.toString()
        }
}
