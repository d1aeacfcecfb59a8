/*
 * Shows one customer's header details and trade history, and lets the user edit or delete that
 * customer. The customer arrives as a parcelable extra built by createIntent, and handleIntent
 * must read it before initCustomerInfo or loadTradeData use the customer property. Trades are read
 * from the local database, each one gets its images attached, and the result replaces the adapter
 * contents and rebuilds the row decoration. Event bus messages keep the screen current: any
 * TradeEvent reloads the list, and a TraderEvent with the same trader id swaps the customer.
 * Deletion asks the remote API first, then removes the local row and posts a TraderEvent before
 * closing.
 */
package com.belnerel.bk.page.tradercustomer

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.NetworkUtils
import android.app.Dialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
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
import com.belnerel.bk.page.trader.TraderAddActivity
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity

import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable

class CustomerDetailActivity : BaseActivity() {
    /**
     * Filled from the intent in onCreate and replaced by matching TraderEvents; being lateinit, it
     * must be assigned before any method reads it.
     */
    private lateinit var customer: Trader

    private lateinit var tradeList: RecyclerView
    private lateinit var tradeAdapter: TradeListAdapter

    /**
     * Null until the edit dialog is first opened, then kept and reused for the life of the
     * activity.
     */
    private var customerEditDialog: Dialog? = null

    /**
     * Holds the decoration added by the last load, so addRecyclerDivider can remove it before
     * adding a new one and decorations don't pile up across reloads.
     */
    private var tradeItemDecoration: RecyclerView.ItemDecoration? = null

    companion object {
        /**
         * Shared error handler for loadTradeData: shows a short toast and logs the throwable.
         */
        private object LoadErrorConsumer : Consumer<Throwable> {
            override fun accept(e: Throwable) {
                ToastUtils.showShort("读取失败")
                LogUtils.e("loadTradeData failed->", e)
            }
        }

        // Attaches the stored images to each trade item
        private object TradeImageLoader : Function<TradeItemData, TradeItemData> {
            override fun apply(it: TradeItemData): TradeItemData {
                // blockingGet waits for each item's image query inside the map stage, so the list
                // is emitted only after every lookup has finished in turn.
                it.imageList = BkDb.instance.imageDao().getImageByForeignId(it.tradeId).blockingGet()

                return it
            }
        }

        /**
         * Splits the trade list into single items so TradeImageLoader can handle them one by one;
         * toList in loadTradeData gathers them back.
         */
        private object TradeItemListToObservable : Function<List<TradeItemData>, Observable<TradeItemData>> {
            override fun apply(it: List<TradeItemData>): Observable<TradeItemData> = Observable.fromIterable(it)
        }

        fun createIntent(customer: Trader): Intent {
            val intent = Intent(BkApp.appContext, CustomerDetailActivity::class.java)
            // The extra key must match the one read in handleIntent.
            intent.putExtra("PARAM_CUSTOMER", customer)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Order matters: the layout must be set before views are looked up, and handleIntent must
        // fill customer before initCustomerInfo and loadTradeData read it.
        setContentView(R.layout.customer_detail_activity)

        handleIntent()

        initView()
        initCustomerInfo()

        loadTradeData()

        addEBus()
    }

    private fun addEBus() {
        // The subscription is bound to autoDisposeScope, so it is disposed with the activity's
        // scope; events of any other type fall through the when and are ignored.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe(Consumer<Any> {
            when (it) {
                is TradeEvent -> {
                    loadTradeData()
                }
                is TraderEvent -> {
                    // A TraderEvent for this customer replaces the shown customer and redraws
                    // the header fields.
                    if (it.trader.traderId == customer.traderId) {
                        customer = it.trader
                        initCustomerInfo()
                    }
                }
            }
        })
    }

    private fun handleIntent() {
        customer = intent.getParcelableExtra("PARAM_CUSTOMER")
    }

    private fun initView() {
        val toolbar: RelativeLayout = findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("详情")
        ToolbarHelper.showRightText("编辑")

        // Tapping the right toolbar text opens the edit dialog.
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                showCustomerEditDialog()
            }
        })

        tradeList = findViewById(R.id.trade_list)
        tradeList.layoutManager = LinearLayoutManager(this)

        tradeAdapter = TradeListAdapter()

        tradeList.adapter = tradeAdapter

        tradeAdapter.disableLoadMoreIfNotFullPage(tradeList)
        // An empty result shows the default empty layout instead of a blank list.
        tradeAdapter.setEmptyView(R.layout.default_empty_view, tradeList)

        tradeAdapter.setOnItemClickListener { _, _, position ->
            val item = tradeAdapter.getItem(position)
            // Rows whose item or data is null are ignored; trade types outside both branches below
            // also do nothing.
            val tradeItem = item?.data ?: return@setOnItemClickListener

            // Trade types 0, 3 and 6 open the single-record detail page, 1, 2, 4 and 5 the multi-record one
            when (tradeItem.type) {
                0, 3, 6 -> {
                    startActivity(
                        TradeOneTimeDetailActivity.createTradeIntent(tradeItem)
                    )
                }
                1, 2, 4, 5 -> {
                    startActivity(
                        TradeMoreOneTimeDetailActivity.newDetailIntent(tradeItem)
                    )
                }
            }
        }
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadTradeData() {
        val dao = BkDb.instance.tradeDao()

        // Only trades that match both the customer's group id and trader id are loaded.
        val source = dao.getTradeInTrader(customer.groupId, customer.traderId)
            .toObservable()
            .flatMap(TradeItemListToObservable)
            .map(TradeImageLoader)
            .toList()

        // toList collects the mapped items back into one list, so the subscriber gets a single
        // update; no trades yields an empty list and the empty view.
        source.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                Consumer<List<TradeItemData>> {
                    // Clear before adding, so a reload from TradeEvent replaces the list
                    // instead of appending to it.
                    tradeAdapter.clearAll()
                    tradeAdapter.setGroupedData(it)
                    // The decoration is rebuilt after each load because it captures the adapter's
                    // data list.
                    addRecyclerDivider()
                },
                LoadErrorConsumer
            )
    }

    /**
     * Runs at start and after each matching TraderEvent; every field is rewritten, and an empty
     * phone, weiXin or birthday hides its row. line_1 follows weiXin and line_2 follows birthday,
     * so each separator disappears with its field.
     */
    private fun initCustomerInfo() {
        findViewById<TextView>(R.id.name).also {
            it.text = customer.name
        }

        findViewById<TextView>(R.id.phone).also {
            it.text = customer.phone
            it.visibility = if (TextUtils.isEmpty(customer.phone)) View.GONE else View.VISIBLE
        }

        findViewById<TextView>(R.id.weixin).also {
            it.text = customer.weiXin
            it.visibility = if (TextUtils.isEmpty(customer.weiXin)) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.line_1).also {
            it.visibility = if (TextUtils.isEmpty(customer.weiXin)) View.GONE else View.VISIBLE
        }

        findViewById<TextView>(R.id.birthday).also {
            it.text = customer.birthday
            it.visibility = if (TextUtils.isEmpty(customer.birthday)) View.GONE else View.VISIBLE
        }

        findViewById<View>(R.id.line_2).also {
            it.visibility =
                if (TextUtils.isEmpty(customer.birthday)) View.GONE else View.VISIBLE
        }
    }

    private fun showCustomerEditDialog() {
        // The dialog is built once and reused. Its click handlers read the customer property when
        // clicked, so they see the value replaced by a later TraderEvent.
        if (customerEditDialog == null) {
            val dialog = Dialog(this, R.style.Dialog_center)
            dialog.setContentView(R.layout.customer_edit_dialog_layout)

            val windowManager = windowManager
            val defaultDisplay = windowManager.defaultDisplay

            // Dialog takes 80% of the screen width
            dialog.window?.also { window ->
                val attributes = window.attributes
                // For example, a display 1080 pixels wide gives a dialog 864 pixels wide; toInt
                // drops any fraction.
                attributes.width = (defaultDisplay.width * 0.8).toInt()
                window.attributes = attributes
            }

            // Opens the trader editor for whatever customer is current at click time.
            dialog.findViewById<View>(R.id.edit_button).setOnClickListener {
                startActivity(
                    TraderAddActivity.createEditIntent(customer)
                )

                dialog.dismiss()
            }

            // Only the warning dialog is opened here; nothing is deleted until its positive button
            // is pressed.
            dialog.findViewById<View>(R.id.delete_button).setOnClickListener {
                showDeleteWarnDialog()

                dialog.dismiss()
            }

            customerEditDialog = dialog
        }


        customerEditDialog?.show()
    }

    private fun showDeleteWarnDialog() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("温馨提示")
        builder.setMessage("删除该客户，客户信息将被删除，相关消费记录会保留，确定删除吗?")

        builder.setPositiveButton("删除") { dialog, _ ->
            dialog.dismiss()

            deleteCustomer()
        }

        // A null listener means the negative button only closes the dialog.
        builder.setNegativeButton("取消", null)

        builder.show()
    }

    private fun deleteCustomer() {
        // Deletion needs the server, so with no connection it stops with a toast before the
        // loading dialog is shown.
        if (!NetworkUtils.isConnected()) {
            showToast("请检查网络连接")
            return
        }

        showDialog()

        // The server is asked first; the local row is deleted only after a successful result that
        // carries the deleted trader.
        val source = BkApp.apiService.deleteTrader(customer)
            .map { it: ApiResult<Trader> ->
                if (it.isResultOk) {
                    // A successful result with no data deletes nothing locally and yields an empty
                    // value, so the screen stays open with no message.
                    if (it.data == null) {
                        OptionalValue.empty<Trader>()
                    } else {
                        val singleCustomer: Trader = it.data as Trader
                        BkDb.instance.traderDao().deleteTrader(singleCustomer)

                        OptionalValue.of((singleCustomer))
                    }
                } else {
                    // On a failed result the server's description is shown and an empty value goes
                    // downstream.
                    showToast(it.desc)

                    OptionalValue.empty<Trader>()
                }
            }

        source.applySingleSchedulers().`as`(autoDisposeScope()).subscribe(
            Consumer<OptionalValue<Trader>> { it ->
                dismissLoadingDialog()

                // Only a present value closes the screen; the TraderEvent is posted before finish
                // so other subscribers learn of the removal.
                if (it.isPresent()) {
                    showToast("删除成功")

                    BkApp.eventBus.post(TraderEvent(it.get(), 2))

                    finish()
                }
            },
            Consumer<Throwable> {
                // Errors from the call or the local delete end here; the loading dialog is closed
                // in both the success and error branches.
                dismissLoadingDialog()

                showToast("删除失败")

                LogUtils.e("deleteSupplier failed->", it)
            }
        )
    }

    private fun addRecyclerDivider() {
        tradeItemDecoration?.let {
            tradeList.removeItemDecoration(it)
        }

        // Adds a gap above every row that follows an item of type 2
        tradeItemDecoration = object : RecyclerView.ItemDecoration() {
            private val colorDrawable = ColorDrawable(android.graphics.Color.TRANSPARENT)
            // 9dp converted to pixels once, when the decoration is created.
            private val dividerHeight = SizeUtils.dp2px(9f)

            // Keeps the adapter's data list as it is when the decoration is made, which is why a
            // new decoration is created after each load.
            private val dataList = tradeAdapter.data

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)

                val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                // Views not yet laid out can report -1 here; those keep their offsets unchanged.
                val position = layoutParams.viewLayoutPosition
                if (position > -1) {
                    if (position == 0) {
                        outRect.set(0, 0, 0, 0)
                    } else {
                        // Example: if the item at position 3 has type 2, the row at position 4
                        // gets a top offset of dividerHeight pixels, while position 0 never gets
                        // one.
                        val item = dataList[position - 1]
                        if (item.itemType == 2) {
                            outRect.set(0, dividerHeight, 0, 0)
                        } else {
                            outRect.set(0, 0, 0, 0)
                        }
                    }
                }
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val left = parent.paddingLeft
                // The gap spans the list's inner width, between its left and right padding.
                val right = parent.width - parent.paddingRight

                for (index in 0 until dataList.size) {
                    val item = dataList[index]

                    if (item.itemType == 2) {
                        val child = parent.getChildAt(index) ?: return
                        val params = child.layoutParams as RecyclerView.LayoutParams

                        // The transparent drawable covers the gap below a type-2 row, from just
                        // under the child's bottom margin to dividerHeight pixels lower.
                        val top = child.bottom + params.bottomMargin
                        val bottom = top + dividerHeight

                        colorDrawable.setBounds(left, top, right, bottom)

                        colorDrawable.draw(c)
                    }
                }
            }
        }

        // The property was assigned just above, so it is non-null here.
        tradeList.addItemDecoration(tradeItemDecoration!!)
    }
}
