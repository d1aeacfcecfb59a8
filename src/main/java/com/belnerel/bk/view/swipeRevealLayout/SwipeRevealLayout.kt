/*
 * Lets ViewDragHelper drag the last child sideways between paddingLeft and paddingLeft minus the
 * first child's width. On release it settles open or closed by fling speed or by how far the child
 * was dragged. setOpened either animates, with computeScroll driving the settle, or jumps at once.
 * onLayout puts both children back after every layout pass, so a relayout keeps the open state.
 * Every touch also reaches a GestureDetector, which reports taps and stops the parent list from
 * stealing sideways scrolls.
 */
package com.belnerel.bk.view.swipeRevealLayout

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper

/**
 * A list row that reveals buttons when swiped to the left. Its first child is the row of
 * buttons, kept at the right edge; its last child is the main view, which slides over it. Open
 * and closed rows are tracked across recycling by [SwipeRevealHelper].
 */
class SwipeRevealLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    fun interface OnSingleTapListener {
        fun onSingleTap()
    }

    private var opened = false
    private var tapListener: OnSingleTapListener? = null
    /** Told by a swipe that ends open (true) or closed (false). */
    internal var onStateChange: ((Boolean) -> Unit)? = null

    private val main: View get() = getChildAt(childCount - 1)
    private val secondary: View get() = getChildAt(0)

    private val dragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {
        // Only the main view is dragged, and only when a secondary view exists to reveal.
        override fun tryCaptureView(child: View, pointerId: Int) = childCount > 1 && child == main

        // With paddingLeft 0 and a 200px secondary view, left stays in -200..0.
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) =
            left.coerceIn(paddingLeft - secondary.width, paddingLeft)

        // Keeping the current top makes the drag horizontal only.
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) = child.top

        // A nonzero range lets ViewDragHelper start a capture once a horizontal move passes touch
        // slop.
        override fun getViewHorizontalDragRange(child: View) = secondary.width

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // A fling faster than minVelocity decides by direction. Otherwise the halfway mark
            // decides: with a 200px secondary view, main.left at -120 is below -100, so the row
            // opens.
            val open = when {
                xvel < -minVelocity -> true
                xvel > minVelocity -> false
                else -> main.left < paddingLeft - secondary.width / 2
            }
            setOpened(open, true)
            // Only a swipe reports here, because setOpened itself never calls onStateChange.
            onStateChange?.invoke(open)
        }
    })
    /**
     * 300dp per second in pixels. It is read only on release, so being declared after dragHelper
     * does no harm.
     */
    private val minVelocity = 300 * resources.displayMetrics.density

    private val gesture = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            tapListener?.onSingleTap()
            return false
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // A sideways swipe belongs to this row, not to the list around it.
            if (Math.abs(distanceX) > Math.abs(distanceY)) parent?.requestDisallowInterceptTouchEvent(true)
            return false
        }
    })

    fun setOnSingleTapListener(listener: OnSingleTapListener) {
        tapListener = listener
    }

    fun isClosed(): Boolean = !opened

    internal fun setOpened(open: Boolean, animate: Boolean) {
        opened = open
        // opened is recorded before this check, so onLayout applies it once both children exist.
        if (childCount < 2) return
        val left = if (open) paddingLeft - secondary.width else paddingLeft
        if (animate) {
            // smoothSlideViewTo returns true while settling remains, and the invalidation makes
            // computeScroll continue it.
            if (dragHelper.smoothSlideViewTo(main, left, main.top)) ViewCompat.postInvalidateOnAnimation(this)
        } else {
            // Stops any running settle so it can't move the view after the jump.
            dragHelper.abort()
            main.offsetLeftAndRight(left - main.left)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount < 2) return
        // Moves the secondary view by the difference, so its right edge sits at width minus
        // paddingRight.
        secondary.offsetLeftAndRight(width - paddingRight - secondary.width - secondary.left)
        // super.onLayout puts the main view back at its laid-out spot, so the open or closed
        // offset is applied again.
        main.offsetLeftAndRight((if (opened) paddingLeft - secondary.width else paddingLeft) - main.left)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector sees every event before the children do, whichever view then consumes it.
        gesture.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = dragHelper.shouldInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        // Returning true keeps the rest of the gesture coming here so the drag can continue.
        return true
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this)
    }
}
