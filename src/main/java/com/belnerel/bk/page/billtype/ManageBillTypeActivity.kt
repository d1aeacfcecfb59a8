/*
 * Lists a book's bill types from the local database in a drag-and-swipe list and reloads it
 * whenever any BillTypeEvent is posted, such as the one AddBillTypeActivity sends after a save.
 * "添加" asks for expense or income and opens AddBillTypeActivity with a template BillType. Dropping
 * a dragged row renumbers every row by its position and sends the whole list to the server,
 * storing the server's returned list locally on success.
 */
package com.belnerel.bk.page.billtype

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.BillTypeEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.BillTypeManageAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.BillTypeLoadErrorHandler
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener

/**
 * 收支分类: the bill types of one book. A row is edited by tapping it, deleted by swiping it and
 * moved by dragging it; "添加" adds an expense or an income type.
 */
class ManageBillTypeActivity : BaseActivity() {

    /**
     * A missing extra becomes an empty book id.
     */
    private lateinit var bookId: String
    private val adapter = BillTypeManageAdapter(R.layout.item_bill_type_manage)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_bill_type)
        bookId = intent.getStringExtra(PARAM_BOOK_ID) ?: ""
        setupToolbar(findViewById(R.id.toolbar))
        ToolbarHelper.setTitleText("收支分类")
        ToolbarHelper.showRightText("添加")
        ToolbarHelper.setRightActionListener { showAddDialog() }

        val list = findViewById<RecyclerView>(R.id.bill_type_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // One ItemTouchHelper, with the library's callback, drives both dragging and swiping for
        // this adapter.
        val touchHelper = ItemTouchHelper(ItemDragAndSwipeCallback(adapter))
        touchHelper.attachToRecyclerView(list)
        // Dragging is enabled through the same helper that was attached to the list.
        adapter.enableDragItem(touchHelper)
        adapter.setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {}

            override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {}

            // The order is saved once per drop, not on each move.
            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                saveOrder()
            }
        })

        // Any BillTypeEvent reloads the full list, whichever type it carries.
        BkApp.eventBus.observeEvents()
            .filter { it is BillTypeEvent }
            .`as`(autoDisposeScope())
            .subscribe { loadBillTypes() }
        // The first load runs after the event subscription is set up.
        loadBillTypes()
    }

    private fun loadBillTypes() {
        BkDb.getInstance().billTypeDao().getBookBtList(BkApp.currGroupId(), bookId)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // The loaded list replaces the adapter's rows.
                adapter.setNewData(it)
                // Swipe states are restored after each new data set.
                adapter.restoreSwipeStates()
            }, BillTypeLoadErrorHandler)
    }

    private fun showAddDialog() {
        // Type 1 is expense and 0 income, as a trade's tradeType.
        AlertDialog.Builder(this).setItems(arrayOf("支出分类", "收入分类")) { _, which ->
            val billType = BillType(
                type = if (which == 0) 1 else 0, bookId = bookId,
                groupId = BkApp.currGroupId(), userId = BkApp.currUserId()
            )
            // The template has no billId, so AddBillTypeActivity opens in add mode.
            startActivity(AddBillTypeActivity.createIntent(billType))
        }.show()
    }

    /**
     * Numbers the rows in their new order and stores it on the server, then here.
     */
    private fun saveOrder() {
        // Order numbers start at 0 from the top and are written into the adapter's own objects, so
        // the list shows the new order before the server answers.
        adapter.data.forEachIndexed { index, billType -> billType.orderNum = index }
        // The whole list is sent, not just the moved row.
        BkApp.apiService.saveBillTypeOrder(adapter.data)
            .map {
                // Only an ok result with data updates the local rows, using the server's returned
                // list.
                if (it.isResultOk) it.data?.let { list -> BkDb.getInstance().billTypeDao().update(list) }
                it
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // A refusal shows the server's message; the list keeps its dragged order.
                if (!it.isResultOk) showActivityToast(it.desc)
            }, {
                showActivityToast("排序失败")
                LogUtils.e("saveBillTypeOrder failed->", it)
            })
    }

    companion object {
        private const val PARAM_BOOK_ID = "PARAM_BOOK_ID"

        fun newIntent(bookId: String): Intent {
            return Intent(BkApp.appContext, ManageBillTypeActivity::class.java).putExtra(PARAM_BOOK_ID, bookId)
        }
    }
}
