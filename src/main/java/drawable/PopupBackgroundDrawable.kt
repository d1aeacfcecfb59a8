package drawable

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.Gravity

/**
 * Background of a popup: a white rounded bubble with an arrow, over a soft shadow of
 * [shadowColor] at [shadowAlpha].
 *
 * @param cornerRadius px
 * @param shadowRadius px, the blur and the room kept for it on every side
 * @param arrowSide the side the arrow sticks out of (Gravity.TOP, BOTTOM, LEFT or RIGHT)
 * @param arrowGravity where along that side: Gravity.LEFT/TOP or RIGHT/BOTTOM, [setOffset] from
 * that end, or CENTER
 * @param arrowSize dp, how far the arrow sticks out
 */
class PopupBackgroundDrawable(
    private val shadowColor: Int,
    private val cornerRadius: Int,
    private val shadowRadius: Int,
    private val shadowAlpha: Float,
    private val arrowSide: Int,
    private val arrowGravity: Int,
    arrowSize: Float
) : Drawable() {

    private val arrow = arrowSize * Resources.getSystem().displayMetrics.density
    private var offset = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        paint.color = Color.WHITE
        val alpha = (Color.alpha(shadowColor) * shadowAlpha).toInt()
        paint.setShadowLayer(shadowRadius.toFloat(), 0f, 0f, (shadowColor and 0xFFFFFF) or (alpha shl 24))
    }

    /** Distance of the arrow's near edge from the end named by arrowGravity, px. */
    fun setOffset(offset: Int) {
        this.offset = offset
        invalidateSelf()
    }

    private fun bubble(): RectF {
        val r = RectF(bounds)
        r.inset(shadowRadius.toFloat(), shadowRadius.toFloat())
        when (arrowSide) {
            Gravity.TOP -> r.top += arrow
            Gravity.BOTTOM -> r.bottom -= arrow
            Gravity.LEFT -> r.left += arrow
            Gravity.RIGHT -> r.right -= arrow
        }
        return r
    }

    override fun draw(canvas: Canvas) {
        val r = bubble()
        val vertical = arrowSide == Gravity.TOP || arrowSide == Gravity.BOTTOM
        val start = if (vertical) r.left else r.top
        val length = if (vertical) r.width() else r.height()
        val base = 2 * arrow
        val near = when (arrowGravity) {
            Gravity.LEFT, Gravity.TOP -> offset.toFloat()
            Gravity.RIGHT, Gravity.BOTTOM -> length - offset - base
            else -> (length - base) / 2
        }
        val a = start + near.coerceIn(0f, maxOf(0f, length - base))
        path.reset()
        path.addRoundRect(r, cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW)
        when (arrowSide) {
            Gravity.TOP -> { path.moveTo(a, r.top); path.lineTo(a + arrow, r.top - arrow); path.lineTo(a + base, r.top) }
            Gravity.BOTTOM -> { path.moveTo(a, r.bottom); path.lineTo(a + arrow, r.bottom + arrow); path.lineTo(a + base, r.bottom) }
            Gravity.LEFT -> { path.moveTo(r.left, a); path.lineTo(r.left - arrow, a + arrow); path.lineTo(r.left, a + base) }
            Gravity.RIGHT -> { path.moveTo(r.right, a); path.lineTo(r.right + arrow, a + arrow); path.lineTo(r.right, a + base) }
        }
        path.close()
        canvas.drawPath(path, paint)
    }

    /** Keeps the popup's content inside the bubble. */
    override fun getPadding(padding: Rect): Boolean {
        val r = bubble()
        padding.set(r.left.toInt() - bounds.left, r.top.toInt() - bounds.top,
            bounds.right - r.right.toInt(), bounds.bottom - r.bottom.toInt())
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
