/*
 * Lists the trades behind one pie-chart slice, limited to the chosen books, projects and traders
 * and a date range, and opens a trade's detail screen on tap. buildIntent packs the inputs as
 * extras. In onCreate, readIntent unpacks them, initViews fills the header and wires the list,
 * loadTradeData fetches the first page, and the event bus subscription starts. Each page is one
 * RxJava chain: queryTradeData selects and filters rows, canViewTrade drops rows the user may not
 * see, fillTradeDetails adds images, back money, inventory lines and trader name, and onDataLoaded
 * hands the list to the adapter. The adapter's current data is shared state: it sets the next
 * page's end date and the spacing that refreshItemDecoration applies.
 */
package com.belnerel.bk.page

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.TradeEvent
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.bean.db.PieViewListData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.dao.BillTypeDao
import com.belnerel.bk.db.dao.CommodityDao
import com.belnerel.bk.db.dao.CommodityUnitDao
import com.belnerel.bk.db.dao.ImageDao
import com.belnerel.bk.db.dao.InventoryRecordDao
import com.belnerel.bk.db.dao.TradeDao
import com.belnerel.bk.db.dao.TraderDao
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ToolbarHelper
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.util.ArrayList
import java.util.Calendar
import java.util.Comparator

class PvdTradeActivity: BaseActivity() {
    private lateinit var pvd: PieViewListData
    private lateinit var selBookIds: ArrayList<String>
    private lateinit var selProjectIds: ArrayList<String>
    private lateinit var selTraderIds: ArrayList<String>
    private lateinit var startDate: String
    private lateinit var endDate: String
    // 0:饼图总的点击；1：账单类型
    private var type: Int = -1
    /**
     * Passed unchanged to both trade queries as their last argument; -1 when the extra is absent.
     */
    private var tradeType: Int = -1

    private lateinit var adapter: TradeListAdapter
    /**
     * Last decoration added by refreshItemDecoration, kept so it can be removed before the next
     * one is added; null until the first page arrives.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    companion object {

        /**
         * Keys written here must match those read in readIntent. The id lists may hold marker ids
         * containing _noProject or _noTrader, which queryTradeData treats as a selection of rows
         * without a project or without a trader.
         */
        fun buildIntent(pvd: PieViewListData
                        , selBookIds: ArrayList<String>
                        , selProjectIds: ArrayList<String>
                        , selTraderIds: ArrayList<String>
                        , startDate: String
                        , endDate: String
                        , type: Int
                        , tradeType: Int): Intent {
            val intent = Intent(BkApp.appContext, PvdTradeActivity::class.java)
            intent.putExtra("PARAM_PVD", pvd)
            intent.putExtra("PARAM_SEL_BOOK", selBookIds)
            intent.putExtra("PARAM_SEL_PROJECT", selProjectIds)
            intent.putExtra("PARAM_SEL_TRADER", selTraderIds)
            intent.putExtra("PARAM_START", startDate)
            intent.putExtra("PARAM_END", endDate)
            intent.putExtra("PARAM_TYPE", type)
            intent.putExtra("PARAM_TRADE_TYPE", tradeType)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pvd_trade_activity)

        readIntent(intent)
        initViews()
        loadTradeData()
        subscribeEvents()
    }

    private fun readIntent(intent: Intent) {
        // Missing extras fall back to empty values so every lateinit field is set; only a missing
        // or -1 type closes the screen.
        pvd = intent.getParcelableExtra("PARAM_PVD") ?: PieViewListData()
        selBookIds = intent.getStringArrayListExtra("PARAM_SEL_BOOK") ?: arrayListOf()
        selProjectIds =
            intent.getStringArrayListExtra("PARAM_SEL_PROJECT") ?: arrayListOf()
        selTraderIds = intent.getStringArrayListExtra("PARAM_SEL_TRADER") ?: arrayListOf()
        startDate = intent.getStringExtra("PARAM_START") ?: ""
        endDate = intent.getStringExtra("PARAM_END") ?: ""
        type = intent.getIntExtra("PARAM_TYPE", -1)
        tradeType = intent.getIntExtra("PARAM_TRADE_TYPE", -1)
        // finish() only schedules the close; onCreate still goes on to initViews, loadTradeData
        // and subscribeEvents.
        if (type == -1) {
            showActivityToast("数据异常")
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("分类详情")
        val name = findViewById<TextView>(R.id.name)
        val money = findViewById<TextView>(R.id.tv_money)
        name.text = pvd.name
        money.text = BkUtil.formatMoney(pvd.money)
        // 时间
        val timeStart = DateUtils.parseDate(startDate)
        val timeEnd = DateUtils.parseDate(endDate)
        val start = DateUtils.formatDateWithPattern(timeStart, "yyyy.MM.dd")
        val ended = DateUtils.formatDateWithPattern(timeEnd, "yyyy.MM.dd")

        var tSel = findViewById<TextView>(R.id.sel_time)
        tSel.text = "时间：$start-$ended"

        // RecyclerView
        findViewById<RecyclerView>(R.id.pvd_trade_list).also {
            it.layoutManager = LinearLayoutManager(this@PvdTradeActivity)
            adapter = TradeListAdapter()
            it.adapter = adapter
        }
        // Load-more and the first load share loadTradeData; the page boundary comes from the rows
        // the adapter already holds.
        adapter.setOnLoadMoreListener({ loadMore() }, findViewById(R.id.pvd_trade_list))
        adapter.setEmptyView(R.layout.cmn_empty_view, findViewById(R.id.pvd_trade_list))
        adapter.setOnItemClickListener { _, _, position ->
            onItemClick(position)
        }
    }

    private fun loadMore() {
        loadTradeData()
    }

    private fun onItemClick(position: Int) {
        // Rows whose data is null ignore taps.
        val tld = adapter.getItem(position) ?: return
        val tid = tld.data ?: return
        // Types 0, 3 and 6 open the single-time detail, and types 1, 2, 4 and 5 open the
        // multi-time detail; any other type does nothing. The second set is the same one
        // fillTradeDetails fetches back money for.
        when(tid.type) {
            0, 3, 6 -> {
                val intent = TradeOneTimeDetailActivity.createTradeIntent(tid)
                startActivity(intent)
            }
            1, 2,4, 5 -> {
                val intent = TradeMoreOneTimeDetailActivity.newDetailIntent(tid)
                startActivity(intent)
            }
            else -> {}
        }
    }

    private fun loadTradeData() {
        // Upper date bound of the query. For the first page it is midnight of the day after
        // endDate, so the whole end day is covered. For later pages it is the date of the last
        // loaded row, so paging walks backward in time.
        var endDateOfQuery: String? = null
        val adapterData = adapter.data
        if (adapterData.isNotEmpty()) {
            val tld = adapterData[adapterData.size - 1]
            endDateOfQuery = tld.data?.date
        } else {
            val d = DateUtils.parseDate(endDate)
            val c = DateUtils.getZeroTimeCalendar()
            c.time = d
            c.add(Calendar.DATE, 1)
            val d1 = c.time
            endDateOfQuery = DateUtils.formatDate(d1)
        }

        val curGroupId = BkApp.currGroupId()
        val db = BkDb.getInstance()
        db.bookDao()
        val tradeDao = db.tradeDao()
        val billTypeDao = db.billTypeDao()
        val imageDao = db.imageDao()
        val recordDao = db.inventoryRecordDao()
        val commodityDao= db.commodityDao()
        val traderDao = db.traderDao()
        val commodityUnitDao = db.commodityUnitDao()

        val end = endDateOfQuery

        // Single.create runs queryTradeData on subscription. It blocks on the DAO and reports
        // through the emitter; an exception thrown inside reaches onLoadError.
        val d: Single<List<TradeItemData>> = Single.create<List<TradeItemData>> {
            queryTradeData(tradeDao, curGroupId, end, billTypeDao, it)
        }

        // The list is flattened into single rows so each can be filtered and filled, then
        // collected back into one list. The order from queryTradeData is kept because there is
        // only one inner source.
        val dSub = d.toFlowable().flatMap { toObservable(it) }
            .filter { canViewTrade(it) }
            .map { fillTradeDetails(imageDao, tradeDao, curGroupId, recordDao, traderDao, commodityDao, commodityUnitDao, it) }
            .toList()
        // The subscription is bound to autoDisposeScope(); failures show a toast and are logged.
        dSub
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ trades ->
                onDataLoaded(trades)
            }, {
                onLoadError(it)
            })
    }

    private fun canViewTrade(tid: TradeItemData): Boolean {
        // Non-admins without permission to see other members' trades see only their own rows;
        // everyone else sees all rows.
        if (!BkApp.isAdmin() && !BkApp.canQueryOtherMemberTrade()) {
            return (tid.userId == BkApp.currUserId())
        }
        return true
    }

    /**
     * Every lookup here blocks, so this runs inside the RxJava chain on whatever thread it is
     * subscribed on.
     */
    private fun fillTradeDetails(
        imageDao: ImageDao,
        tradeDao: TradeDao,
        curGroupId: String,
        recordDao: InventoryRecordDao,
        traderDao: TraderDao,
        commodityDao: CommodityDao,
        commodityUnitDao: CommodityUnitDao,
        tid: TradeItemData
    ): TradeItemData {
        // 获取图片
        tid.imageList =
            imageDao.getImageByForeignId(tid.tradeId).blockingGet()
        // 是否有退款
        if (tid.type == 1 || tid.type == 2 || tid.type == 5 || tid.type == 4) {
            // Only types 1, 2, 4 and 5 get back money; a missing typeId is passed as an empty
            // string.
            tid.backMoney =
                tradeDao.getTradeTotalBackMoney(curGroupId, tid.tradeId, tid.type, tid.typeId ?: "")
        }
        // 获取存货详情
        val records = recordDao.queryInventoryRecordByTradeId(curGroupId, tid.tradeId).blockingGet()
        // With no records, inventoryRecordData is left as it was. Records whose commodity is not
        // found are skipped. Each entry pairs the commodity name with the formatted amount
        // followed by the unit name, so an amount formatted as 3 with unit kg gives 3kg.
        if (records.isNotEmpty()) {
            val recordList = ArrayList<Pair<String, String>>()
            for (itemRecord in records) {
                val commodity = commodityDao.queryForId(itemRecord.groupId, itemRecord.commodityId) ?: continue
                // 单位
                val unitName = commodityUnitDao.queryUnitNameById(commodity.unitId)
                recordList.add(Pair(commodity.name, "${BkUtil.formatAmount(itemRecord.amount)}${unitName}"))
            }
            tid.inventoryRecordData = recordList
        }
        // 获取交易方
        val traderId = tid.traderId
        // isEmpty covers both null and empty, which is what makes the !! below hold.
        if (!TextUtils.isEmpty(traderId)) {
            tid.traderName = traderDao.queryTraderNameById(traderId!!)
        }
        return tid
    }
    private fun onDataLoaded(trades: List<TradeItemData>) {
        adapter.setGroupedData(trades)
        refreshItemDecoration()

        // An empty page tells the adapter there is nothing more to load; any non-empty page allows
        // another load-more.
        if (trades.isEmpty()) {
            adapter.loadMoreEnd(true)
        } else {
            adapter.loadMoreComplete()
        }
    }

    private fun onLoadError(it: Throwable?) {
        showActivityToast("读取失败")
        LogUtils.e("loadTradeData failed->", it)
    }

    /**
     * Splits each selection into marker ids and real ids, then fetches candidate rows for the date
     * range. A row is kept only if it matches an enabled combination: no project and no trader, no
     * project with a selected trader, a selected project with no trader, or a selected project
     * with a selected trader. A combination is enabled only when the matching marker or real ids
     * were selected.
     */
    private fun queryTradeData(tradeDao: TradeDao, curGroupId: String, end: String?, billTypeDao: BillTypeDao, it: SingleEmitter<List<TradeItemData>>) {
        val resultList = ArrayList<TradeItemData>()
        val haveProjectId = ArrayList<String>()
        var haveNoProjectId: String? = null
        // Only the last marker id is remembered, but only whether one is present is used.
        selProjectIds.forEach { id ->
            if (id.contains("_noProject")) {
                haveNoProjectId = id
            } else {
                haveProjectId.add(id)
            }
        }

        val haveTraderId = ArrayList<String>()
        var haveNoTraderId: String? = null
        selTraderIds.forEach { id ->
            if (id.contains("_noTrader")) {
                haveNoTraderId = id
            } else {
                haveTraderId.add(id)
            }
        }

        // 分类
        var tmp = emptyList<TradeItemData>()
        // Type 0 queries every row of the chosen books. Any other type first resolves the bill
        // type ids named pvd.name in those books and queries by them. Both queries use startDate
        // and the computed end bound.
        if (type == 0) {
            // 饼图总的点击
            tmp =
                tradeDao.getPvdTradeTotalData(curGroupId, selBookIds, startDate, end!!, 7, tradeType).blockingGet()
        } else {
            // 账单类型
            val billTypeIds = billTypeDao.getBillIdsInBooksWithName(selBookIds, pvd.name!!)
            tmp = tradeDao.getPvdTradeBillTypeData(curGroupId, selBookIds, billTypeIds, startDate, end!!, 7, tradeType).blockingGet()
        }
        // Example: for projects [p1, x_noProject] and traders [t1], haveNoProjectId is set,
        // haveProjectId is [p1], haveTraderId is [t1] and haveNoTraderId stays null. Only rows
        // with trader t1 and either no project or project p1 are kept.
        if (haveNoProjectId != null) {
            if (haveNoTraderId != null) {
                tmp.forEach { item ->
                    if (TextUtils.isEmpty(item.projectId) && TextUtils.isEmpty(item.traderId)) {
                        resultList.add(item)
                    }
                }
            }
            if (haveTraderId.isNotEmpty()) {
                tmp.forEach { item ->
                    if (TextUtils.isEmpty(item.projectId)) {
                        // Membership is checked against the full selection list, marker ids
                        // included.
                        if (item.traderId?.let { selTraderIds.contains(it) } == true) {
                            resultList.add(item)
                        }
                    }
                }
            }
        }
        if (haveProjectId.isNotEmpty()) {
            if (haveNoTraderId != null) {
                tmp.forEach { item ->
                    if (TextUtils.isEmpty(item.traderId)) {
                        if (item.projectId?.let { selProjectIds.contains(it) } == true) {
                            resultList.add(item)
                        }
                    }
                }
            }
            if (haveTraderId.isNotEmpty()) {
                tmp.forEach { item ->
                    if (item.traderId?.let { selTraderIds.contains(it) } == true) {
                        if (item.projectId?.let { selProjectIds.contains(it) } == true) {
                            resultList.add(item)
                        }
                    }
                }
            }
        }
        // Newest first by date, which matches the backward paging that takes the last row's date
        // as the next bound.
        if (resultList.size > 1) {
            resultList.sortWith(Comparator { o1, o2 ->
                compareValues(o2.date, o1.date)
            })
        }
        // If neither a marker nor a real id is selected for projects, or likewise for traders, the
        // result is empty.
        it.onSuccess(resultList)
    }

    private fun toObservable(trades: List<TradeItemData>): Flowable<TradeItemData> {
        return Flowable.fromIterable(trades)
    }

    private fun subscribeEvents() {
        BkApp.eventBus.observeEvents()
            .`as`(autoDisposeScope())
            .subscribe { onBusEvent(it) }
    }

    /**
     * Any TradeEvent on the app bus closes this screen; other events are ignored.
     */
    private fun onBusEvent(it: Any?) {
        if (it is TradeEvent) {
            finish()
        }
    }

    private fun refreshItemDecoration() {
        // The old decoration is removed first; otherwise each page load would stack another one
        // and apply the offsets repeatedly.
        if (itemDecoration != null) {
            this.findViewById<RecyclerView>(R.id.pvd_trade_list).removeItemDecoration(itemDecoration!!)
        }

        itemDecoration = object : RecyclerView.ItemDecoration() {
            // Holds the adapter's data list as it is at this moment; the cast assumes every row is
            // a TradeListData of TradeItemData.
            private val items: List<TradeListData<TradeItemData>> = adapter.data as List<TradeListData<TradeItemData>>
            private val dividerHeight = SizeUtils.dp2px(12.0f)
            private val dividerDrawable: ColorDrawable = ColorDrawable(Color.TRANSPARENT)

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val lp = view.layoutParams as RecyclerView.LayoutParams
                val p = lp.viewAdapterPosition
                // A position of -1 means the view is not bound to an adapter position, and its
                // rect is left as super set it.
                if (p > -1) {
                    if (p == 0) {
                        outRect.set(0, 0, 0, 0)
                    } else {
                        // A row gets a 12dp top gap when the row before it has itemType 2. For
                        // rows of types [1, 2, 1], only position 2 is offset.
                        val c = items[p - 1].itemType
                        if (c == 2) {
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

                // Paints a band below each itemType-2 row, using the list index as the child index
                // and stopping at the first index that has no child. The band covers the gap that
                // getItemOffsets adds to the following row.
                for (i in 0..items.size - 1) {
                    val itemType = items[i].itemType
                    if (itemType == 2) {
                        val view = parent.getChildAt(i) ?: break

                        val lp = view.layoutParams as RecyclerView.LayoutParams

                        val top = view.bottom + lp.bottomMargin
                        val bottom = top + dividerHeight

                        dividerDrawable.bounds = Rect(left, top, right, bottom)
                        dividerDrawable.draw(c)
                    }
                }
            }
        }
        this.findViewById<RecyclerView>(R.id.pvd_trade_list).addItemDecoration(itemDecoration!!)
    }
}
