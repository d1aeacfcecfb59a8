/*
 * Gives each grid item a right and bottom gap of spacing pixels and no top gap, leaving the left
 * edge unchanged.
 */
package com.belnerel.bk.page.loan

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
    private val spacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.bottom = spacing
        outRect.right = spacing
        outRect.top = 0
    }
}
