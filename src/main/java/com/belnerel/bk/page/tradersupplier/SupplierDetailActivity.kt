/*
 * Shows one supplier's details and trade history, and lets the user edit or delete that supplier.
 * onCreate reads the Trader from the intent, builds the toolbar and list, fills the header, loads
 * trades from the local database and then listens on the app event bus. The mSupplier field is
 * shared state: a matching TraderEvent replaces it and redraws the header, and any TradeEvent
 * reloads the list. Deletion calls the API, removes the local row when the server succeeds, posts
 * a TraderEvent and closes the screen. handleIntent must run first, because every later step reads
 * the lateinit mSupplier.
 */
package com.belnerel.bk.page.tradersupplier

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
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.page.trader.TraderAddActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class SupplierDetailActivity : BaseActivity() {

    /**
     * Set by handleIntent and replaced by a TraderEvent with the same traderId. Header, trade
     * query, edit and delete all read it at the time they run.
     */
    private lateinit var mSupplier: Trader
    /**
     * Built on the first toolbar click and reused after that.
     */
    private var mSupplierEditDialog: Dialog? = null
    private lateinit var mTradeList: androidx.recyclerview.widget.RecyclerView
    private lateinit var mAdapter: TradeListAdapter
    /**
     * The decoration currently attached, kept so that the next reload can remove it before adding
     * a new one.
     */
    private var mDateItemDivider: androidx.recyclerview.widget.RecyclerView.ItemDecoration? = null

    companion object {
        /**
         * The Trader goes in under "PARAM_SUPPLIER", the key handleIntent reads back. The
         * application context only supplies the package for the component name.
         */
        fun createIntent(supplier: Trader): Intent {
            val intent = Intent(BkApp.appContext, SupplierDetailActivity::class.java)
            intent.putExtra("PARAM_SUPPLIER", supplier)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supplier_detail)
        // Order matters: the supplier must be set before the header and the trade query read it,
        // and the list must exist before data arrives.
        handleIntent()
        initView()
        initSupplierInfo()
        loadTradeData()
        addEBus()
    }

    private fun showDeleteWarnDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("温馨提示")
        builder.setMessage("删除该供应商，供应商信息将被删除，相关消费记录会保留，确定删除吗?")
        builder.setPositiveButton(
            "删除"
        ) { dialog, which ->
            dialog.dismiss()
            deleteSupplier()
        }
        builder.setNegativeButton("取消", null)
        builder.show()
    }

    private fun addEBus() {
        // The subscription is bound through autoDisposeScope(). A TradeEvent reloads the whole
        // list whatever trader it concerns, but a TraderEvent only counts when its traderId
        // matches this supplier.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope())
            .subscribe(Consumer<Any> { t ->
                if (t is TradeEvent) {
                    loadTradeData()
                } else if (t is TraderEvent && t.trader.traderId == mSupplier.traderId) {
                    mSupplier = t.trader
                    initSupplierInfo()
                }
            })
    }

    private fun addRecyclerDivider() {
        mDateItemDivider?.apply {
            mTradeList.removeItemDecoration(this)
        }
        // Each load builds a new decoration, so the previous one is removed first; otherwise gaps
        // would stack up on every TradeEvent reload.
        mDateItemDivider = object : androidx.recyclerview.widget.RecyclerView.ItemDecoration() {
            private val drawable = ColorDrawable(Color.TRANSPARENT)
            private val dividerHeight: Int = SizeUtils.dp2px(9f)
            // Holds the adapter's data list as it stood when the decoration was built. This is why
            // addRecyclerDivider runs after each reload.
            private val dataList = mAdapter.data

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: androidx.recyclerview.widget.RecyclerView,
                state: androidx.recyclerview.widget.RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val params = view.layoutParams as androidx.recyclerview.widget.RecyclerView.LayoutParams
                val position = params.viewLayoutPosition
                // A position of -1 means the view has no layout position, and outRect is left
                // unchanged. Otherwise the gap depends on the item just before this one: if that
                // item has type 2, this row gets a dividerHeight top gap. Example: if index 2 has
                // type 2, the row at position 3 is pushed down 9dp.
                if (position > -1) {
                    if (position == 0) {
                        outRect.set(0, 0, 0, 0)
                    } else {
                        val item = dataList[position - 1]
                        if (item.getItemType() == 2) {
                            outRect.set(0, dividerHeight, 0, 0)
                        } else {
                            outRect.set(0, 0, 0, 0)
                        }
                    }
                }
            }

            override fun onDraw(
                c: Canvas,
                parent: androidx.recyclerview.widget.RecyclerView,
                state: androidx.recyclerview.widget.RecyclerView.State
            ) {
                val left = parent.paddingLeft
                val right = parent.width - parent.paddingRight
                val childCount = dataList.size
                // Walks data indexes and uses each as a child index. It returns at the first
                // type-2 index that has no attached child.
                for (i in 0 until childCount) {
                    val item = dataList[i]
                    if (item.getItemType() == 2) {
                        val child = parent.getChildAt(i) ?: return
                        val params = child.layoutParams as androidx.recyclerview.widget.RecyclerView.LayoutParams
                        // The transparent band starts below the child's bottom margin and is
                        // dividerHeight tall, filling the gap made by getItemOffsets.
                        val top = child.bottom + params.bottomMargin
                        val bottom = top + dividerHeight
                        drawable.setBounds(left, top, right, bottom)
                        drawable.draw(c)
                    }
                }
            }
        }
        mTradeList.addItemDecoration(mDateItemDivider!!)
    }

    private fun deleteSupplier() {
        // Offline, the method returns before the loading dialog appears, so there is nothing to
        // dismiss.
        if (!NetworkUtils.isConnected()) {
            showToast("请检查网络连接")
            return
        }

        showDialog("数据删除中，请稍后...")

        BkApp.apiService
            .deleteTrader(mSupplier)
            .map(Function<ApiResult<Trader>, OptionalValue<Trader>> { response ->
                if (response.isResultOk) {
                    (if (response.data == null)
                        OptionalValue.empty()
                    else {
                        BkDb.instance.traderDao().deleteTrader(response.data as Trader)
                        OptionalValue.of(
                            response.data
                        )
                    })
                } else {
                    showToast(response.desc)
                    OptionalValue.empty()
                }
            })
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(Consumer<OptionalValue<Trader>> { response ->
                dismissLoadingDialog()
                // An empty result only closes the loading dialog, and the screen stays open.
                if (response.isPresent()) {
                    showToast("删除成功")
                    // Posts the deleted trader on the bus with the code 2, then finishes the
                    // activity.
                    BkApp.eventBus
                        .post(
                            TraderEvent(
                                response.get(),
                                2
                            )
                        )
                    finish()
                }
            }, Consumer<Throwable> { throwable ->
                dismissLoadingDialog()
                showToast("删除失败")
                LogUtils.e("deleteSupplier failed->", throwable)
            })
    }

    private fun handleIntent() {
        getIntent().getParcelableExtra<Parcelable>("PARAM_SUPPLIER").apply {
            // The non-null cast throws if the intent has no Trader under "PARAM_SUPPLIER", so this
            // screen must be started with createIntent.
            mSupplier = this as Trader
        }
    }

    /**
     * Also runs on every matching TraderEvent. Each optional field hides when empty, line_1
     * follows weiXin and line_2 follows birthday, so a separator never shows without its field.
     */
    private fun initSupplierInfo() {
        findViewById<TextView>(R.id.name).text = mSupplier.name
        findViewById<TextView>(R.id.phone).let {
            it.text = mSupplier.phone
            it.visibility = if (TextUtils.isEmpty(mSupplier.phone)) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.weixin).let {
            it.text = mSupplier.weiXin
            it.visibility = if (TextUtils.isEmpty(mSupplier.weiXin)) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.line_1).let {
            it.visibility = if (TextUtils.isEmpty(mSupplier.weiXin)) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.birthday).let {
            it.text = mSupplier.birthday
            it.visibility = if (TextUtils.isEmpty(mSupplier.birthday)) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.line_2).let {
            it.visibility = if (TextUtils.isEmpty(mSupplier.birthday)) View.GONE else View.VISIBLE
        }
    }

    private fun initView() {
        findViewById<RelativeLayout>(R.id.toolbar).apply {
            this@SupplierDetailActivity.setupToolbar(this)
            ToolbarHelper.setTitleText("详情")
            // The right-hand "编辑" action opens the bottom-sheet dialog with the edit and delete
            // choices.
            ToolbarHelper.showRightText("编辑")
            ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
                override fun onClick() {
                    showCustomerEditDialog()
                }
            })
        }

        mTradeList = findViewById(R.id.trade_list)
        mTradeList.layoutManager = LinearLayoutManager(this)
        mAdapter = TradeListAdapter()
        mTradeList.adapter = mAdapter
        mAdapter.disableLoadMoreIfNotFullPage(mTradeList)
        mAdapter.setEmptyView(R.layout.empty_store_zone, mTradeList)
        mAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // Clicks on a row without data do nothing. Trade types 0, 3 and 6 open the
                // one-time detail, 1, 2, 4 and 5 open the multi-part detail, and any other type
                // opens nothing.
                mAdapter.getItem(position)?.also {
                    it.data?.also {
                        when (it.type) {
                            0, 3, 6 -> {
                                startActivity(
                                    TradeOneTimeDetailActivity.createTradeIntent(
                                        it
                                    )
                                )
                            }
                            1, 2, 4, 5 -> {
                                startActivity(
                                    TradeMoreOneTimeDetailActivity.newDetailIntent(
                                        it
                                    )
                                )
                            }
                        }
                    }
                }
            }
        })
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadTradeData() {
        // Queries the trades for this supplier's group and trader, then splits the list into
        // single items. Each item's images are attached with a blocking lookup keyed by tradeId,
        // and the items are collected back into one list. An empty query gives an empty list,
        // which clears the adapter and shows the empty view.
        BkDb.instance.tradeDao()
            .getTradeInTrader(
                mSupplier.groupId,
                mSupplier.traderId
            )
            .toObservable()
            .flatMap(Function<List<TradeItemData>, io.reactivex.Observable<TradeItemData>> { u ->
                io.reactivex.Observable.fromIterable(u)
            })
            .map(Function<TradeItemData, TradeItemData> { t ->
                t.also {
                    it.imageList =
                        BkDb.instance.imageDao().getImageByForeignId(it.tradeId).blockingGet()
                }
            })
            .toList()
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(Consumer<List<TradeItemData>> { list ->
                mAdapter.clearAll()
                mAdapter.setGroupedData(list)
                addRecyclerDivider()
            }, Consumer<Throwable> { throwable ->
                ToastUtils.showShort("读取失败")
                LogUtils.e("loadTradeData failed->", throwable)
            })
    }

    private fun showCustomerEditDialog() {
        // The click handlers read mSupplier when clicked, not when the dialog was built, so a
        // later TraderEvent update is still used by the reused dialog.
        if (mSupplierEditDialog == null) {
            mSupplierEditDialog = Dialog(this, R.style.BottomSheetDialog_dialog)
            mSupplierEditDialog?.let {
                it.setContentView(
                    R.layout.dialog_customer_detail_edit
                )
                val dm = windowManager.defaultDisplay
                val window = it.window
                window?.also {
                    val wlp = it.attributes
                    // The width is 80% of the display width, for example 1080 px becomes 864 px.
                    // The height keeps the style's value.
                    wlp.width = (dm.width * 0.8).toInt()
                    it.attributes = wlp
                }
                it.findViewById<View>(R.id.edit)
                    .setOnClickListener { v ->
                        startActivity(
                            TraderAddActivity.createEditIntent(
                                mSupplier
                            )
                        )
                        // The dialog closes after the edit screen is launched. Changes come back
                        // through a TraderEvent rather than a result.
                        it.dismiss()
                    }
                it.findViewById<View>(R.id.delete)
                    .setOnClickListener { v ->
                        showDeleteWarnDialog()
                        // This dialog closes while the delete confirmation stays open, so the user
                        // still has to confirm the delete.
                        it.dismiss()
                    }
            }
        }
        mSupplierEditDialog?.show()
    }
}
