/*
 * Draws a thin circle outline with short text centered inside, both in the one color given through
 * setTextAndColor.
 */
package com.belnerel.bk.view

import android.content.Context
import com.blankj.utilcode.util.SizeUtils
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import kotlin.math.min

class TextIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr) {

    private var text: String? = null
    private var color: Int? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until setTextAndColor has supplied both the text and the color.
        if (text.isNullOrEmpty() || color == null) {
            return
        }
        val width = width.toFloat()
        val height = height.toFloat()
        val size = min(width, height)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        // The radius is the smaller side's half minus 2px, so the 2px stroke fits inside the view.
        // A 40x40 view gives center 20,20 and radius 18.
        canvas.drawCircle(width / 2f, height / 2f, size / 2f - 2f, paint)
        bounds.set(0f, 0f, width, height)
        paint.style = Paint.Style.FILL
        paint.textSize = SizeUtils.dp2px(14f).toFloat()
        drawCenteredText(text!!, canvas, bounds, paint)
    }

    /**
     * The ring and the text share this one paint color, and invalidate schedules a redraw with the
     * new values.
     */
    fun setTextAndColor(text: String, @ColorInt inputColor: Int) {
        this.text = text
        color = inputColor
        paint.color = inputColor
        invalidate()
    }

    private fun drawCenteredText(text: String, canvas: Canvas, bounds: RectF, textPaint: Paint) {
        if (TextUtils.isEmpty(text)) {
            return
        }

        val fontMetrics = textPaint.fontMetrics
        val textWidth = textPaint.measureText(text)

        val x = bounds.centerX() - textWidth / 2
        // The baseline centers the font's full top-to-bottom box. With height 40, top -20 and
        // bottom 5: (40 - 5 - 20) / 2 = 7.5, and subtracting top gives 27.5, so the text spans 7.5
        // to 32.5.
        val y = bounds.top + (
                bounds.bottom - bounds.top - fontMetrics.bottom +
                        fontMetrics.top
                ) / 2 - fontMetrics.top

        canvas.drawText(text, x, y, textPaint)
    }
}
