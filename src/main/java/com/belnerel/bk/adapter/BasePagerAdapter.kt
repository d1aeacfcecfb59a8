package com.belnerel.bk.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * A pager of two views. Subclasses build each page in instantiateItem and add it to the container.
 */
abstract class BasePagerAdapter : PagerAdapter() {

    override fun getCount(): Int = 2

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
