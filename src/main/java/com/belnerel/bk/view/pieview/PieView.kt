/*
 * Draws a ring chart of money shares with animated arcs and labels on leader lines. setData drops
 * zero-money items, builds slices through PieLayoutHelper and, once the view has a width, calls
 * layoutSlices. layoutSlices places each label's start, bend and end points, then runs
 * adjustLabels on the left half and then the right half to separate crowded labels; onSizeChanged
 * repeats this layout. draw reads animProgress: from 0 to 360 the arcs sweep out, and from 360 to
 * 720 the labels appear. With no slices or no size, a plain gray ring is drawn instead.
 */
package com.belnerel.bk.view.pieview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.ColorUtils
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.PieViewListData

import java.text.DecimalFormat

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class PieView : View {
    private var emptyColor: Int = 0
    private var textSize: Int = 0
    private var radiusRatio: Float = 0.0f
    private var strokeRatio: Float = 0.0f
    private var labelRatio: Float = 0.0f
    private var labelGap: Float = 0.0f
    private var animProgress: Float = 0.0f
    private var animator: ValueAnimator? = null
    /**
     * Kept in clockwise drawing order from startAngle; layoutSlices relies on that order to find
     * the run of left-side slices.
     */
    private val slices = mutableListOf<PieSlice>()
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Given out by slice index, wrapping after seven colors, to slices whose color is -1.
     */
    private var palette: IntArray = intArrayOf(0xffff4d4f.toInt(), 0xffff7a45.toInt(), 0xfffaad14.toInt(), 0xff81c784.toInt(), 0xff85a5ff.toInt(), 0xffb37feb.toInt(), 0xfff759ab.toInt())
    /**
     * In Canvas terms 0 degrees is 3 o'clock and angles grow clockwise.
     */
    private val startAngle: Float = 15f
    private val arcRect: RectF = RectF()
    private val percentFormat: DecimalFormat = DecimalFormat("0.1%")

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }

    /**
     * 重置文本标签的位置，防止重叠
     */
    private fun adjustLabels(slices: MutableList<PieSlice>, start: Int, end: Int, radius: Float, labelHeight: Float, isLeft: Boolean) {
        var i: Int
        val ctx = width / 2f
        val cty = height / 2f
        // Expects slices[end] to be the highest label on screen and lower indices to sit lower.
        // Walking down from end-1, any label closer than labelHeight to the one above is pushed
        // down to exactly labelHeight below it, and larger spaces add to totalGap. For example,
        // with labelHeight 30 and a neighbor at 100, a label at 110 moves to 130.
        var maxEndY = slices[end].endY
        var totalGap = 0f
        var nextY = maxEndY
        i = end - 1
        while (i >= start) {
            val slice = slices[i]
            if (slice.endY - labelHeight < nextY) {
                slice.endY = nextY + labelHeight
                slice.midY = slice.endY
            } else {
                totalGap += slice.endY - labelHeight - nextY
            }
            nextY = slice.endY
            --i

        }

        var offset = 0f
        // Applies when the lowest label lands below height - labelHeight/2. For example, with the
        // top label at 300, the lowest at 900, no gaps and cty 500, the offset is 100.
        if (nextY > height - labelHeight / 2) {
            // 处理label的底部越界
            offset = (maxEndY + nextY + totalGap) / 2 - cty
        }

        // Raises the lowest label by offset, then lifts each label above it only as far as needed
        // to stay labelHeight higher than the one below.
        if (offset > 0 && start <= end) {
            var y = nextY
            for (i in start..end) {
                var slice = slices[i]
                if (i == start) {
                    slice.endY -= offset
                } else if (y - labelHeight < slice.endY) {
                    slice.endY = y - labelHeight
                }

                slice.midY = slice.endY
                y = slice.endY
            }
        }

        // Sets x for every slice in the list, not only start..end, placing the bend on the circle
        // of this radius at the label's height. A height outside the circle gives NaN, replaced by
        // 0, which puts the bend on the vertical center line. The bend is never nearer the center
        // horizontally than startX. Because the left call also rewrites right-side slices, the
        // right-side call in layoutSlices must run after it.
        slices.forEach {
            var px = sqrt(radius * radius - (it.midY - cty) * (it.midY - cty)).toFloat()
            if (px.isNaN()) {
                px = 0f
            }
            if (isLeft) {
                it.midX = ctx - px
                if (it.midX > it.startX) {
                    it.midX = it.startX
                }
                it.endX = it.midX - labelGap

            } else {
                it.midX = ctx + px
                if (it.midX < it.startX) {
                    it.midX = it.startX
                }
                it.endX = it.midX + labelGap

            }
        }
    }

    /**
     * progress runs from 0 to 1 over the label phase, in thirds. First the leader grows from its
     * start toward the bend, then the segment from bend to end grows, then the text fades in. For
     * example, progress 0.2 draws 60% of the first segment.
     */
    private fun drawLabel(canvas: Canvas, paint: Paint, slice: PieSlice, progress: Float) {
        paint.style = Paint.Style.STROKE
        paint.color = slice.color
        paint.strokeWidth = 1.5f
        if (progress <= 0.33f) {
            // 0~33%的动画时间为部分1：引出点到引出线的动画
            var gress = progress * 3
            canvas.drawLine(
                    slice.startX,
                    slice.startY,
                    slice.startX + (slice.midX - slice.startX) * gress,
                    slice.startY + (slice.midY - slice.startY) * gress,
                    paint
            )

        } else if (progress < 0.66f) {
            // 33~66的动画时间为部分2：继续绘制标签引导线，同时绘画label的下划线
            canvas.drawLine(slice.startX, slice.startY, slice.midX, slice.midY, paint)
            val gress = (progress - 0.33f) * 3
            canvas.drawLine(
                    slice.midX, slice.midY, slice.midX + ((slice.endX - slice.midX) * gress), slice.midY + ((slice.endY - slice.midY) * gress), paint)
        } else {
            // 66~99的动画时间为部分3：继续绘制label的文本，同时渐变透明度
            canvas.drawLine(slice.startX, slice.startY, slice.midX, slice.midY, paint)
            canvas.drawLine(slice.midX, slice.midY, slice.endX, slice.endY, paint)
            paint.style = Paint.Style.FILL
            paint.color = ColorUtils.getColor(R.color.textColorPrimary)
            // At progress 0.8 the alpha is 0.42*255, about 107; min holds it at 255 once the fade
            // completes.
            paint.alpha = (255 * min((progress - 0.66f) * 3, 1f)).toInt()
            // Text is drawn starting at endX on the right half and ending at endX on the left, so
            // it always extends away from the ring.
            paint.textAlign = if (slice.endX > width / 2f) Paint.Align.LEFT else Paint.Align.RIGHT
            canvas.drawText(slice.label + " " + percentFormat.format(slice.percent), slice.endX, slice.endY, paint)
        }
    }

    /**
     * 直接完成动画
     */
    private fun finishAnimation() {
        animator?.end()
        // 720 is the animator's final value, so arcs are full and labels fully drawn.
        animProgress = 720f
    }

    private fun layoutSlices() {
        val ctx = width / 2f
        val cty = height / 2f
        val count = slices.size
        val minor = min(width, height).toFloat()
        // Matches the outer edge of the ring drawn in draw, so leader lines start on the rim.
        val outerRadius = minor * radiusRatio
        val labelRadius = minor * labelRatio
        var angle = startAngle
        var bottomStart = -1
        var bottomEnd = count - 1
        for (i in 0 until count) {
            val slice = slices[i]
            // percent is a fraction of the circle: a 0.25 slice starting at 15 degrees has
            // midAngle 60 and ends at 105.
            val midAngle = angle + slices[i].percent * 180f
            angle += slices[i].percent * 360f
            // Middle angles from 90 (bottom) through 270 (top) lie on the left half. Offsetting by
            // 90 makes sin the horizontal and cos the vertical distance; midAngle 180 gives the
            // point (ctx - r, cty).
            if (!(midAngle < 90f || midAngle > 270f)) {
                if (bottomStart == -1) {
                    bottomStart = i
                }
                // 在左侧，角度从90度到270度
                var hudu = Math.toRadians((midAngle - 90f).toDouble())
                val sinA = sin(hudu)
                val cosA = cos(hudu)
                // 计算引出点坐标
                slice.startX = (ctx - outerRadius * sinA).toFloat()
                slice.startY = (cty + outerRadius * cosA).toFloat()
                // 计算拐弯坐标，midX不一定为拐弯坐标，需要动态预测
                slice.midX = (ctx - labelRadius * sinA).toFloat()
                slice.midY = (cty + labelRadius * cosA).toFloat()
                slice.endX = slice.midX - labelGap
                slice.endY = slice.midY

            } else {
                // 在右侧，角度换算到-90度到90度
                bottomEnd = if (bottomEnd == count - 1 && midAngle > 270) i - 1 else bottomEnd
                // Shifting angles past 270 by -360 keeps the right half within -90..90, so cos and
                // sin give x and y directly.
                val hudu = Math.toRadians((if (midAngle < 90f) midAngle else midAngle - 360f).toDouble())
                val sinA = sin(hudu)
                val cosA = cos(hudu)
                // 计算引出点坐标
                slice.startX = (ctx + outerRadius * cosA).toFloat()
                slice.startY = (cty + outerRadius * sinA).toFloat()
                // 计算拐弯坐标，midX不一定为拐弯坐标，需要动态预测
                slice.midX = (ctx + labelRadius * cosA).toFloat()
                slice.midY = (cty + labelRadius * sinA).toFloat()
                slice.endX = slice.midX + labelGap
                slice.endY = slice.midY
            }
        }

        paint.textSize = textSize.toFloat()
        val fontMetric = paint.fontMetrics
        val labelHeight = fontMetric.bottom - fontMetric.top
        // The left run goes from bottomStart, the lowest slice near 90 degrees, to bottomEnd, the
        // highest near 270. This is the low-to-high index order adjustLabels expects.
        adjustLabels(slices, bottomStart, bottomEnd, labelRadius, labelHeight, true)
        // The right side takes the slices after bottomEnd (upper right, top downward), then those
        // before bottomStart (lower right, downward). Reversing the list puts the lowest label
        // first and the highest last, matching the left run.
        val reversed = ArrayList<PieSlice>()
        val sliceCount = if (bottomEnd >= count - 1) bottomStart else slices.size - bottomEnd - bottomStart + 1
        reversed.ensureCapacity(Math.max(1, sliceCount))
        if (bottomEnd < count - 1) {
            reversed.addAll(slices.subList(bottomEnd + 1, count))
        }
        if (bottomStart > 0) {
            reversed.addAll(slices.subList(0, bottomStart))
        }
        if (reversed.size > 0) {
            reversed.reverse()
            adjustLabels(reversed, 0, reversed.size - 1, labelRadius, labelHeight, false)
        }
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        // Attributes are read by index; when attrs is null or an attribute is unset, the defaults
        // given here apply.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.PieView)
        this.textSize = ta.getDimensionPixelSize(6, 20)
        ta.getColor(5, Color.BLACK)
        this.radiusRatio = ta.getFloat(1, 0.27868852f)
        this.strokeRatio = ta.getFloat(3, 0.13278688f)
        this.labelRatio = ta.getFloat(0, 0.28688523f)
        this.animProgress = ta.getFloat(2, 100F)
        this.labelGap = ta.getDimensionPixelSize(4, 10).toFloat()
        ta.recycle()
        this.emptyColor = ContextCompat.getColor(context, R.color.gray)
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = this.textSize.toFloat()
    }

    /**
     * 开启动画
     */
    private fun startAnimation() {
        // At 0, draw returns before drawing anything until the animator's first update.
        animProgress = 0F
        if (animator == null) {
            // Created once and reused: it runs linearly from 0 to 720 over 700 ms, so the arcs
            // take the first 350 ms and the labels the rest. An existing animator is ended before
            // it restarts.
            animator = ValueAnimator.ofFloat(0f, 360f, 360f * 2).setDuration(700)
            animator?.interpolator = LinearInterpolator()
            animator?.addUpdateListener {
                animProgress = it.animatedValue as Float
                postInvalidate()
            }
        } else {
            animator?.end()
        }

        animator?.start()
        postInvalidate()
    }

    public override fun draw(canvas: Canvas) {
        super.draw(canvas)

        val minorLength = minOf(width, height).toFloat()
        val strokeWidth = minorLength * strokeRatio
        // The stroke is centered on this radius, so the ring's outer edge sits at
        // minor*radiusRatio.
        var radius = minorLength * radiusRatio - strokeWidth / 2

        val tempWidth = width/2
        val tempHeight = height/2
        val ctx = tempWidth
        val cty = tempHeight
        if (width > 0 && height > 0 && slices.size > 0) {
            if (animProgress <= 0) {
                return
            }

            arcRect.set(ctx - radius, cty - radius, ctx + radius, cty + radius)
            var angle = startAngle
            // While progress is below 360, each slice sweeps percent*progress degrees, so all
            // slices grow together. For example, at 180 a 0.25 slice spans 45 degrees.
            var max = min(360f, animProgress)
            for (i in 0 until slices.size) {
                val slice = slices[i]
                paint.style = Paint.Style.STROKE
                var color = slice.color
                // The palette color is stored back on the slice, so later frames and drawLabel use
                // the same color.
                if (color == -1) {
                    color = this.palette[i % this.palette.size]
                    slice.color = color
                }

                paint.color = color
                paint.strokeWidth = strokeWidth
                val degree = slice.percent * max
                if (degree > 0f) {
                    // Each arc is drawn one degree longer than its share, overlapping the next
                    // slice's start.
                    canvas.drawArc(arcRect, angle, degree + 1, false, paint)
                }

                if (max >= 360f && slice.label != null) {
                    // Maps progress from 360..720 to 0..1 for the label phase.
                    drawLabel(canvas, paint, slice, (animProgress - 360f) / 360f)
                }

                angle += degree
            }
        } else {
            paint.style = Paint.Style.STROKE
            paint.color = emptyColor
            paint.strokeWidth = strokeWidth
            canvas.drawCircle(ctx.toFloat(), cty.toFloat(), radius, paint)
        }
    }

    fun setData(items: List<PieViewListData>?, async: Boolean = false, shouldSort: Boolean = false) {
        if (items == null || items.isEmpty()) {
            this.slices.clear()
            postInvalidate()
        } else {
            val _slices = mutableListOf<PieViewListData>()
            for (i in items) {
                // Entries whose money is exactly 0.0 are left out before slices are built.
                if (i.money != 0.0) {
                    _slices.add(i)
                }
            }

            this.slices.clear()
            this.slices.addAll(PieLayoutHelper.createSlices(_slices, shouldSort))
            // Before the first layout the width is 0, and onSizeChanged does the layout later.
            if (width > 0 && slices.size > 0) {
                layoutSlices()
            }

            // With async the animation starts from the message queue; otherwise the chart jumps
            // straight to its final state.
            if (async) {
                post { this.startAnimation() }
            } else {
                this.finishAnimation()
                invalidate()
            }

        }
    }

    override fun onDetachedFromWindow() {
        this.animator?.end()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Slice coordinates depend on width and height, so they are recomputed after every size
        // change.
        if (slices.size > 0) {
            layoutSlices()
        }
    }

    /**
     * Sets progress directly: values up to 360 sweep the arcs, higher values add labels, and 0 or
     * less draws nothing.
     */
    fun setAnimProgress(progress: Float) {
        animProgress = progress
        invalidate()
    }
}
