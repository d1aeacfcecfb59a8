/*
 * Draws the letters A to Z stacked down a button-shaped view and turns vertical touches into
 * letter selections. dispatchTouchEvent maps the touch Y position to an index in LETTERS and
 * stores it in currentIndex. It then shows that letter in a centered popup and notifies the
 * OnTouchLetterListener when the letter changes. onDraw paints the selected letter larger, bold
 * and in the theme color. The popup content is inflated once in initViews and reused, while the
 * PopupWindow is created on first show and discarded on release or when the touch leaves the bar.
 * The context must be an Activity, since the popup is shown over its window.
 */
package com.belnerel.bk.view

import android.app.Activity
import com.blankj.utilcode.util.SizeUtils
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.belnerel.bk.R
import androidx.core.content.ContextCompat

class LetterSlideBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatButton(context, attrs, defStyleAttr) {

    /**
     * One Paint is shared by all letters and reset after each letter in onDraw.
     */
    private var paint: Paint? = null
    /**
     * Non-null only while the hint popup is on screen; showLetter checks this to decide whether to
     * create the window.
     */
    private var popupWindow: PopupWindow? = null

    private var popupLayout: LinearLayout? = null
    private var hintView: TextView? = null

    // 字母发生变化的监听
    private var listener: OnTouchLetterListener? = null

    // 控件宽度
    private var viewWidth = 0

    // 控件高度
    private var viewHeight = 0

    // 当前触摸的字母索引，默认无触摸值
    private var currentIndex = -1

    // 依赖的Activity
    private val activity: Activity = context as Activity

    init {
        initViews()
    }


    /**
     * 弹窗消失
     */
    private fun dismissPopup() {
        popupWindow?.also {
            it.dismiss()
            // Clearing the reference makes the next showLetter build and show a new window.
            popupWindow = null
        }
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        paint = Paint()
        paint!!.isAntiAlias = true

        // 实例化弹窗视图
        popupLayout = LayoutInflater.from(activity)
            .inflate(R.layout.popup_letter_hint, null) as LinearLayout
        // 获取弹窗的文字展示的View
        hintView = popupLayout!!.findViewById(R.id.hint_text)
    }


    /**
     * 显示字母展示窗
     *
     * @param letter 字母
     */
    private fun showLetter(letter: String) {
        // 弹窗已经显示了，就直接进行修改文字
        if (popupWindow != null) {
            hintView!!.text = letter
        } else {
            // 弹窗不显示的话，给它赋予窗口显示的大小
            popupWindow = PopupWindow(
                popupLayout,
                200, 200,
                false
            )
            // Shown non-focusable at 200x200 pixels, centered on the Activity's decor view
            // regardless of where the bar sits.
            popupWindow!!.showAtLocation(
                activity.window.decorView,
                Gravity.CENTER, 0, 0
            )
        }
        hintView!!.text = letter
    }


    /**
     * 分发触摸事件
     *
     * @param event 触摸事件
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // 滑块触摸值 = 滑块触摸点Y坐标 / 控件高度 * 字母个数 = 触摸值
        val touchIndex = (event.y / height * LETTERS.size).toInt()
        // Example: height 520 and y 130 give 130 / 520 * 26 = 6.5, truncated to 6, which is G.
        // toInt truncates toward zero, so a y slightly above the top (e.g. -10 gives -0.5) still
        // maps to A. Only results of -1 or less, or 26 or more, count as outside.
        if (touchIndex < 0 || touchIndex >= LETTERS.size) {
            // 防止越界，超出范围按无触摸值处理
            currentIndex = -1
            // 当触摸越界的时候，把字母弹框关闭
            dismissPopup()
        } else {
            // Inside the bar, a down event selects at once, while a move reacts only when the
            // letter changes. The listener therefore fires once per letter crossed, not once per
            // event.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // 手指按下，当前触摸索引值等于手指按下时的索引值
                    currentIndex = touchIndex
                    // 展示字母
                    showLetter(LETTERS[currentIndex])
                    // 如果监听器存在，回调监听器
                    listener?.onLetterTouched(LETTERS[currentIndex])
                }
                MotionEvent.ACTION_MOVE -> {
                    // 当触摸索引值和当前索引值不一样的时候
                    // 替换字母，回调监听器
                    if (currentIndex != touchIndex) {
                        currentIndex = touchIndex
                        // 展示字母
                        showLetter(LETTERS[currentIndex])
                        // 如果监听器存在，回调监听器
                        listener?.onLetterTouched(LETTERS[currentIndex])
                    }
                }
                // Up or cancel inside the bar hides the popup and clears the highlight; outside
                // the bar, the branch above has already done both.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // 手指抬起，弹窗消失，当前触摸索引值重置到默认无触摸值状态
                    dismissPopup()
                    currentIndex = -1
                }
            }
        }
        // 重绘当前View
        invalidate()
        // Returning true without calling super consumes every event, so the button's own
        // onTouchEvent and click handling never run.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // letterHeight below uses integer division of the cached height. With 520 px, each letter
        // gets 20 px, so A's baseline is at 20 and Z's at 520; any remainder is left unused at the
        // bottom.
        super.onDraw(canvas)

        // 字母高度 = 控件高度 / 字母个数
        val letterHeight = viewHeight / LETTERS.size

        // 遍历绘制字母
        for (i in LETTERS.indices) {
            // 普通字母的画笔
            paint!!.textSize = SizeUtils.dp2px(12F).toFloat()
            // Each letter starts from the plain style: 12dp and black.
            paint!!.color = ContextCompat.getColor(context, R.color.color_black)
            // 如果当前索引值是点击索引，则修改为点击颜色
            if (i == currentIndex) {
                // The touched letter switches to the theme color, bold and 14dp.
                paint!!.color = ContextCompat.getColor(context, R.color.color_theme)
                // 选中字母加粗
                paint!!.isFakeBoldText = true
                paint!!.textSize = SizeUtils.dp2px(14F).toFloat()
            }
            // 文本绘制的开始x = 控件宽度 / 2 - 文本长度 / 2
            val x = viewWidth / 2 - paint!!.measureText(LETTERS[i]) / 2
            // 绘制文本
            canvas.drawText(
                LETTERS[i],
                x,
                (letterHeight * i + letterHeight).toFloat(), paint!!
            )
            // reset clears the color, size and bold flag so the next letter does not inherit the
            // highlight; anti-aliasing then has to be turned back on.
            paint!!.reset()
            paint!!.isAntiAlias = true
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Cached for onDraw; the touch mapping reads height directly instead.
        viewWidth = w
        viewHeight = h
    }

    /**
     * 设置字母点击了的监听
     *
     * @param listener 字母点击了的监听
     */
    fun setOnTouchLetterListener(listener: OnTouchLetterListener) {
        // Only one listener is kept, and a new one replaces the previous one.
        this.listener = listener
    }


    /**
     * 字母点击了的回调监听
     */
    interface OnTouchLetterListener {
        /**
         * Called with the letter each time the finger lands on a new letter.
         */
        fun onLetterTouched(letter: String)
    }

    /**
     * There are 26 uppercase letters, and their count sets both the drawing rows and the valid
     * touch index range.
     */
    companion object {
        // 字母集合
        private val LETTERS =
            arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    }
}
