/*
 * getItemOffsets reserves room after each item that gets a divider, and onDraw paints the line
 * inside that room. Both use hasDivider, so space and line always agree. Orientation, color and
 * spacing are only read as items are laid out and drawn, so a change shows on the next layout and
 * redraw.
 */
package decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Divider between the rows of a list: a line of [color], [spacing] thick, after each item (below
 * it in a vertical list, right of it in a horizontal one), inset by the margins. A transparent
 * color leaves a plain gap.
 */
class SpacingItemDecoration @JvmOverloads constructor(
    private var orientation: Int = RecyclerView.VERTICAL,
    private var color: Int = DEFAULT_COLOR
) : RecyclerView.ItemDecoration() {

    private val paint = Paint()
    private var spacing = 1
    private val margin = Rect()
    private var showLast = true

    companion object {
        const val DEFAULT_COLOR = 0xFFEEEEEE.toInt()
    }

    /** Back to a 1px line of the default color below each row; margins are kept. */
    fun setDefaults() {
        // Margins and hideLastDivider are left as they were.
        orientation = RecyclerView.VERTICAL
        color = DEFAULT_COLOR
        spacing = 1
    }

    fun setMargin(left: Int, top: Int, right: Int, bottom: Int) {
        margin.set(left, top, right, bottom)
    }

    fun setSpacing(spacing: Int) {
        this.spacing = spacing
    }

    fun hideLastDivider() {
        showLast = false
    }

    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        // An item with no adapter position, such as one being removed, gets no divider.
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return false
        // The last item is at itemCount - 1: with 5 items and the last divider hidden, position 4
        // gets none. With no adapter the bound is -1, so no item gets one.
        return showLast || position < (parent.adapter?.itemCount ?: 0) - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasDivider(view, parent)) {
            outRect.setEmpty()
        } else if (orientation == RecyclerView.VERTICAL) {
            // Room below the item: with top and bottom margins of 4 and spacing 1, this is 9px.
            outRect.set(0, 0, 0, margin.top + spacing + margin.bottom)
        } else {
            outRect.set(0, 0, margin.left + spacing + margin.right, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Color 0 is fully transparent, so only the reserved gap remains.
        if (color == 0) return
        paint.color = color
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent)) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            if (orientation == RecyclerView.VERTICAL) {
                // Adding translationY keeps the line with an item while it is animated; the line
                // starts margin.top below the child's bottom margin.
                val top = child.bottom + params.bottomMargin + child.translationY.toInt() + margin.top
                // Spans the list's width inside its padding and the left and right margins.
                c.drawRect((parent.paddingLeft + margin.left).toFloat(), top.toFloat(),
                    (parent.width - parent.paddingRight - margin.right).toFloat(), (top + spacing).toFloat(), paint)
            } else {
                // Same for horizontal lists: margin.left right of the child, following
                // translationX.
                val left = child.right + params.rightMargin + child.translationX.toInt() + margin.left
                c.drawRect(left.toFloat(), (parent.paddingTop + margin.top).toFloat(),
                    (left + spacing).toFloat(), (parent.height - parent.paddingBottom - margin.bottom).toFloat(), paint)
            }
        }
    }
}
