/*
 * Shows a drag-sortable list of books with one highlighted row, and keeps that highlight and the
 * stored order in step with the list. The list-changing methods edit data in place and send the
 * matching notification, while selectBook and clearSelection set the highlight. While a drag
 * moves, orderChanged is set. On release, the highlighted book's new index is found by bookId, and
 * saveOrder then renumbers orderNum, uploads the list and, on an OK result, saves the server's
 * list locally.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemDragListener
import app.event.BookOpenedEvent

class BookAdapter(layoutId: Int) : BaseItemDraggableAdapter<Book, BaseViewHolder>(layoutId, null) {

    /**
     * Adapter index of the highlighted row, or -1 for none; convert compares it with each holder's
     * position to show the vAlphaBg overlay.
     */
    private var selectedPosition = -1
    /**
     * Highlighted book, used after a drag to find the new selectedPosition by bookId, because the
     * index moves with the drag.
     */
    private var selectedBook: Book? = null
    /**
     * Set by an in-range drag move and cleared by saveOrder, so a release with no counted move
     * uploads nothing.
     */
    private var orderChanged: Boolean = false

    init {
        setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragStart(holder: RecyclerView.ViewHolder, pos: Int) {
                holder.itemView.scaleX = 1.05f
                holder.itemView.scaleY = 1.05f
            }

            override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {
                // 拖动目标位置超出数据范围时，抛弃该排序
                if (to > mData.size) {
                    return
                }
                orderChanged = true
            }

            override fun onItemDragEnd(holder: RecyclerView.ViewHolder, pos: Int) {
                holder.itemView.scaleX = 1.0f
                holder.itemView.scaleY = 1.0f
                // data is already in the post-drag order, so scanning it by bookId gives the
                // highlighted book's new index; dragging it from 0 to 2 sets selectedPosition to
                // 2.
                val list: List<Book> = data
                selectedBook?.let { book ->
                    for ((index, item) in list.withIndex()) {
                        if (item.bookId == book.bookId) {
                            selectedPosition = index
                            break
                        }
                    }
                }
                saveOrder()
            }
        })
    }

    override fun createBaseViewHolder(parent: ViewGroup, layoutId: Int): BaseViewHolder {
        return super.createBaseViewHolder(getItemView(layoutId, parent))
    }

    override fun convert(helper: BaseViewHolder, book: Book) {
        val pos = helper.adapterPosition
        helper.setText(R.id.tvBookName, book.name)
        helper.setText(R.id.tvBookMemo, book.memo)
        helper.getView<View>(R.id.vAlphaBg).visibility = if (selectedPosition == pos) View.VISIBLE else View.GONE
        helper.setImageDrawable(R.id.ivBookCover, DrawableUtils.getDrawableByName(book.cover))
        helper.getView<View>(R.id.tvBookMemo).visibility = if (TextUtils.isEmpty(book.memo)) View.GONE else View.VISIBLE
    }

    /**
     * Replaces the list when more is false and appends a page when it is true. count is read
     * before adding, so appending 5 books to 10 notifies inserts at positions 10 to 14. When
     * currType is 1, the book matching currBookId is highlighted.
     */
    fun refreshData(bookList: List<Book>, more: Boolean) {
        val count = data.size
        if (!more) {
            data.clear()
        }
        data.addAll(bookList)
        if (BkApp.currUser.userExtra.currType == 1) {
            val currBookId = BkApp.currUser.userExtra.currBookId
            data.indices
                    .firstOrNull { data[it].bookId == currBookId }
                    ?.let {
                        selectedPosition = it
                        selectedBook = data[it]
                    }
            // Posts for whatever selectedBook holds, which keeps the value from an earlier call if
            // no book matches now.
            selectedBook?.let { BkApp.eventBus.post(BookOpenedEvent(it)) }
        }
        if (more) {
            notifyItemRangeInserted(count, bookList.size)
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * Puts the new copy at the index matched by bookId, so the row keeps its place; an unknown id
     * changes nothing.
     */
    fun updateBook(book: Book) {
        var index = -1
        data.indices
                .firstOrNull { data[it].bookId == book.bookId }
                ?.let { index = it }
        if (index < 0) {
            return
        }
        data.removeAt(index)
        data.add(index, book)
        notifyItemChanged(index)
    }

    /**
     * Matches by bookId. Removing a row above the highlight shifts it up by one, so removing index
     * 1 with selectedPosition 3 makes it 2.
     */
    fun removeBook(book: Book) {
        var pos = -1
        data.indices
                .firstOrNull { data[it].bookId == book.bookId }
                ?.let { pos = it }
        if (pos < 0) {
            return
        }
        data.removeAt(pos)
        if (pos < selectedPosition) {
            selectedPosition--
        }
        notifyItemRemoved(pos)
    }

    fun addBook(book: Book) {
        data.add(book)
        notifyItemInserted(data.size - 1)
    }

    /**
     * indexOf uses Book equality, so a book not found in data gives selectedPosition -1 while
     * selectedBook is still set.
     */
    fun selectBook(book: Book) {
        selectedBook = book
        selectedPosition = data.indexOf(book)
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedPosition = -1
        selectedBook = null
        notifyDataSetChanged()
    }

    /**
     * Does nothing unless a drag move was counted. It numbers orderNum from 0 in list order (three
     * books get 0, 1, 2), uploads the whole list, and runs handleSaveOrderResult in the map step
     * with the schedulers set by applySingleSchedulers.
     */
    @SuppressLint("CheckResult")
    fun saveOrder() {
        if (!orderChanged) {
            return
        }
        // Cleared before the upload, so a failed save is not repeated on the next release unless
        // another move happens.
        orderChanged = false
        var i = 0
        for (book: Book in data) {
            book.orderNum = i++
        }
        // 上传新顺序，成功后写入本地数据库
        BkApp.apiService.updateBookOrder(mData)
                .map { handleSaveOrderResult(it) }
                .applySingleSchedulers()
                .subscribe({ onSaveOrderSuccess(it) }, { onSaveOrderError(it) })
    }

    private fun onSaveOrderSuccess(unit: Unit) {
        showToast("保存顺序成功")
        LogUtils.i("saveOrder ok")
    }

    /**
     * Also receives the IllegalStateException from handleSaveOrderResult, so a rejected result
     * shows two toasts: first its desc, then this failure message.
     */
    private fun onSaveOrderError(e: Throwable) {
        showToast("保存顺序失败")
        LogUtils.e("saveOrder failed!", e)
    }

    private fun handleSaveOrderResult(result: ApiResult<*>) {
        if (result.isResultOk) {
            // The local order is saved from the list the server returns, not from the adapter's
            // data. A failed result shows its description and is passed on as an error.
            BkDb.getInstance()
                    .bookDao()
                    .saveOrder((result.data as List<Book>).toMutableList())
        } else {
            showToast(result.desc)
            throw IllegalStateException(result.desc)
        }
    }
}
