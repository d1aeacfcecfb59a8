package com.belnerel.bk.view.pieview

import android.graphics.Color
import android.text.TextUtils
import com.belnerel.bk.bean.db.PieViewListData

object PieLayoutHelper {

    /**
     * One slice per item, in the given order or by absolute money, largest first. Each slice's
     * share is of the items' total absolute money; its colour is the item's colour string, else
     * its colorInt, else -1.
     */
    fun createSlices(items: List<PieViewListData>, shouldSort: Boolean): List<PieSlice> {
        val list = if (shouldSort) items.sortedByDescending { Math.abs(it.money) } else items
        val total = list.sumOf { Math.abs(it.money) }
        return list.map {
            val color = if (!TextUtils.isEmpty(it.color)) Color.parseColor(it.color) else if (it.colorInt != 0) it.colorInt else -1
            PieSlice(it.name, (Math.abs(it.money) / total).toFloat(), color)
        }
    }
}
