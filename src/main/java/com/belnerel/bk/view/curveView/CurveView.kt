/*
 * Draws one or more series as polylines over shared x slots, scaled between a floor and a ceiling
 * that both include zero. The three setters only store data and invalidate; setLineDatas also
 * drops the selection, since the old index may not fit the new data. onDraw derives the vertical
 * range, grid, labels and lines on every pass. onTouchEvent turns a finger's x into the selected
 * slot, which onDraw marks with a guide line, a dot and each line's extra text stacked above the
 * plot.
 */
package com.belnerel.bk.view.curveView

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/**
 * A line chart: one polyline per line over the labels of the x axis, on four grid lines from 0
 * (or the lowest value) to the highest value. A touch picks the nearest slot and shows the lines'
 * extra texts (the amounts) there.
 */
class CurveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var lineTypes: List<Int> = emptyList()
    private var lineDatas: List<List<Float>> = emptyList()
    private var lineExtras: List<List<String>> = emptyList()
    private var xAxis: List<String> = emptyList()
    /**
     * -1 means no slot is selected; an index outside a line's data draws no marker for that line.
     */
    private var selected = -1

    private val dp = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * dp
    }
    private val gridPaint = Paint().apply { color = 0xFFE5E5E5.toInt() }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
    }
    private val path = Path()

    /** 0 all, 1 income, 2 expense: the color of each line. */
    fun setLineTypes(lineTypes: List<Int>) {
        this.lineTypes = lineTypes
        invalidate()
    }

    fun setLineDatas(lineDatas: List<List<Float>>, lineExtras: List<List<String>>) {
        this.lineDatas = lineDatas
        this.lineExtras = lineExtras
        selected = -1
        invalidate()
    }

    fun setXAxis(xAxis: List<String>) {
        this.xAxis = xAxis
        invalidate()
    }

    /**
     * A missing or unknown type takes the default color, so lines beyond lineTypes still draw.
     */
    private fun colorOf(line: Int) = when (lineTypes.getOrNull(line)) {
        1 -> 0xFF34C77B.toInt()
        2 -> 0xFFFF6B6B.toInt()
        else -> 0xFF4A90E2.toInt()
    }

    private fun left() = paddingLeft + 16 * dp

    /**
     * Slots are spread evenly between the 16dp insets, the first at left() and the last at the
     * right inset; with one label or none the step is 0 and every point sits at left().
     */
    private fun step(): Float {
        val width = width - paddingRight - 16 * dp - left()
        return if (xAxis.size > 1) width / (xAxis.size - 1) else 0f
    }

    override fun onDraw(canvas: Canvas) {
        // Two text heights are kept free above the plot for the selected values and below it for
        // the x labels.
        val top = paddingTop + textPaint.textSize * 2
        val bottom = height - paddingBottom - textPaint.textSize * 2
        val values = lineDatas.flatten()
        // Zero always lies inside the range, so positive values rise from a zero baseline: values
        // 20..80 give min 0 and max 80.
        val max = maxOf(values.maxOrNull() ?: 0f, 0f)
        val min = minOf(values.minOrNull() ?: 0f, 0f)
        // Empty or all-zero data would give a zero range, so 1 is used as the divisor instead.
        val range = if (max > min) max - min else 1f
        // Four horizontal lines, at 0, 1/3, 2/3 and the full plot height.
        for (i in 0..3) {
            val y = bottom - (bottom - top) * i / 3
            canvas.drawLine(left(), y, width - paddingRight - 16 * dp, y, gridPaint)
        }
        // Only as many x labels as fit, evenly picked, the last one always.
        val every = maxOf(1, Math.ceil((xAxis.size * textPaint.measureText("00月") / maxOf(1f, width - 2 * left())).toDouble()).toInt())
        for ((i, label) in xAxis.withIndex()) {
            if (i % every == 0 || i == xAxis.size - 1) {
                canvas.drawText(label, left() + i * step(), height - paddingBottom - textPaint.textSize / 2, textPaint)
            }
        }
        for ((line, data) in lineDatas.withIndex()) {
            linePaint.color = colorOf(line)
            path.reset()
            for ((i, v) in data.withIndex()) {
                val x = left() + i * step()
                // A value maps linearly from min at the bottom to max at the top.
                val y = bottom - (v - min) / range * (bottom - top)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, linePaint)
            if (selected in data.indices) {
                val x = left() + selected * step()
                val y = bottom - (data[selected] - min) / range * (bottom - top)
                canvas.drawLine(x, top, x, bottom, gridPaint)
                canvas.drawCircle(x, y, 3 * dp, linePaint)
                canvas.drawText(lineExtras.getOrNull(line)?.getOrNull(selected) ?: "", x,
                    top - textPaint.textSize * (lineDatas.size - line - 0.5f), textPaint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (xAxis.isEmpty()) return false
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            // Keeps a scrolling parent from taking the gesture while the finger slides along the
            // chart.
            parent?.requestDisallowInterceptTouchEvent(true)
            // Rounds to the nearest slot and clamps, so touches in the insets pick the first or
            // last slot: with a 50px step, x at 40px past left() gives 0.8, which rounds to slot
            // 1.
            val index = if (step() > 0) Math.round((event.x - left()) / step()) else 0
            selected = index.coerceIn(0, xAxis.size - 1)
            invalidate()
        }
        // Every event is consumed once there is data, so the view keeps receiving the gesture
        // after the down; up and cancel leave the selection shown.
        return true
    }
}
