/*
 * Gives every RecyclerView item a gap of spacing pixels below and to its right, and no gap above.
 */
package com.belnerel.bk.page

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ItemSpacing(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = spacing
        outRect.right = spacing
        outRect.top = 0
    }
}
