/*
 * Shows each book's name and memo in a row and keeps no selection state of its own.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.db.table.Book
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BookTypeListAdapter(layoutId: Int) : BaseQuickAdapter<Book, BaseViewHolder>(layoutId) {

    override fun convert(helper: BaseViewHolder, item: Book) {
        helper.setText(R.id.tvType, item.name)
        helper.setText(R.id.tvMemo, item.memo)
    }
}
