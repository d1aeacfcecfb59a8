/*
 * Adds a fixed gap below and to the right of every RecyclerView item and none above, as used in
 * the image grid.
 */
package com.belnerel.bk.page.commodity

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = spacing
        outRect.right = spacing
        outRect.top = 0
    }
}
