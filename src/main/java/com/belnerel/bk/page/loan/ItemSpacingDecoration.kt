/*
 * Gives every RecyclerView item a fixed gap of mSpacing pixels on its right and bottom sides, and
 * sets no top gap.
 */
package com.belnerel.bk.page.loan

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Item间隔
 */
class ItemSpacingDecoration(private val mSpacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = mSpacing
        outRect.right = mSpacing
        outRect.top = 0
    }
}
