/*
 * Shows the built-in book types, read from a bundled raw JSON resource, and lets the user pick one
 * to start creating a book. onCreate first builds the toolbar, list and adapter, then loads the
 * types and appends them to the adapter, then listens on the app event bus. Tapping a type opens
 * BookActivity's add screen with that type id, and any BookEvent closes this picker.
 */
package com.belnerel.bk.page.book

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.BookTypeListAdapter
import com.belnerel.bk.bean.db.BookData
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.utils.applyObservableSchedulers
import com.fasterxml.jackson.core.type.TypeReference
import decoration.SpacingItemDecoration
import app.event.BookEvent
import io.reactivex.Single

/**
 * 选择账本的类型
 *
 * 系统自带账本类型
 */
class BookTypeActivity : BaseActivity() {

    private lateinit var adapter: BookTypeListAdapter

    /**
     * Any BookEvent, whatever it carries, finishes this screen. The subscription is bound to the
     * activity's auto-dispose scope.
     */
    @SuppressLint("CheckResult")
    private fun observeEventBus() {
        BkApp.eventBus.observeEvents()
            .`as`(autoDisposeScope())
            .subscribe {
                if (it is BookEvent) {
                    finish()
                }
            }
    }

    @SuppressLint("CheckResult")
    private fun loadBookTypes() {
        // Reading and parsing happen inside the Single, so a failure in either reaches the error
        // callback below as a toast and a log entry.
        Single.create<List<Book>> {
            val inS = resources.openRawResource(R.raw.book_type)
            val books = BkApp.bkJackson.readValue<List<BookData>>(inS,
                object : TypeReference<List<BookData>>() {})
            val list = mutableListOf<Book>()
            for (book in books) {
                // Only the type id, name and memo are copied from each parsed entry. Other Book
                // fields keep their defaults.
                val bt = Book(
                    bookTypeId = book.book_type_id,
                    name = book.name,
                    memo = book.memo
                )
                list.add(bt)
            }
            it.onSuccess(list)
        }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // Uses the lateinit adapter, so initRecyclerView must run before this load starts,
                // as onCreate orders it.
                adapter.addData(it)
            }, {
                showActivityToast("读取失败")
                LogUtils.e("read book data failed->", it)
            })
    }

    private fun initRecyclerView() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("选择账本类型")

        findViewById<RecyclerView>(R.id.book_type_list).layoutManager = LinearLayoutManager(this)
        val itemDecoration = SpacingItemDecoration()
        itemDecoration.setMargin(SizeUtils.dp2px(16.0f), 0, 0, 0)
        itemDecoration.setDefaults()
        findViewById<RecyclerView>(R.id.book_type_list).addItemDecoration(itemDecoration)

        adapter =
            BookTypeListAdapter(R.layout.item_book_type_list)
        findViewById<RecyclerView>(R.id.book_type_list).adapter = adapter

        adapter.setOnItemClickListener { adapter, view, position ->
            val book = adapter.getItem(position) as Book? ?: return@setOnItemClickListener
            // The type id travels under a literal key, beside the extras the add intent already
            // carries.
            startActivity(BookActivity.createAddIntent().putExtra("PARAM_BOOK_TYPE_ID", book.bookTypeId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_type)

        initRecyclerView()

        loadBookTypes()

        observeEventBus()
    }

    companion object Companion {
    }
}
