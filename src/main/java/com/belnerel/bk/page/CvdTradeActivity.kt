/*
 * Shows the trades that match the books, projects, traders, date range and trade types passed in
 * the launching Intent. onCreate copies the extras into fields, builds the toolbar and list, then
 * loads the data and listens for events. Loading runs up to four database queries, chosen by which
 * project and trader selections were made. It merges and sorts the results, drops trades the user
 * may not see, and adds images, back money, inventory lines and trader names to each. The result
 * goes to the adapter, spacing between groups is then installed, and any TradeEvent closes the
 * screen.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import app.event.TradeEvent
import io.reactivex.Flowable
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_cvd_trade.*

class CvdTradeActivity : BaseActivity() {

    // Filled from the Intent and empty when the extra is missing; with no project or trader
    // selections at all, none of the four queries runs and the list stays empty.
    private lateinit var selBookIds: ArrayList<String>
    private lateinit var selProjectIds: ArrayList<String>
    private lateinit var selTraderIds: ArrayList<String>
    private lateinit var startDate: String
    private lateinit var endDate: String
    // 1 when startDate and endDate differ, 0 when they are equal; it only chooses the title's date
    // pattern.
    private var multiDay: Int = 0
    private lateinit var tradeTypes: List<Int>

    private lateinit var adapter: TradeListAdapter
    // Kept so the previous decoration can be removed before a new one is added after a reload.
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cvd_trade)

        val intent = intent
        // Must run before setupViews, because the title reads startDate and multiDay.
        intent.extract()
        setupViews()

        // Needs the adapter created in setupViews, since the success callback writes into it.
        loadTradeData()
        subscribeEvents()
    }

    // Missing lists become empty lists and missing dates become empty strings, so every lateinit
    // field is set once this returns.
    private fun Intent.extract() {
        selBookIds = getStringArrayListExtra(PARAM_SEL_BOOK) ?: arrayListOf()
        selProjectIds = getStringArrayListExtra(PARAM_SEL_PROJECT) ?: arrayListOf()
        selTraderIds = getStringArrayListExtra(PARAM_SEL_TRADER) ?: arrayListOf()
        startDate = getStringExtra(PARAM_START) ?: ""
        endDate = getStringExtra(PARAM_END) ?: ""
        tradeTypes = getIntegerArrayListExtra(PARAM_TRADE_TYPES) ?: arrayListOf()
        multiDay = if (startDate != endDate) 1 else 0
    }

    private fun setupViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        // A single-day range shows year, month and day; a multi-day range shows only the year and
        // month of startDate.
        ToolbarHelper.setTitleText(DateUtils.formatDateWithPattern(DateUtils.parseDate(startDate), if (multiDay == 0) "yyyy年MM月dd日" else "yyyy年MM月"))

        cvd_trade_list.layoutManager = LinearLayoutManager(this)
        adapter = TradeListAdapter()
        cvd_trade_list.adapter = adapter
        adapter.setEmptyView(R.layout.list_item_empty, cvd_trade_list)
        // Rows without a TradeListData or without data, such as group headers, are ignored by the
        // early returns.
        adapter.setOnItemClickListener { _, _, i ->
            val item = adapter.getItem(i) as TradeListData<TradeItemData>? ?: return@setOnItemClickListener
            val data = item.data ?: return@setOnItemClickListener
            // Types 0, 3 and 6 open the one-time detail screen and types 1, 2, 4 and 5 open the
            // other; any other type does nothing.
            when (data.type) {
                0, 3, 6 -> {
                    startActivity(TradeOneTimeDetailActivity.createTradeIntent(data))
                }
                1, 2, 4, 5 -> {
                    startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(data))
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun loadTradeData() {
        // Read once here and captured by the query lambdas below.
        val groupId = BkApp.currGroupId()
        BkDb.instance.bookDao()
        val tradeDao = BkDb.instance.tradeDao()
        val imageDao = BkDb.instance.imageDao()
        val inventoryRecordDao = BkDb.instance.inventoryRecordDao()
        val commodityDao = BkDb.instance.commodityDao()
        val traderDao = BkDb.instance.traderDao()
        val commodityUnitDao = BkDb.instance.commodityUnitDao()
        // Each DAO result is fetched with blockingGet inside the emitter, so the queries run one
        // after another on whatever thread subscribes to this Single.
        Single.create<List<TradeItemData>> { emitter ->
            val list: ArrayList<TradeItemData> = ArrayList()
            // ids carrying the marker select trades without a project / trader
            val proIds: ArrayList<String> = ArrayList()
            // An id starting with the marker is not a real id; it only turns on the query for
            // trades with no project.
            var proIdNull = false
            selProjectIds.forEach {
                if (it.startsWith("_noProject")) {
                    proIdNull = true
                } else {
                    proIds.add(it)
                }
            }
            val traderIds: ArrayList<String> = ArrayList()
            var traderIdNull = false
            selTraderIds.forEach {
                if (it.startsWith("_noTrader")) {
                    traderIdNull = true
                } else {
                    traderIds.add(it)
                }
            }
            // Each project/trader combination has its own query. For example, projects [marker,
            // P1] with traders [T1] give proIdNull true, proIds [P1] and traderIds [T1], so only
            // the second and fourth queries run and their rows are appended in that order.
            if (proIdNull && traderIdNull) {
                list.addAll(tradeDao.getCvdTradeDataWithProjectNullTraderNull(groupId, selBookIds, startDate, endDate, tradeTypes).blockingGet())
            }
            if (proIdNull && traderIds.isNotEmpty()) {
                list.addAll(tradeDao.getCvdTradeDataWithProjectNullTraderNotNull(groupId, selBookIds, traderIds, startDate, endDate, tradeTypes).blockingGet())
            }
            if (proIds.isNotEmpty() && traderIdNull) {
                list.addAll(tradeDao.getCvdTradeDataProjectNotNullTraderNull(groupId, selBookIds, proIds, startDate, endDate, tradeTypes).blockingGet())
            }
            if (proIds.isNotEmpty() && traderIds.isNotEmpty()) {
                list.addAll(tradeDao.getCvdTradeData(groupId, selBookIds, proIds, traderIds, startDate, endDate, tradeTypes).blockingGet())
            }
            // Swapping t1 and t2 sorts by date newest first; the check skips sorting when there
            // are fewer than two trades.
            if (list.size > 1) {
                list.sortWith { t1, t2 -> compareValues(t2.date, t1.date) }
            }
            emitter.onSuccess(list)
        }.toFlowable()
                .flatMap {
                    // Splits the list into single trades so each can be filtered and enriched,
                    // then toList collects them back into one list.
                    Flowable.fromIterable(it)
                }.filter {
                    // Admins and users allowed to query other members see everything; everyone
                    // else sees only their own trades.
                    BkApp.isAdmin() || BkApp.canQueryOtherMemberTrade() || it.userId == BkApp.currUserId()
                }.map {
                    it.imageList = imageDao.getImageByForeignId(it.tradeId).blockingGet()
                    when (it.type) {
                        // Back money is looked up only for types 1, 2, 4 and 5; a null typeId is
                        // passed as an empty string.
                        1, 2, 5, 4 -> it.backMoney = tradeDao.getTradeTotalBackMoney(groupId, it.tradeId, it.type, it.typeId ?: "")
                    }
                    // Each inventory record becomes a pair of commodity name and formatted amount
                    // followed by the unit name. Records whose commodity is not found are skipped,
                    // and inventoryRecordData is left untouched when there are no records.
                    val inventoryRecord: List<InventoryRecord> = inventoryRecordDao.queryInventoryRecordByTradeId(groupId, it.tradeId).blockingGet()
                    if (inventoryRecord.isNotEmpty()) {
                        val irData = ArrayList<Pair<String, String>>()
                        inventoryRecord.forEach {
                            commodityDao.queryForId(it.groupId, it.commodityId)?.let { com ->
                                val unitName = commodityUnitDao.queryUnitNameById(com.unitId)
                                irData.add(Pair(com.name, "${BkUtil.formatAmount(it.amount)}$unitName"))
                            }
                        }
                        it.inventoryRecordData = irData
                    }
                    // The trader name is looked up only when traderId is non-empty, which makes
                    // the non-null assertion hold.
                    if (!TextUtils.isEmpty(it.traderId)) {
                        it.traderName = traderDao.queryTraderNameById(it.traderId!!)
                    }
                    return@map it
                }.toList()
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    // Data must be set before setupItemDecoration, because the decoration takes
                    // its reference to adapter.data when it is created.
                    adapter.setGroupedData(it)
                    setupItemDecoration()
                }, {
                    // On failure a short toast is shown and the error is logged, and the list
                    // keeps its earlier contents.
                    ToastUtils.showShort("读取失败")
                    LogUtils.e("loadTradeData failed->", it)
                })
    }

    @SuppressLint("CheckResult")
    private fun subscribeEvents() {
        // Any TradeEvent on the app bus closes this screen; other event types are ignored.
        BkApp.eventBus.observeEvents()
                .`as`(autoDisposeScope())
                .subscribe {
                    when (it) {
                        is TradeEvent -> finish()
                    }
                }
    }

    private fun setupItemDecoration() {
        itemDecoration?.let {
            findViewById<RecyclerView>(R.id.pvd_trade_list).removeItemDecoration(it)
        }
        itemDecoration = object : RecyclerView.ItemDecoration() {
            private val divider = ColorDrawable(Color.TRANSPARENT)
            private val spacing = SizeUtils.dp2px(12f)

            // Captured when the decoration is built, which is why a new decoration is made after
            // every load.
            private val items = adapter.data

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val lp = view.layoutParams as RecyclerView.LayoutParams
                val pos = lp.viewAdapterPosition
                // Views with no adapter position (-1) keep the offsets set by super.
                if (pos > -1) {
                    if (pos == 0) {
                        outRect.set(0, 0, 0, 0)
                    } else {
                        // The gap depends on the row before this one. If items[3].itemType is 2,
                        // the view at position 4 gets a top offset of spacing (12dp), and every
                        // other row gets none.
                        val data = items[pos - 1]
                        if (data.itemType == 2) {
                            outRect.set(0, spacing, 0, 0)
                        } else {
                            outRect.set(0, 0, 0, 0)
                        }
                    }
                }
            }

            // Paints a transparent band, spacing high, below each type-2 row; it stops drawing as
            // soon as no child exists at that index.
            override fun onDraw(canvas: Canvas, p: RecyclerView, s: RecyclerView.State) {
                val left = p.paddingLeft
                val right = p.width - p.paddingRight
                (0 until items.size).forEach {
                    val data = items[it]
                    if (data.itemType == 2) {
                        val child = p.getChildAt(it) ?: return
                        val lp = child.layoutParams as RecyclerView.LayoutParams
                        val top = child.bottom + lp.bottomMargin
                        val bottom = top + spacing
                        divider.setBounds(left, top, right, bottom)
                        divider.draw(canvas)
                    }
                }
            }
        }
        cvd_trade_list.addItemDecoration(itemDecoration!!)
    }

    companion object {
        /**
         * Extra keys shared by createIntent, which writes them, and extract, which reads them.
         */
        private const val PARAM_SEL_BOOK = "PARAM_SEL_BOOK"
        private const val PARAM_SEL_PROJECT = "PARAM_SEL_PROJECT"
        private const val PARAM_SEL_TRADER = "PARAM_SEL_TRADER"
        private const val PARAM_START = "PARAM_START"
        private const val PARAM_END = "PARAM_END"
        private const val PARAM_TRADE_TYPES = "PARAM_TRADE_TYPES"

        fun createIntent(
                selBookIds: ArrayList<String>,
                selProjectIds: ArrayList<String>,
                selTraderIds: ArrayList<String>,
                startDate: String,
                endDate: String,
                tradeTypes: ArrayList<Int>
        ): Intent {
            // Built from the application context, so callers can create the Intent without an
            // Activity at hand.
            val intent = Intent(BkApp.appContext, CvdTradeActivity::class.java)
            intent.putExtra(PARAM_SEL_BOOK, selBookIds)
            intent.putExtra(PARAM_SEL_PROJECT, selProjectIds)
            intent.putExtra(PARAM_SEL_TRADER, selTraderIds)
            intent.putExtra(PARAM_START, startDate)
            intent.putExtra(PARAM_END, endDate)
            intent.putExtra(PARAM_TRADE_TYPES, tradeTypes)
            return intent
        }
    }
}
