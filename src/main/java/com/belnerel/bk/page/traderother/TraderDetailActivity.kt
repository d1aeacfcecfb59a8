/*
 * Shows one trader's contact details and the trades recorded against it, and lets the user edit or
 * delete that trader. onCreate must call handleIntent first, because every later step reads the
 * lateinit trader taken from the launching intent. Trades are read from the local database, each
 * gets its images attached, and they are handed to the adapter grouped; the spacing decoration is
 * then rebuilt against the new data. Deletion goes to the server first and removes the local row
 * only when the server returns the deleted trader, then posts a TraderEvent and closes the screen.
 */
package com.belnerel.bk.page.traderother

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.NetworkUtils
import android.app.Dialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.bean.db.TradeItemData
import app.event.TradeEvent
import app.event.TraderEvent
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.showToast
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.page.trader.TraderAddActivity

import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class TraderDetailActivity : BaseActivity() {
    companion object {
        private const val PARAM_TRADER: String = "PARAM_TRADER"
        fun createIntent(trader: Trader): Intent {
            return Intent(BkApp.appContext, TraderDetailActivity::class.java).apply {
                // The cast picks the Parcelable overload of putExtra, which is what handleIntent
                // reads back with getParcelableExtra under the same key.
                putExtra(PARAM_TRADER, trader as Parcelable)
            }
        }
    }

    /**
     * Built on the first tap of the toolbar action and reused for every later tap.
     */
    private var traderEditDialog: Dialog? = null
    private lateinit var trader: Trader
    private lateinit var tradeList: RecyclerView
    private lateinit var adapter: TradeListAdapter
    /**
     * Kept so the next rebuild can remove the old decoration; each loadTradeData call adds a fresh
     * one.
     */
    private var dateItemDivider: RecyclerView.ItemDecoration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trader_detail)
        handleIntent()
        initView()
        initTraderInfo()
        loadTradeData()
        addEBus()
    }

    private fun addEBus() {
        val eb = BkApp.eventBus
        // Every object posted on the bus arrives here; anything other than the two handled event
        // types is ignored.
        eb.observeEvents().`as`(autoDisposeScope()).subscribe(Consumer<Any> {
            when (it) {
                is TradeEvent -> loadTradeData()
                is TraderEvent -> {
                    // The event carries the updated trader, so only the header is redrawn here,
                    // and only for this trader. The trade list is reloaded only on TradeEvent.
                    if (it.trader.traderId == trader.traderId) {
                        // Replacing the field means later edit and delete actions use the updated
                        // trader, not the one from the intent.
                        trader = it.trader
                        initTraderInfo()
                    }
                }
            }
        })
    }

    private fun addRecyclerDivider() {
        // Without this removal, every reload would stack another decoration and the gaps would add
        // up.
        if (dateItemDivider != null) {
            tradeList.removeItemDecoration(dateItemDivider!!)
        }
        dateItemDivider = object : RecyclerView.ItemDecoration() {
            private val dividerHeight = SizeUtils.dp2px(9f) // 分隔线高度
            private val colorDrawable = ColorDrawable(Color.TRANSPARENT)
            // The list is taken when the decoration is built, which is why it is rebuilt after
            // each setGroupedData.
            private val dataList = adapter.data

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // A position of -1 means the view is not bound to an adapter item, so its offsets
                // are left untouched.
                val adapterPosition = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition
                if (adapterPosition > -1) {
                    if (adapterPosition == 0) {
                        outRect.set(0, 0, 0, 0)
                    } else {
                        // A gap goes above an item when the item before it has itemType 2: with
                        // data [A type 1, B type 2, C type 1], C at position 2 looks at B and gets
                        // a top offset of 9dp converted to pixels.
                        val tradeItemItem = dataList[adapterPosition - 1]
                        if (tradeItemItem.itemType == 2) {
                            outRect.set(0, dividerHeight, 0, 0)
                        } else {
                            outRect.set(0, 0, 0, 0)
                        }
                    }
                }
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val left = parent.paddingLeft
                val right = parent.width - parent.paddingRight
                dataList.forEachIndexed { index, tradeItemItem ->
                    if (tradeItemItem.itemType == 2) {
                        // This return leaves onDraw itself, not just the current iteration, so no
                        // item after a missing child is painted.
                        val child = parent.getChildAt(index) ?: return
                        val params = child.layoutParams as RecyclerView.LayoutParams
                        // The painted band starts at the child's bottom plus its bottom margin and
                        // is dividerHeight tall, matching the gap getItemOffsets reserves above
                        // the next item.
                        val top = child.bottom + params.bottomMargin
                        val bottom = top + dividerHeight
                        colorDrawable.setBounds(left, top, right, bottom)
                        colorDrawable.draw(c)
                    }
                }
            }
        }.apply { tradeList.addItemDecoration(this) }
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadTradeData() {
        // The query result is split into single items, each is given its images, and the items are
        // collected back into one list. An empty result still reaches the subscriber as an empty
        // list.
        BkDb.instance
                .tradeDao()
                .getTradeInTrader(trader.groupId, trader.traderId)
                .toObservable()
                .flatMap(TradeItemsToObservable)
                .map(TradeImageLoader)
                .toList()
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    // The adapter is cleared before the grouped data is set, so a reload triggered
                    // by a TradeEvent replaces the list.
                    adapter.clearAll()
                    adapter.setGroupedData(it)
                    // Must come after setGroupedData, because the decoration reads the adapter
                    // data at build time.
                    addRecyclerDivider()
                }, LoadTradeErrorHandler)
    }

    private fun deleteSupplier() {
        // Deletion needs the server, so when offline only a toast is shown and no loading dialog
        // is opened.
        if (!NetworkUtils.isConnected()) {
            showToast("请检查网络连接")
            return
        } else {
            showDialog("数据删除中，请稍后...")
        }

        BkApp
                .apiService
                .deleteTrader(trader)
                .map {
                    // A present value comes out only when the result is OK and carries data; any
                    // other outcome becomes empty, and the subscriber then just closes the loading
                    // dialog and stays on this screen.
                    if (it.isResultOk) {
                        if (it.data != null) {
                            // The local row is deleted using the trader object the server
                            // returned, not the copy held by this screen.
                            BkDb.instance.traderDao().deleteTrader(it.data)
                            OptionalValue.of(it.data)
                        } else {
                            OptionalValue.empty()
                        }
                    } else {
                        showToast(it.desc)
                        OptionalValue.empty()
                    }
                }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    dismissLoadingDialog()
                    if (it.isPresent()) {
                        showToast("删除成功")
                        // The event is posted before finish, so subscribers receive the deleted
                        // trader while this screen is still closing.
                        BkApp.eventBus.post(TraderEvent(it.get()!!, 2))
                        finish()
                    }
                }, {
                    dismissLoadingDialog()
                    showToast("删除失败")
                    LogUtils.e("deleteSupplier failed->", it)
                })
    }

    private fun handleIntent() {
        // This assumes the activity was started through createIntent, so the extra is present.
        intent.getParcelableExtra<Trader>(PARAM_TRADER).let { trader = it }
    }

    private fun initTraderInfo() {
        findViewById<TextView>(R.id.name).text = trader.name
        findViewById<TextView>(R.id.phone).apply {
            text = trader.phone
            // An empty or null value hides the row rather than showing a blank line.
            visibility = if (TextUtils.isEmpty(trader.phone)) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.weixin).apply {
            text = trader.weiXin
            visibility = if (TextUtils.isEmpty(trader.weiXin)) View.GONE else View.VISIBLE
        }
        // The separator lines follow the visibility of the weiXin and birthday rows.
        findViewById<View>(R.id.line_1).visibility = if (TextUtils.isEmpty(trader.weiXin)) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.birthday).apply {
            text = trader.birthday
            visibility = if (TextUtils.isEmpty(trader.birthday)) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.line_2).visibility = if (TextUtils.isEmpty(trader.birthday)) View.GONE else View.VISIBLE
    }

    private fun initView() {
        val toolbar: RelativeLayout = findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("详情")
        ToolbarHelper.showRightText("编辑")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                showCustomerEditDialog()
            }
        })

        tradeList = findViewById(R.id.trade_list)
        tradeList.layoutManager = LinearLayoutManager(this)
        adapter = TradeListAdapter()
        tradeList.adapter = adapter
        adapter.disableLoadMoreIfNotFullPage(tradeList)
        adapter.setEmptyView(R.layout.empty_view, tradeList)
        // Only items that carry trade data open a detail screen, and only for the types listed
        // below; any other type does nothing.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.let { tli ->
                val tid = tli.data
                tid?.let {
                    when (it.type) {
                        0, 3, 6 ->
                            startActivity(TradeOneTimeDetailActivity.createTradeIntent(it))

                        1, 2, 4, 5 ->
                            startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(it))
                    }
                }
            }
        }
    }

    private fun showCustomerEditDialog() {
        if (traderEditDialog == null) {
            // The click handlers read the trader field when they are tapped, so reusing the dialog
            // still acts on the latest trader.
            traderEditDialog = Dialog(this, R.style.Base_V7_Theme_AppCompat_Dialog)
            traderEditDialog!!.apply {
                setContentView(R.layout.dialog_trader_edit)
                val display = windowManager.defaultDisplay // 获取屏幕宽高
                window?.attributes = window?.attributes?.apply {
                    // For example, a 1080 px wide display gives a dialog 864 px wide.
                    width = (display.width * 0.8).toInt() // 宽度设置为屏幕的0.8
                }
                findViewById<View>(R.id.btn_edit)
                        .setOnClickListener {
                            startActivity(TraderAddActivity.createEditIntent(trader))
                            dismiss()
                        }
                findViewById<View>(R.id.btn_delete)
                        .setOnClickListener {
                            // The confirmation is opened first, then this menu dialog is
                            // dismissed.
                            showDeleteWarnDialog()
                            dismiss()
                        }
            }
        }
        traderEditDialog?.show()
    }

    private fun showDeleteWarnDialog() {
        AlertDialog.Builder(this)
                .apply {
                    setTitle("温馨提示")
                    setMessage("删除该交易方，交易方信息将被删除，相关消费记录会保留，确定删除吗?")
                    setPositiveButton("删除") { dialog, _ ->
                        dialog.dismiss()
                        // The confirmation dialog is dismissed before the network call starts.
                        deleteSupplier()
                    }
                    setNegativeButton("取消", null)
                    show()
                }
    }

    /**
     * The three helper objects hold no state, so one instance serves every load.
     */
    private object TradeItemsToObservable : Function<List<TradeItemData>,
            io.reactivex.Observable<TradeItemData>> {
        override fun apply(t: List<TradeItemData>): io.reactivex.Observable<TradeItemData> {
            return io.reactivex.Observable.fromIterable(t)
        }
    }

    private object TradeImageLoader : Function<TradeItemData, TradeItemData> {
        private fun attachImageList(tid: TradeItemData): TradeItemData {
            // blockingGet waits for each trade's image query, so the chain waits until every item
            // has its images.
            tid.imageList = BkDb.instance
                    .imageDao()
                    .getImageByForeignId(tid.tradeId)
                    .blockingGet()
            return tid
        }

        override fun apply(t: TradeItemData): TradeItemData {
            return attachImageList(t)
        }
    }

    private object LoadTradeErrorHandler : Consumer<Throwable> {
        /**
         * The adapter keeps whatever it showed before the failed load.
         */
        override fun accept(t: Throwable) {
            ToastUtils.showShort("读取失败")
            LogUtils.e("loadTradeData failed->", t)
        }
    }
}
