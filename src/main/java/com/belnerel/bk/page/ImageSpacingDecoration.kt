/*
 * Gives every item the spacing below and to its right, sets the top offset to zero and leaves the
 * left offset as it is.
 */
package com.belnerel.bk.page

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ImageSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = spacing
        outRect.right = spacing
        outRect.top = 0
    }
}
