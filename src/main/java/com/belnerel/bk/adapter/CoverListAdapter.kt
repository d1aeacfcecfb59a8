/*
 * Shows the built-in cover drawables named in the def_cover_name array and marks one as chosen.
 * The constructor loads the names, picks the index that matches coverName, and only then adds them
 * as data. setSelectedIndex moves the mark and redraws every row.
 */
package com.belnerel.bk.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.belnerel.bk.R
import com.belnerel.bk.utils.DrawableUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CoverListAdapter(context: Context, resId: Int, coverName: String) : BaseQuickAdapter<String, BaseViewHolder>(resId) {

    private val covers = context.resources.getStringArray(R.array.def_cover_name).asList()

    /**
     * Stays 0 when coverName matches no name, so the first cover is marked.
     */
    private var selectedIndex = 0

    init {
        for ((i, name) in covers.withIndex()) {
            if (TextUtils.equals(coverName, name)) {
                selectedIndex = i
                break
            }
        }
        addData(covers)
    }

    override fun convert(helper: BaseViewHolder, item: String) {
        helper.setImageDrawable(R.id.ivCover, DrawableUtils.getDrawableByName(item))
        helper.getView<View>(R.id.ivCoverSelect).visibility = if (selectedIndex == helper.adapterPosition) View.VISIBLE else View.GONE
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        notifyDataSetChanged()
    }

}
