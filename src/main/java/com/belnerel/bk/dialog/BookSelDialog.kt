/*
 * Books load asynchronously after the view is created, so the selected id is stored first and
 * applied again when the list arrives. An id passed to setSelectedBookId before the view exists
 * takes precedence over the SEL_BOOK_ID argument.
 */
package com.belnerel.bk.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.page.BookListAdapter
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils

/**
 * Picks a book of the current book set. Arguments: SEL_BOOK_ID marks the selected book and
 * BOOK_TYPE_ID, when given, keeps only books of that type. Tapping a book reports it and closes.
 */
class BookSelDialog : DialogFragment() {

    interface BookSelectListener {
        fun onBookSelected(book: Book)
    }

    private var listener: BookSelectListener? = null
    private var selBookId: String? = null
    private val adapter = BookListAdapter(ArrayList())

    fun setBookSelectListener(listener: BookSelectListener) {
        this.listener = listener
    }

    /**
     * Matches the id against the books already in the adapter. Before loading, none match and the
     * adapter gets null, while selBookId keeps the id for the call made after loading.
     */
    fun setSelectedBookId(bookId: String?) {
        selBookId = bookId
        adapter.setSelectedBook(adapter.data.firstOrNull { it.bookId == bookId })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_charge_book, container, false)
        val list = view.findViewById<RecyclerView>(R.id.charge_book_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        // The listener hears of the book before the dialog dismisses; with no listener, a tap only
        // closes the dialog.
        adapter.setOnItemClickListener { _, _, position ->
            listener?.onBookSelected(adapter.data[position])
            dismiss()
        }
        if (selBookId == null) selBookId = arguments?.getString("SEL_BOOK_ID")
        loadBooks(arguments?.getString("BOOK_TYPE_ID"))
        return view
    }

    private fun loadBooks(bookTypeId: String?) {
        BkDb.getInstance().bookDao()
            .queryAllBookInBookSet(BkApp.currGroupId(), BkApp.currUser.userExtra.currBookSetId)
            .applySingleSchedulers()
            .subscribe({ books ->
                adapter.setNewData(books.filter { bookTypeId == null || it.bookTypeId == bookTypeId })
                setSelectedBookId(selBookId)
            }, {
                // On failure the error is only logged, and the list stays as it was.
                LogUtils.e("queryAllBookInBookSet failed->", it)
            })
    }
}
