/*
 * Shows one warehouse. It reads the id from the launching intent and loads the warehouse from the
 * local database; if the warehouse is missing, the page toasts and finishes. Once loaded, it
 * builds a two-tab pager and shows the total stock value. It also listens on the app event bus to
 * recompute that value or reload the warehouse. The edit sheet leads either to the modify screen
 * or, after a confirmation dialog, to a network delete. That delete keeps at least one warehouse
 * per group, stores the server result locally, posts a WarehouseEvent and finishes. Back closes
 * the overlaid search fragment before leaving the page.
 */
package com.belnerel.bk.page.commodity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.belnerel.bk.bean.net.WarehouseDeleteResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.BkImageView
import com.bossbk.tablayout.QMUITabSegment
import com.bossbk.tablayout.SimpleOnTabSelectedListener
import app.dialog.VerifyCodeDialog
import app.event.CommodityEvent
import app.event.InventoryRecordEvent
import app.event.WarehouseEvent
import java.io.IOException
import io.reactivex.Single
import io.reactivex.SingleEmitter
import com.jaeger.library.StatusBarUtil
import io.reactivex.functions.Consumer
import com.blankj.utilcode.util.NetworkUtils

/**
 * 仓库详情页面。
 */
class WarehouseDetailActivity : BaseActivity(), View.OnClickListener {

    //region fields

    lateinit var mWarehouse: Warehouse


    private var pagerAdapter: WarehousePagerAdapter? = null
    /**
     * Created on the first search click and set back to null on close, so each reopen builds a new
     * instance; onBackPressed treats a non-null, added fragment as open.
     */
    private var searchFragment: WarehouseCommoditySearchFragment? = null

    //endregion

    //region life cycle

    //Activity life cycle.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warehouse_detail)

        //warehouseId
        val intent = intent
        // This either sets mWarehouse or calls finish(). finish() does not stop onCreate, so the
        // check below returns early; otherwise the later steps would read the unset lateinit field
        // and throw.
        loadWarehouseFromIntent(intent)
        // 仓库不存在时页面已关闭。
        if (!this::mWarehouse.isInitialized) {
            return
        }

        // 初始化view。
        initViews()

        // 加载库存总金额
        reloadTotalMoney()

        // 监听eventBus
        registerEventBus()
    }

    //endregion

    //region load warehouse

    // 加载warehouse。
    private fun loadWarehouseFromIntent(intent: Intent) {
        val warehouseId = intent.getStringExtra("PARAM_WAREHOUSE_ID")
        // A missing extra is queried as an empty id. Only a null result from queryForId leads to
        // the toast and finish, and then mWarehouse stays unset.
        val wtmp = BkDb.instance.warehouseDao()
            .queryForId(warehouseId ?: "")
        if (wtmp == null) {
            showActivityToast("数据异常")
            finish()
        } else {
            mWarehouse = wtmp
        }
    }

    //endregion

    //region views

    // 设置view。
    private fun initViews() {
        setTransparentStatusBar(this)
        // 调整toolbar。
        val statusBarHeight = BarUtils.getStatusBarHeight()
        // The status bar was just made transparent, so the toolbar is padded by its height to keep
        // its content below it.
        findViewById<View>(R.id.toolbar).setPadding(0, statusBarHeight, 0, 0)
        //设置仓库名称。
        val title = findViewById<TextView>(R.id.warehouse)
        title.text = mWarehouse.name

        // 设置fragment。
        val tabSegment = findViewById<QMUITabSegment>(R.id.tab_title)
        tabSegment.addTab(QMUITabSegment.Tab("库存产品"))
        tabSegment.addTab(QMUITabSegment.Tab("库存流水"))
        tabSegment.setDefaultSelectedColor(ContextCompat.getColor(this, R.color.b6))
        tabSegment.setDefaultNormalColor(ContextCompat.getColor(this, R.color.b5))
        tabSegment.setTabTextSize(SizeUtils.dp2px(15f))
        // The listener's onTabSelected is empty, so tab changes act only through the pager link
        // below.
        tabSegment.addOnTabSelectedListener(TabSelectedListener())
        val manager = supportFragmentManager
        // The adapter's pages are the commodity list, then the record list, matching the two tabs
        // added above, so tab index equals page index.
        pagerAdapter = WarehousePagerAdapter(manager)
        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = pagerAdapter
        findViewById<QMUITabSegment>(R.id.tab_title).setupWithViewPager(pager, false)
        findViewById<QMUITabSegment>(R.id.tab_title).selectTab(0)

        // 设置监听事件。
        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.search).setOnClickListener(this)
        findViewById<View>(R.id.edit).setOnClickListener(this)
    }

    //endregion

    //region total money

    //刷新仓库总值。
    private fun reloadTotalMoney() {
        // Called from onCreate and from the event handlers in registerEventBus, so each data
        // change recomputes the whole total.
        loadTotalMoney()
    }

    // 读取库存总金额。
    private fun loadTotalMoney() {
        val scope = autoDisposeScope<Double>()
        BkDb.instance.warehouseDao()
                .getWarehouseMoney(
                    BkApp.currGroupId(),
                    mWarehouse.warehouseId
                )
                .map { warehouseTempDataList ->
                    var totalLeftMoney = 0.0
                    for (data in warehouseTempDataList) {
                        // For example, rows (amount 3, priceIn 2.5) and (amount 4, priceIn 10.0)
                        // give 7.5 + 40.0 = 47.5; an empty list gives 0.0.
                        totalLeftMoney += data.amount * data.priceIn
                    }
                    totalLeftMoney
                }.applySingleSchedulers()
            .`as`(scope)
            .subscribe(Consumer { totalLeftMoney -> showTotalMoney(this@WarehouseDetailActivity, totalLeftMoney) },
            Consumer { throwable -> onTotalMoneyError(this@WarehouseDetailActivity, throwable) })
    }

    // 展示总金额。
    private fun showTotalMoney(activity: WarehouseDetailActivity, totalLeftMoney: Double) {
        // The text is replaced on each successful load, so the latest result wins.
        activity.findViewById<TextView>(R.id.total_left_money).text =
            BkUtil.formatMoney(totalLeftMoney)
    }

    //读取库存总金额失败。
    private fun onTotalMoneyError(activity: WarehouseDetailActivity, throwable: Throwable) {
        // On failure the previous total text stays as it was; only a toast and a log entry are
        // produced.
        showActivityToast("读取失败")
        LogUtils.e("getWarehouseMoney failed->", throwable)
    }

    //endregion

    //region search

    // 点击搜索按钮。
    private fun showSearchFragment() {
        if (searchFragment == null) {
            searchFragment = WarehouseCommoditySearchFragment()
        }
        // The fragment is shown inside R.id.root, over the pager.
        showFragment(this, searchFragment!!, R.id.root)
        // Light status-bar icons are used only outside dark mode, while closeSearchFragment always
        // sets dark mode back.
        if (!BkUtil.isDarkMode()) {
            StatusBarUtil.setLightMode(this)
        }
    }

    // 关闭搜索fragment。
    fun closeSearchFragment() {
        // Public, unlike the other helpers; onBackPressed calls it while the fragment is added.
        hideFragment(this, searchFragment, R.id.root)
        StatusBarUtil.setDarkMode(this)
        // Clearing the field makes the next search click build a fresh fragment and tells
        // onBackPressed that search is closed.
        searchFragment = null
    }

    //endregion

    //region edit

    // 点击编辑按钮。
    private fun showEditDialog() {
        val dialog = BkUtil.createDialog(
            this,
            layoutId = R.layout.bottom_sheet_warehouse_edit
        )
        // Both sheet actions dismiss the sheet first; visitors then get the login prompt instead
        // of the action.
        dialog.findViewById<View>(R.id.edit).setOnClickListener { v ->
            dialog.dismiss()
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(this)
                return@setOnClickListener
            }
            startActivity(WarehouseActivity.createModifyIntent(mWarehouse))
        }
        dialog.findViewById<View>(R.id.remove)
            .setOnClickListener { v ->
                dialog.dismiss()
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this)
                    return@setOnClickListener
                }
                showDeleteConfirmDialog()

            }
        dialog.show()
    }

    // 点击删除warehouse。
    private fun showDeleteConfirmDialog() {
        val confirmDialog = VerifyCodeDialog(this)
        // deleteWarehouse runs only when the dialog's delete action fires.
        confirmDialog.setDeleteAction { deleteWarehouse() }.show()
    }

    // 删除仓库。
    private fun deleteWarehouse() {
        // The connectivity check runs before the Single is built, so no request starts when
        // offline.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        val scope = autoDisposeScope<OptionalValue<Warehouse>>()
        // The body runs deleteWarehouseInBackground, which makes a blocking execute() call.
        // Anything it throws reaches onDeleteError, because Single.create routes thrown exceptions
        // to the error path.
        Single.create<OptionalValue<Warehouse>> { emitter ->
            deleteWarehouseInBackground(
                this@WarehouseDetailActivity,
                emitter
            )
        }.applySingleSchedulers()
            .`as`(scope)
            .subscribe(
                Consumer { activity -> onDeleteSuccess(this@WarehouseDetailActivity, activity) },
                Consumer { item -> onDeleteError(this@WarehouseDetailActivity, item) })
    }

    // 在后台删除仓库。
    @Throws(IOException::class)
    private fun deleteWarehouseInBackground(
        activity: WarehouseDetailActivity,
        emitter: SingleEmitter<OptionalValue<Warehouse>>
    ) {
        val warehouseDetail = BkDb.instance.warehouseDao()
        val warehouseList =
            warehouseDetail.getAllWarehouses(BkApp.currGroupId())
        // If exactly one warehouse exists, an empty value is emitted, so onDeleteSuccess does
        // nothing and the page stays open. A null list skips this check.
        if (warehouseList?.size == 1) {
            showActivityToast("至少保留一个仓库")
            emitter.onSuccess(OptionalValue.empty<Warehouse>())
            return
        }
        val resultCall = BkApp.apiService
            .deleteWarehouse(activity.mWarehouse)
        // execute() runs the request synchronously and returns the HTTP response.
        val response = resultCall.execute()
        if (response.isSuccessful) {
            // The body is saved to a file under the name "deleteWarehouse" and parsed with
            // Jackson. A missing body throws here and ends in onDeleteError.
            val bytes = response.body()!!.bytes()
            val tmpFile = BkUtil.saveBytesToFile(bytes, "deleteWarehouse")
            val sameGroupResult = BkApp.bkJackson
                .readValue<WarehouseDeleteResult>(tmpFile, WarehouseDeleteResult::class.java)
            val db = BkDb.instance
            val detailDao = db.warehouseDao()
            // The local database is updated from the server result before success is emitted, so
            // later reads see the deletion.
            detailDao.deleteWarehouse(sameGroupResult)
            // If the result carries no warehouse, the empty value means no success toast, no event
            // and no finish.
            emitter.onSuccess(OptionalValue.ofNullable(sameGroupResult.warehouse))
        } else {
            // A non-success HTTP status is reported as an error, so onDeleteError shows the
            // failure toast and the page stays open.
            emitter.onError(IOException("deleteWarehouse failed with HTTP " + response.code()))
        }
    }

    //删除success。
    private fun onDeleteSuccess(activity: WarehouseDetailActivity, warehouse: OptionalValue<Warehouse>?) {
        // Only a present value toasts, posts the deleted warehouse as a WarehouseEvent and closes
        // the page.
        if (warehouse!!.isPresent) {
            showActivityToast("删除成功")
            BkApp.eventBus.post(WarehouseEvent(warehouse.get()))
            activity.finish()
        }
    }

    private //删除error。
    fun onDeleteError(activity: WarehouseDetailActivity, item: Throwable) {
        // The page stays open, so the user can retry from the edit sheet.
        showActivityToast("删除失败")
        LogUtils.e("deleteWarehouse failed->", item)
    }

    //endregion

    //region other

    override fun onBackPressed() {
        // Back first closes the search fragment when it exists and is added; otherwise it
        // leaves the page.
        if (searchFragment != null && searchFragment!!.isAdded) {
            closeSearchFragment()
            return
        }
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        // The clicked view is compared against each looked-up view in turn; only these three views
        // are registered with this listener.
        if (v == findViewById<ImageView>(R.id.back)) {
            onBackPressed()
        } else if (v == findViewById<BkImageView>(R.id.search)) {
            showSearchFragment()
        } else if (v == findViewById<BkImageView>(R.id.edit)) {
            // Members flagged by currGroupMemberCantBk get a tip, and the edit sheet never opens.
            if (BkApp.currGroupMemberCantBk()) {
                BkUtil.showMemberCantBkTip(this)
                return
            }
            showEditDialog()
        }
    }


    private fun registerEventBus() {
        // 监听event。
        val scope = autoDisposeScope<Any>()
        // Commodity and inventory-record events only recompute the total. A WarehouseEvent
        // re-reads this warehouse by id and refreshes the name and total; if the row is gone, the
        // handler returns and nothing changes.
        BkApp.eventBus.observeEvents()
            .`as`(scope)
            .subscribe { `object` ->
                if (`object` is CommodityEvent
                    || `object` is InventoryRecordEvent
                ) {
                    //有数据修改。
                    this.reloadTotalMoney()
                } else if (`object` is WarehouseEvent) {
                    val updateWarehouse = BkDb.instance.warehouseDao()
                        .queryForId(mWarehouse.warehouseId)
                        ?: return@subscribe
                    mWarehouse = updateWarehouse
                    findViewById<TextView>(R.id.warehouse).text = mWarehouse.name
                    this.reloadTotalMoney()
                }
            }
    }

    //endregion

    //region companion object

    /**
     * The two tabs: the warehouse's commodities, then its inventory records.
     */
    class WarehousePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Both fragments are built once per adapter, and getItem returns the same instances: index
         * 0 is the commodity list, index 1 the record list.
         */
        private val fragments = listOf<Fragment>(WarehouseCommodityListFragment(), WarehouseInventoryRecordFragment())

        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getCount(): Int = fragments.size
    }

    /**
     * Empty handler; selecting a tab triggers no extra work.
     */
    class TabSelectedListener : SimpleOnTabSelectedListener() {
        override fun onTabSelected(index: Int) {

        }

    }

    companion object {
        /**
         * create this activity's intent.
         *
         * @param warehouseId warehouse id
         */
        fun createIntent(warehouseId: String): Intent {
            val intent = Intent(BkApp.appContext, WarehouseDetailActivity::class.java)
            // The key must match the one loadWarehouseFromIntent reads; otherwise the page finds
            // no warehouse and closes.
            intent.putExtra("PARAM_WAREHOUSE_ID", warehouseId)
            return intent
        }
    }

    //endregion
}
