/*
 * An image view that clips its content to a rounded rectangle with smaller corners on the left
 * than on the right. The clip path is rebuilt at the view's current size on every draw.
 */
package com.belnerel.bk.view

import android.content.Context
import com.blankj.utilcode.util.SizeUtils
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class OvalImageView : AppCompatImageView {

    private val clipPath = Path()
    /**
     * Path.addRoundRect takes x,y pairs in the order top-left, top-right, bottom-right,
     * bottom-left. So the left corners use SizeUtils.dp2px(2f) and the right corners SizeUtils.dp2px(5f).
     */
    private val radii = floatArrayOf(
        SizeUtils.dp2px(2f).toFloat(), SizeUtils.dp2px(2f).toFloat(), SizeUtils.dp2px(5f).toFloat(), SizeUtils.dp2px(5f).toFloat(),
        SizeUtils.dp2px(5f).toFloat(), SizeUtils.dp2px(5f).toFloat(), SizeUtils.dp2px(2f).toFloat(), SizeUtils.dp2px(2f).toFloat()
    )
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private val rect = RectF()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        rect.set(0f, 0f, width, height)
        // The path must be reset first, or each draw would add another rectangle to it.
        clipPath.reset()
        clipPath.addRoundRect(rect, radii, Path.Direction.CW)
        // Clipping before super.onDraw keeps the drawable inside the rounded shape. The background
        // is drawn by View before onDraw, so the background is not clipped.
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
