/*
 * Builds a BillType from the launch extras, fills a five-column icon grid from every drawable
 * whose name starts with ic_bt, and in edit mode swaps that object for the stored one once the
 * database query returns. save validates name and icon, then in one callable rejects a duplicate
 * name, either stamps the object for visitors or waits on the server for everyone else, and writes
 * the result to the local bill type table. Refusals are raised as IllegalStateException so their
 * message reaches the user's toast.
 */
package com.belnerel.bk.page.billtype

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.BillTypeEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.BillTypeAdapter
import com.belnerel.bk.bean.db.BillTypeData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils
import io.reactivex.Single

/**
 * Adds a bill type to a book or renames and re-icons one: a name and an icon from the app's bill
 * type icons. Signed-in users save through the server, visitors only here; a BillTypeEvent (0 add,
 * 1 modify) tells the lists.
 */
class AddBillTypeActivity : BaseActivity() {

    /**
     * Starts as a template from the extras with no billId; in edit mode it is replaced by the
     * stored row when the query returns.
     */
    private lateinit var billType: BillType
    private var isModify = false
    /**
     * Holds one BillTypeData per icon name.
     */
    private val iconAdapter = BillTypeAdapter(R.layout.item_bill_type_icon)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_bill_type)
        val billId = intent.getStringExtra(PARAM_BILL_ID) ?: ""
        // Only a non-empty billId puts the screen in edit mode.
        isModify = billId.isNotEmpty()
        billType = BillType(
            type = intent.getIntExtra(PARAM_TYPE, 0), bookId = intent.getStringExtra(PARAM_BOOK_ID) ?: "",
            groupId = BkApp.currGroupId(), userId = BkApp.currUserId()
        )
        setupToolbar(findViewById(R.id.toolbar))
        ToolbarHelper.setTitleText(if (isModify) "编辑分类" else "添加分类")
        ToolbarHelper.showRightText("保存")
        ToolbarHelper.setRightActionListener { save() }

        val iconList = findViewById<RecyclerView>(R.id.icon_list)
        iconList.layoutManager = GridLayoutManager(this, 5)
        iconList.adapter = iconAdapter
        // Icons are found by reflecting over R.drawable's field names, so any drawable named with
        // the ic_bt prefix joins the grid.
        iconAdapter.setNewData(R.drawable::class.java.fields.map { it.name }.filter { it.startsWith("ic_bt") }.map { BillTypeData(it) })
        iconAdapter.setOnItemClickListener { _, _, position ->
            billType.icon = iconAdapter.data[position].icon ?: ""
            // The adapter marks the clicked position as the selection.
            iconAdapter.selectIcon(billType.icon, position)
        }
        if (isModify) {
            // The query is asynchronous; until it returns, billType is still the template from the
            // extras.
            BkDb.getInstance().billTypeDao().queryForBtId(billId)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    billType = it
                    findViewById<EditText>(R.id.name).setText(it.name)
                    // indexOfFirst gives -1 when the stored icon is not in the grid, and then
                    // nothing is marked.
                    val selected = iconAdapter.data.indexOfFirst { data -> data.icon == it.icon }
                    if (selected >= 0) iconAdapter.selectIcon(it.icon, selected)
                }, {
                    showActivityToast("读取失败")
                    LogUtils.e("queryForBtId failed->", it)
                })
        }
    }

    private fun save() {
        // The trimmed name is written into billType before the checks, so it is set even when a
        // check fails.
        billType.name = findViewById<EditText>(R.id.name).text.toString().trim()
        if (billType.name.isEmpty()) {
            showActivityToast("请输入分类名称")
            return
        }
        if (billType.icon.isEmpty()) {
            showActivityToast("请选择分类图标")
            return
        }
        val billTypeDao = BkDb.getInstance().billTypeDao()
        Single.fromCallable {
            // Group, billId, book, type and name are passed; any row returned counts as a
            // duplicate.
            if (billTypeDao.getBtByName(billType.groupId, billType.billId, billType.bookId, billType.type, billType.name) != null) {
                // This message becomes the toast in the error handler below.
                throw IllegalStateException("分类已存在")
            }
            // saved is the object to store locally, or null if the server returned no data.
            val saved: BillType? = if (BkApp.currUser.userIsVisitor()) {
                if (!isModify) {
                    // Visitors create the id, order and addTime here; signed-in users get them
                    // from the server's copy.
                    billType.billId = UuidUtil.generateUuid()
                    // The new type gets the next order number in its book, so it lists last.
                    billType.orderNum = billTypeDao.getMaxOrder(billType.groupId, billType.bookId) + 1
                    billType.addTime = DateUtils.currentTime()
                }
                billType.updateTime = DateUtils.currentTime()
                billType.version = System.currentTimeMillis()
                billType
            } else {
                // blockingGet waits for the server inside the callable so its answer can decide
                // what is stored.
                val result = (if (isModify) BkApp.apiService.modifyBillType(billType) else BkApp.apiService.addBillType(billType)).blockingGet()
                // A refusal carries the server's message to the toast.
                if (!result.isResultOk) throw IllegalStateException(result.desc)
                result.data
            }
            if (saved != null) {
                // Edits update the existing row; new types are inserted.
                if (isModify) billTypeDao.update(saved) else billTypeDao.insert(saved)
            }
            // A null saved passes on as an empty value and is not stored.
            OptionalValue.ofNullable(saved)
        }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // The event carries the saved type, or null if the server returned none, with 1
                // for an edit and 0 for an add.
                BkApp.eventBus.post(BillTypeEvent(it.orNull(), if (isModify) 1 else 0))
                showActivityToast("保存成功")
                finish()
            }, {
                // Only IllegalStateException messages are shown; any other failure gets the
                // generic text.
                showActivityToast(if (it is IllegalStateException) it.message ?: "" else "保存失败")
                LogUtils.e("saveBillType failed->", it)
            })
    }

    companion object {
        private const val PARAM_BILL_ID = "PARAM_BILL_ID"
        private const val PARAM_TYPE = "PARAM_TYPE"
        private const val PARAM_BOOK_ID = "PARAM_BOOK_ID"

        /**
         * An empty billId adds a new type of the given type and book; any other edits it.
         */
        fun createIntent(billType: BillType): Intent {
            return Intent(BkApp.appContext, AddBillTypeActivity::class.java)
                .putExtra(PARAM_BILL_ID, billType.billId)
                .putExtra(PARAM_TYPE, billType.type)
                .putExtra(PARAM_BOOK_ID, billType.bookId)
        }
    }
}
