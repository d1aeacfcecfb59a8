/*
 * Shows books as tabs, painting those whose bookId was passed to setSelectedBooks with the theme
 * background and the rest with the divider outline.
 */
package com.belnerel.bk.adapter

import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.db.table.Book
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ExportBookListAdapter(layoutId: Int) : BaseQuickAdapter<Book, BaseViewHolder>(layoutId, null) {

    private val selectedBookIds = ArrayList<String>()

    override fun convert(helper: BaseViewHolder, book: Book) {
        helper.setText(R.id.tvTabName, book.name)
        helper.getView<TextView>(R.id.tvTabName)
                .setBackgroundResource(if (selectedBookIds.contains(book.bookId)) R.drawable.shape_rect_theme_r18 else R.drawable.shape_rect_line_divide_r18)
    }

    /**
     * Replaces the previous selection instead of adding to it; an empty list unmarks every tab.
     */
    fun setSelectedBooks(bookList: List<Book>) {
        selectedBookIds.clear()
        bookList.forEach { selectedBookIds.add(it.bookId) }
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list, which the next setSelectedBooks call rewrites.
     */
    fun getSelectedBookIds() = selectedBookIds
}
