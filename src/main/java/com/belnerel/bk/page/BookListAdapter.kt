/*
 * Binds each Book to a list row with its name, and shows the marker only on the row whose bookId
 * matches the selected book.
 */
package com.belnerel.bk.page

import android.view.View

import com.belnerel.bk.R
import com.belnerel.bk.db.table.Book
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.ArrayList

class BookListAdapter(books: ArrayList<Book>?) : BaseQuickAdapter<Book, BaseViewHolder>(R.layout.listitem_book, books) {
    private var selectedBook: Book? = null

    override fun convert(helper: BaseViewHolder, item: Book) {
        helper.setText(R.id.book_name, item.name)
        helper.getView<View>(R.id.book_sel).visibility = if (item.bookId == selectedBook?.bookId) View.VISIBLE else View.INVISIBLE
    }

    fun setSelectedBook(book: Book?) {
        selectedBook = book
        // Every row is rebound, since both the previously and the newly selected rows need their
        // marker changed.
        notifyDataSetChanged()
    }
}
