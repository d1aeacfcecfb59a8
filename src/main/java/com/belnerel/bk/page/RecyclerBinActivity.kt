/*
 * Shows the recycle bin of the current group. Entries are read from the local database, optionally
 * filtered by type, then dropped if they fall outside the 15-day (VIP) or 3-day retention window,
 * and each one is paired with its real record for the adapter. Selecting rows in the adapter puts
 * CountEvents on the app event bus, and this screen answers them by showing or hiding a top and
 * bottom sheet of batch actions. Delete sends the chosen entries to the API and writes the
 * returned rows back to the database. Restore handles one entry at a time with a different API
 * call for each of types 0 to 3. After either action the list reloads with the type filter kept in
 * selectedType.
 */
package com.belnerel.bk.page

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.RecycleBinListAdapter
import com.belnerel.bk.bean.db.RecycleListData
import com.belnerel.bk.bean.net.RestoreBookResult
import com.belnerel.bk.bean.net.RestoreBookSetResult
import com.belnerel.bk.bean.net.RestoreProjectResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.dialog.RecycleTypeSelDialog
import com.belnerel.bk.page.vip.VipActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.TopSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior
import decoration.SpacingItemDecoration
import app.event.CountEvent
import app.event.TradeBatchEvent
import app.event.TradeDeleteEvent
import app.event.TradeEditEvent
import app.event.TradeUpdateEvent
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Consumer

/**
 * 回收站
 */
class RecyclerBinActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the list and the selection mode, which is 0 when off and 1 when on, as onBackPressed
     * reads it. It is set in initViews, so onClick and onBackPressed depend on onCreate having run
     * initViews first.
     */
    private lateinit var adapter: RecycleBinListAdapter
    /**
     * Both sheet behaviors stay null until initViews installs them, so every state change below
     * goes through safe calls.
     */
    private var topSheet: TopSheetBehavior<*>? = null
    private var bottomSheet: BottomSheetBehavior<*>? = null
    /**
     * The type filter for the list, where -1 means all types. Only the type dialog changes it, and
     * later reloads after a delete or restore reuse it so the chosen filter survives them.
     */
    private var selectedType = -1
    /**
     * Created on the first showTypeSelector call and reused after that.
     */
    private var typeSelDialog: RecycleTypeSelDialog? = null

    /**
     * initViews must run before loadData because the load's subscriber writes into the adapter.
     * The first load passes -1 to show every type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_bin)
        initViews()
        loadData(-1)
        subscribeEvents()
    }

    /**
     * Delete gets a list copy of the selected ids, while restore gets the set itself, because
     * restore rejects more than one entry.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.delete -> deleteRecycleBins(adapter.getSelectedIds().toList())
            R.id.all -> adapter.selectAll()
            R.id.cancel -> {
                adapter.setSelectionMode(0)
                collapseSheets()
            }
            R.id.restore -> restoreSelectedItem(adapter.getSelectedIds())
            R.id.vip -> openVip()
            R.id.retrieve -> showTypeSelector()
        }
    }

    /**
     * While selection mode is on, back only leaves selection mode and hides the sheets. It does
     * not close the screen.
     */
    override fun onBackPressed() {
        if (adapter.getSelectionMode() == 1) {
            collapseSheets()
            adapter.setSelectionMode(0)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Receives every bus event for as long as the autoDisposeScope of this activity lasts, and
     * passes each one to onSheetEvent.
     */
    private fun subscribeEvents() {
        BkApp.eventBus.observeEvents()
                .`as`(this.autoDisposeScope<Any>())
                .subscribe(Consumer<Any> { this.onSheetEvent(it) })
    }

    /**
     * A CountEvent with count 0 hides both sheets and any other count shows them. Every other
     * event type is ignored.
     */
    private fun onSheetEvent(it: Any?) {
        if (it is CountEvent) {
            if (it.count == 0) {
                collapseSheets()
            } else {
                expandSheets()
            }
        }
    }

    /**
     * Each sheet is set to expanded only when its state differs. The top sheet also uses
     * BottomSheetBehavior's state constants.
     */
    private fun expandSheets() {
        if (topSheet?.state != BottomSheetBehavior.STATE_EXPANDED) {
            topSheet?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        if (bottomSheet?.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * This mirrors expandSheets but uses STATE_HIDDEN, which is reachable only because initViews
     * marks both behaviors hideable.
     */
    private fun collapseSheets() {
        if (topSheet?.state != BottomSheetBehavior.STATE_HIDDEN) {
            topSheet?.state = BottomSheetBehavior.STATE_HIDDEN
        }

        if (bottomSheet?.state != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        // The right toolbar action is the clear-all entry point.
        ToolbarHelper.setTitleText("回收站")
        ToolbarHelper.showRightText("清空")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                // Group members who may not keep books see a tip, and the confirm dialog is never
                // shown to them.
                if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(this@RecyclerBinActivity)
                    return
                }
                showClearConfirm()
            }
        })

        findViewById<RecyclerView>(R.id.recycle_bin_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycle_bin_list).addItemDecoration(SpacingItemDecoration())
        adapter = RecycleBinListAdapter(R.layout.item_recycle_bin)
        // The empty view also carries a vip button, which is routed to onClick so that it opens
        // VipActivity.
        adapter.setEmptyView(R.layout.empty_list_textview, findViewById<RecyclerView>(R.id.recycle_bin_list))
        adapter.emptyView.findViewById<View>(R.id.vip).setOnClickListener(this)

        findViewById<RecyclerView>(R.id.recycle_bin_list).adapter = adapter

        // Row-level delete and restore wrap a single id and reuse the same checks and paths as the
        // batch buttons.
        adapter.setListener(object : RecycleBinListAdapter.RecycleBinActionListener {
            override fun onDelete(rbId: String) {
                deleteRecycleBins(listOf(rbId))
            }

            override fun onRestore(rbId: String) {
                restoreSelectedItem(setOf(rbId))
            }
        })

        // init top sheet
        val topSheet: FrameLayout = findViewById(R.id.top_sheet_behavior)
        (topSheet.layoutParams as CoordinatorLayout.LayoutParams).behavior = TopSheetBehavior<FrameLayout>()
        // The behavior is attached to the layout params in code and then read back with from(), so
        // both references point to the installed instance.
        this.topSheet = TopSheetBehavior.from(topSheet)
        // Hideable must be enabled before the state below can be set to STATE_HIDDEN. Both sheets
        // start hidden until a CountEvent arrives.
        this.topSheet?.setHideable(true)
        this.topSheet?.state = BottomSheetBehavior.STATE_HIDDEN

        // init bottom sheet
        val bottomSheet: ConstraintLayout = findViewById(R.id.bottom_sheet_behavior)
        (bottomSheet.layoutParams as CoordinatorLayout.LayoutParams).behavior = BottomSheetBehavior<ConstraintLayout>()
        this.bottomSheet = BottomSheetBehavior.from(bottomSheet)
        this.bottomSheet?.setHideable(true)
        this.bottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN

        // init click listeners
        findViewById<View>(R.id.cancel).setOnClickListener(this)
        findViewById<View>(R.id.all).setOnClickListener(this)
        findViewById<View>(R.id.restore).setOnClickListener(this)
        findViewById<View>(R.id.delete).setOnClickListener(this)
        findViewById<View>(R.id.retrieve).setOnClickListener(this)
        findViewById<View>(R.id.vip).setOnClickListener(this)

        // The retention hint in the header and in the empty view matches the 15-day or 3-day limit
        // used by the filter in loadData. Only non-VIP users see the vip prolong and upgrade
        // entries.
        if (BkApp.currUser.isUserVip) {
            findViewById<TextView>(R.id.vip_hint).text = "15天后回收站自动删除记录"
            findViewById<TextView>(R.id.vip_prolong).visibility = View.GONE
            (adapter.emptyView.findViewById<View>(R.id.no_data) as TextView).text = "15天后回收站自动删除记录"
            (adapter.emptyView.findViewById<View>(R.id.vip) as TextView).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.vip_hint).text = "3天后回收站自动删除记录"
            findViewById<TextView>(R.id.vip_prolong).visibility = View.VISIBLE
            (adapter.emptyView.findViewById<View>(R.id.no_data) as TextView).text = "3天后回收站自动删除记录"
            (adapter.emptyView.findViewById<View>(R.id.vip) as TextView).visibility = View.VISIBLE
        }
    }

    /**
     * Type -1 queries every recycle-bin row of the current group, and any other value queries only
     * that type. The rows are flattened, filtered by age, joined to their real data and collected
     * into one list.
     */
    private fun loadData(type: Int) {
        // The current date is read once, so every row in this load is measured against the same
        // moment.
        val currentDate = DateUtils.currentDate()
        val observe = if (type == -1) {
            BkDb.instance.recycleBinDao().getRecycleBinData(BkApp.currGroupId())
        } else {
            BkDb.instance.recycleBinDao().getRecycleBinTypeData(BkApp.currGroupId(), type)
        }
        val single = observe.toFlowable()
                .flatMap { Flowable.fromIterable(it) }
                .filter { t: RecycleBin ->
                    val serverTime = DateUtils.timeFormat.parse(t.updateTime)
                    // The day gap comes from DateUtils.daysBetween between now and the row's
                    // parsed updateTime.
                    val leftDays = DateUtils.daysBetween(currentDate, serverTime)
                    // For example, a gap of 4 days keeps the row for a VIP user (4 ≤ 15) but drops
                    // it for others (4 > 3).
                    leftDays <= if (BkApp.currUser.isUserVip) 15 else 3
                }
                .flatMap { recycleBin ->
                    BkDb.instance.recycleBinDao()
                            .getRecycleBinRealData(recycleBin)
                            .blockingGet()
                            .let { RecycleListData(recycleBin.recycleBinId, it, recycleBin.type) }
                            .let { Flowable.just(it) }
                }
                .toList()
        // On success the adapter's data is replaced entirely. On any error in the chain a toast is
        // shown and the error is logged, and the adapter keeps its old data.
        single.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(
                        Consumer { list ->
                            adapter.setNewData(list)
                            findViewById<View>(R.id.empty_view).visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
                        },
                        Consumer {
                            showActivityToast("读取失败")
                            LogUtils.e("loadData failed->", it)
                        }
                )
    }

    private fun showClearConfirm() {
        AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定删除全部记录吗?")
                .setPositiveButton("删除") { dialog, _ ->
                    dialog.dismiss()
                    // The dialog is closed before clearing starts, and clearing runs the same
                    // checks as a normal delete.
                    clearAllRecycleBin()
                }
                .setNegativeButton("取消", null)
                .show()
    }

    /**
     * Reads every recycle-bin id of the current group and sends them through deleteRecycleBins.
     * When there are none, only a toast is shown.
     */
    private fun clearAllRecycleBin() {
        BkDb.instance.recycleBinDao().getAllRecycleBin(BkApp.currGroupId()).applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(Consumer {
                    if (it.isEmpty()) {
                        showActivityToast("没有数据可恢复")
                    } else {
                        deleteRecycleBins(it)
                    }
                }, Consumer {
                    showActivityToast("读取数据失败")
                    LogUtils.e("getAllRecycleBin failed->", it)
                })

    }

    /**
     * Both the permission check and the empty-list check run before any database or network work.
     */
    private fun deleteRecycleBins(recycleBins: List<String>) {
        if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(this)
            return
        }

        if (recycleBins.isEmpty()) {
            showActivityToast("至少选择一条数据")
            return
        }

        // The rows are loaded by id, and the remote delete then runs inside map, so a thrown API
        // or database error reaches the error consumer.
        val single = BkDb.instance.recycleBinDao().getRecycleBinById(recycleBins)
                .map { deleteRecycleBinRemote(it) }
        single.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(Consumer { deleteRecycleBinData(it) }, Consumer {
                    showActivityToast("删除失败")
                    LogUtils.e("deleteRecycleBinData failed->", it)
                })
    }

    /**
     * Blocks on the API call. If the result is ok with data, the returned rows are written to the
     * local DAO and a present value is returned. If it is ok without data, or not ok, an empty
     * value is returned, and a not-ok result also shows the server's desc.
     */
    private fun deleteRecycleBinRemote(list: List<RecycleBin>): OptionalValue<Any> =
            BkApp.apiService.deleteRecycleList(list)
                    .blockingGet()
                    .let {
                        if (it.isResultOk) {
                            val data = it.data
                            if (data == null) {
                                OptionalValue.empty()
                            } else {
                                BkDb.instance.recycleBinDao().update(data)
                                OptionalValue.of(Any())
                            }
                        } else {
                            showActivityToast(it.desc)
                            OptionalValue.empty()
                        }
                    }

    /**
     * Only a present result shows success, reloads with the current filter and leaves selection
     * mode. An empty result leaves the list as it was.
     */
    private fun deleteRecycleBinData(result: OptionalValue<Any>) {
        if (result.isPresent) {
            showActivityToast("删除成功")
            loadData(selectedType)
            adapter.setSelectionMode(0)
        }
    }

    /**
     * Restore accepts exactly one id. The entry's type is read from the adapter's current data,
     * not from the database.
     */
    private fun restoreSelectedItem(selected: Set<String>) {
        if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(this)
            return
        }

        if (selected.isEmpty()) {
            showActivityToast("请选择要恢复的数据")
            return
        }

        if (selected.size > 1) {
            showActivityToast("一次只能恢复一条数据哦")
            return
        }

        val selectedId = selected.iterator().next()
        // This local holds the entry's type. It is separate from the selectedType field used for
        // the list filter, and -1 here means the id was not found in the adapter.
        var selectedType = -1
        for (data in adapter.data) {
            if (selectedId == data.recycleBinId) {
                selectedType = data.type
                break
            }
        }

        if (selectedType != -1) {
            when (selectedType) {
                // Only types 0 to 3 go on to restore, and any other type found in the data does
                // nothing.
                0, 1, 2, 3 -> restoreRecycleBin(selectedId, selectedType)
            }
        } else {
            showActivityToast("恢复数据类别错误")
        }
    }

    private fun restoreRecycleBin(recycleBinId: String, recycleBinType: Int) {
        // Network connectivity is checked before any request is built.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }

        // Type 0 parses the API's result object directly. Types 1 to 3 call the service with
        // execute, save the raw body to a file, parse it with Jackson into the matching result
        // class and hand that to the DAO.
        val single: Single<OptionalValue<Any>> = when (recycleBinType) {
            0 -> BkApp.apiService
                    .restoreTrade(recycleBinId)
                    .map<OptionalValue<Any>> {
                        if (it.isResultOk) {
                            // An ok result with null data is still reported as success, even
                            // though nothing is written to the DAO.
                            it.data?.let { data -> BkDb.instance.recycleBinDao().restoreTrade(data) }
                            OptionalValue.of(Any())
                        } else {
                            showActivityToast(it.desc)
                            OptionalValue.empty()
                        }
                    }
            1 -> Single.create<OptionalValue<Any>> {
                val rbr = BkApp.apiService
                        .restoreBook(recycleBinId)
                        .execute()
                if (rbr.isSuccessful) {
                    // A successful response is assumed to have a body, because body() is used with
                    // !!.
                    val file = BkUtil.saveBytesToFile(rbr.body()!!.bytes(), "restoreBook")
                    val restoreBookResult = BkApp.bkJackson.readValue(file, RestoreBookResult::class.java)
                    BkDb.instance.recycleBinDao().restoreBook(restoreBookResult)
                    it.onSuccess(OptionalValue.of(Any()))
                } else {
                    // For a failed HTTP response the toast shows the status code. The Single still
                    // succeeds, but with an empty value, so nothing reloads.
                    showActivityToast(rbr.code().toString())
                    it.onSuccess(OptionalValue.empty())
                }
            }
            2 -> Single.create<OptionalValue<Any>> {
                val rbsr = BkApp.apiService
                        .restoreBookSet(recycleBinId)
                        .execute()
                if (rbsr.isSuccessful) {
                    val file = BkUtil.saveBytesToFile(rbsr.body()!!.bytes(), "restoreBookSet")
                    val restoreBookSetResult = BkApp.bkJackson.readValue(file, RestoreBookSetResult::class.java)
                    BkDb.instance.recycleBinDao().restoreBookSet(restoreBookSetResult)
                    it.onSuccess(OptionalValue.of(Any()))
                } else {
                    showActivityToast(rbsr.code().toString())
                    it.onSuccess(OptionalValue.empty())
                }
            }
            3 -> Single.create<OptionalValue<Any>> {
                val rpr = BkApp.apiService
                        .restoreProject(recycleBinId)
                        .execute()
                if (rpr.isSuccessful) {
                    val file = BkUtil.saveBytesToFile(rpr.body()!!.bytes(), "restoreProject")
                    val restoreProjectResult = BkApp.bkJackson.readValue(file, RestoreProjectResult::class.java)
                    BkDb.instance.recycleBinDao().restoreProject(restoreProjectResult)
                    it.onSuccess(OptionalValue.of(Any()))
                } else {
                    showActivityToast(rpr.code().toString())
                    it.onSuccess(OptionalValue.empty())
                }
            }
            else -> throw RuntimeException("unSupport recycleBinType")
        }
        // When the result is present, the list reloads with the field selectedType, meaning the
        // current filter and not the restored entry's type, and selection mode is turned off.
        single.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(Consumer { result ->
                    if (result.isPresent) {
                        showActivityToast("恢复成功")
                        loadData(selectedType)
                        adapter.setSelectionMode(0)

                        // Each restored type posts its own event on the app bus, from type 0
                        // through 3 in order: TradeEditEvent, TradeDeleteEvent, TradeUpdateEvent
                        // and TradeBatchEvent.
                        when (recycleBinType) {
                            0 -> BkApp.eventBus.post(TradeEditEvent())
                            1 -> BkApp.eventBus.post(TradeDeleteEvent())
                            2 -> BkApp.eventBus.post(TradeUpdateEvent())
                            3 -> BkApp.eventBus.post(TradeBatchEvent())
                        }
                    }
                }, Consumer {
                    showActivityToast("恢复失败")
                    LogUtils.e("restore failed->", it)
                })
    }

    /**
     * The first call creates the dialog with SEL_TYPE_ID -1 and attaches the listener. Later calls
     * reuse that instance and push the current filter into it with selectType before showing it.
     */
    private fun showTypeSelector() {
        if (typeSelDialog == null) {
            typeSelDialog = RecycleTypeSelDialog()
            typeSelDialog?.arguments = Bundle().apply { putInt("SEL_TYPE_ID", -1) }
            typeSelDialog?.setOnTypeSelectListener(object : RecycleTypeSelDialog.TypeSelectListener {
                override fun onTypeSelected(recycleType: Int) {
                    // The chosen type is stored before the reload, so later delete and restore
                    // reloads keep the same filter.
                    selectedType = recycleType
                    loadData(recycleType)
                }
            })
        } else {
            typeSelDialog?.selectType(selectedType)
        }
        typeSelDialog?.show(supportFragmentManager, "ProjectSelDialog")
    }

    private fun openVip() {
        // Opened from both the header vip button and the one in the empty view.
        startActivity(Intent(this, VipActivity::class.java))
    }
}
