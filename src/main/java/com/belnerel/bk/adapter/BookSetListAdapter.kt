/*
 * Lists book sets by name and puts a check icon on the one whose bookSetId equals the current
 * user's currBookSetId.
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

class BookSetListAdapter(layoutId: Int) : BaseQuickAdapter<BookSet, BaseViewHolder>(layoutId) {

    override fun convert(helper: BaseViewHolder, item: BookSet) {
        // Read on each bind, so the mark moves only when rows are redrawn after currBookSetId
        // changes.
        val isSelected = TextUtils.equals(BkApp.currUser.userExtra.currBookSetId, item.bookSetId)
        helper.setText(R.id.tvBookSetName, item.name)
        helper.getView<ImageView>(R.id.ivSelected).visibility = if (isSelected) View.VISIBLE else View.GONE
    }
}
