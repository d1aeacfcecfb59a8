/*
 * Lists book sets with a check mark on one set. The mark starts at the current user's
 * currBookSetId, and setSelectedBookSetId moves it and redraws all rows.
 */
package com.belnerel.bk.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.table.BookSet
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ExportBookSetListAdapter(layoutResId: Int) : BaseQuickAdapter<BookSet, BaseViewHolder>(layoutResId, null) {

    /**
     * Held only here, so setSelectedBookSetId changes the mark without changing the user's
     * currBookSetId.
     */
    private var selectedBookSetId: String

    init {
        selectedBookSetId = BkApp.currUser.userExtra.currBookSetId
    }

    override fun convert(helper: BaseViewHolder, bookSet: BookSet) {
        helper.setText(R.id.tvBookSetName, bookSet.name)
        helper.getView<ImageView>(R.id.ivSelected).visibility = if (TextUtils.equals(selectedBookSetId, bookSet.bookSetId)) View.VISIBLE else View.GONE
    }

    fun setSelectedBookSetId(bookSetId: String) {
        selectedBookSetId = bookSetId
        notifyDataSetChanged()
    }
}
