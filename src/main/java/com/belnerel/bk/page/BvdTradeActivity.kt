/*
 * Shows the trades behind one selected entry, filtered by the chosen books, projects, date range
 * and trade type, and loads them one page at a time. newIntent packs the extras and readIntent
 * unpacks them under the same keys. onCreate must call readIntent before initViews, and initViews
 * before loadTradeData, because both later steps read lateinit fields set earlier. Each load
 * builds its trade list from blocking DAO queries inside a Single, sorts it newest first and
 * filters it by permission. It then adds images, back money, inventory and trader names to each
 * item before handing the page to the adapter and rebuilding the item decoration.
 */
package com.belnerel.bk.page

import io.reactivex.Flowable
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
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.bean.db.BarViewListData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import app.event.TradeEvent
import io.reactivex.Single
import java.util.Calendar

class BvdTradeActivity : BaseActivity() {

    /**
     * Source of the header name and money and of the trader filter. Its traderId decides which
     * trader branch the queries take.
     */
    private lateinit var bvd: BarViewListData
    private lateinit var startDate: String
    private lateinit var endDate: String

    private lateinit var adapter: TradeListAdapter
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * Passed unchanged to every trade query; selProjectIds is split into a no-project flag and
     * real project ids in loadTradeData.
     */
    private lateinit var selBookIds: ArrayList<String>
    private lateinit var selProjectIds: ArrayList<String>
    /**
     * Falls back to -1 when the extra is missing, and is passed as-is to every query.
     */
    private var tradeType: Int = 0

    companion object {
        /**
         * The extra keys here must match those read in readIntent, or that method silently falls
         * back to its defaults.
         */
        fun newIntent(
            bvd: BarViewListData,
            selBookIds: ArrayList<String>,
            selProjectIds: ArrayList<String>,
            startDate: String,
            endDate: String,
            tradeType: Int
        ): Intent {
            return Intent(BkApp.appContext, BvdTradeActivity::class.java).apply {
                putExtra("PARAM_BVD", bvd)
                putExtra("PARAM_SEL_BOOK", selBookIds)
                putExtra("PARAM_SEL_PROJECT", selProjectIds)
                putExtra("PARAM_START", startDate)
                putExtra("PARAM_END", endDate)
                putExtra("PARAM_TRADE_TYPE", tradeType)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bvd_trade)

        readIntent(intent)
        initViews()
        loadTradeData()
        registerEventBus()
    }

    private fun readIntent(intent: Intent) {
        // A missing extra yields an empty entry, empty id lists, today's date for both bounds, and
        // -1 for the trade type.
        bvd = intent.getParcelableExtra("PARAM_BVD") ?: BarViewListData()
        selBookIds = intent.getStringArrayListExtra("PARAM_SEL_BOOK") ?: arrayListOf()
        selProjectIds = intent.getStringArrayListExtra("PARAM_SEL_PROJECT") ?: arrayListOf()
        startDate = intent.getStringExtra("PARAM_START") ?: DateUtils.formatToday()
        endDate = intent.getStringExtra("PARAM_END") ?: DateUtils.formatToday()
        tradeType = intent.getIntExtra("PARAM_TRADE_TYPE", -1)
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText(bvd.name + "-交易记录")
        findViewById<TextView>(R.id.bvd_name).text = bvd.name
        findViewById<TextView>(R.id.bvd_money).text = BkUtil.formatMoney(bvd.money)
        val startLabel = DateUtils.formatDateWithPattern(DateUtils.parseDate(startDate), "yyyy.MM.dd")
        val endLabel = DateUtils.formatDateWithPattern(DateUtils.parseDate(endDate), "yyyy.MM.dd")
        findViewById<TextView>(R.id.sel_time).text = "时间：$startLabel-$endLabel"

        findViewById<RecyclerView>(R.id.bvd_trade_list).layoutManager = LinearLayoutManager(this)
        // The load-more listener calls loadTradeData again, which uses adapter.data to decide
        // where the next page starts.
        adapter = TradeListAdapter().apply {
            findViewById<RecyclerView>(R.id.bvd_trade_list).adapter = this
            setOnLoadMoreListener({
                loadTradeData()
            }, findViewById<RecyclerView>(R.id.bvd_trade_list))
            setEmptyView(R.layout.empty_data_tips_layout, findViewById<RecyclerView>(R.id.bvd_trade_list))
            setOnItemClickListener { _, _, position ->
                val item = this@BvdTradeActivity.adapter.getItem(position) ?: return@setOnItemClickListener
                val tradeData = item.data ?: return@setOnItemClickListener
                // Types 0, 3 and 6 open the single detail screen, while types 1, 2, 4 and 5 open
                // the other one; any other type does nothing.
                when (tradeData.type) {
                    0, 3, 6 ->
                        startActivity(TradeOneTimeDetailActivity.createTradeIntent(tradeData))
                    1, 2, 4, 5 ->
                        startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(tradeData))
                }
            }
        }
    }

    private fun loadTradeData() {
        // Paging: continue from the date of the last loaded item, otherwise from the day after the end date
        val queryEndDate = if (adapter.data.isNotEmpty()) {
            val lastItem = adapter.data[adapter.data.size - 1]
            lastItem.data?.date
        } else {
            // For the first page the upper bound is endDate moved forward one day, formatted with
            // DateUtils.formatDate.
            val endDateTime = DateUtils.parseDate(endDate)
            val calendar = DateUtils.zeroTimeCalendar
            calendar.time = endDateTime
            calendar.add(Calendar.DATE, 1)
            DateUtils.formatDate(calendar.time)
        }

        val groupId = BkApp.currGroupId()
        val tradeDao = BkDb.instance.tradeDao()
        val imageDao = BkDb.instance.imageDao()
        val inventoryRecordDao = BkDb.instance.inventoryRecordDao()
        val commodityDao = BkDb.instance.commodityDao()
        val traderDao = BkDb.instance.traderDao()
        val commodityUnitDao = BkDb.instance.commodityUnitDao()
        // Each query is resolved with blockingGet inside this Single, so the whole list is built
        // synchronously before anything downstream runs.
        Single.create<List<TradeItemData>> {

            val tradeList = arrayListOf<TradeItemData>()

            // Ids ending up with "_noProject" stand for trades without a project
            val projectIdList = arrayListOf<String>()
            // Only the last matching id is kept, but it is used only as a non-null flag, so its
            // value does not matter.
            var noProjectId: String? = null
            selProjectIds.forEach {
                if (it.contains("_noProject")) {
                    noProjectId = it
                } else {
                    projectIdList.add(it)
                }
            }

            val traderIdList = arrayListOf<String>()
            // Exactly one trader branch is active: traderId is non-null only for "_noTrader";
            // otherwise the real id goes into traderIdList and traderId stays null.
            val traderId = if (bvd.traderId == "_noTrader") {
                bvd.traderId
            } else {
                traderIdList.add(bvd.traderId!!)
                null
            }

            // The four queries cover project absent or present crossed with trader absent or
            // present. Since only one trader branch is active, at most two run, one per project
            // branch.
            if (noProjectId != null) {
                if (traderId != null) {
                    val noProjectNoTraderTradeDataList =
                        tradeDao.getBvdTradeDataWithProjectNullTraderNull(
                            groupId,
                            selBookIds,
                            startDate,
                            queryEndDate!!,
                            7,
                            tradeType
                        ).blockingGet()
                    tradeList.addAll(noProjectNoTraderTradeDataList)
                }
                if (traderIdList.isNotEmpty()) {
                    tradeDao.getBvdTradeDataWithProjectNullTraderNotNull(
                        groupId,
                        selBookIds,
                        traderIdList,
                        startDate,
                        queryEndDate!!,
                        7,
                        tradeType
                    ).blockingGet().let {
                        tradeList.addAll(it)
                    }
                }
            }
            if (projectIdList.isNotEmpty()) {
                if (traderId != null) {
                    val noTraderTradeDataList = tradeDao.getBvdTradeDataWithProjectNotNullTraderNull(
                        groupId,
                        selBookIds,
                        projectIdList,
                        startDate,
                        queryEndDate!!,
                        7,
                        tradeType
                    ).blockingGet()
                    tradeList.addAll(noTraderTradeDataList)
                }
                if (traderIdList.isNotEmpty()) {
                    tradeDao.getBvdTradeData(
                        groupId,
                        selBookIds,
                        projectIdList,
                        traderIdList,
                        startDate,
                        queryEndDate!!,
                        7,
                        tradeType
                    ).blockingGet().let {
                        tradeList.addAll(it)
                    }
                }
            }
            // Results from two queries are concatenated, so they are re-sorted newest first.
            // compareValues places null dates after non-null ones in this reversed order.
            if (tradeList.size > 1) {
                tradeList.sortWith(Comparator { o1, o2 ->
                    compareValues(o2.date, o1.date)
                })
            }
            it.onSuccess(tradeList)
        }.toFlowable().flatMap {
            Flowable.fromIterable(it)
        }.filter {
            // Admins and users allowed to see other members' trades keep every item; everyone else
            // keeps only their own.
            BkApp.isAdmin() || BkApp.canQueryOtherMemberTrade() || it.userId == BkApp.currUserId()
        }.map { tradeItemData ->
            tradeItemData.imageList = imageDao.getImageByForeignId(tradeItemData.tradeId).blockingGet()
            // These are the same types that open the multi-time detail screen; other types keep
            // their existing backMoney.
            if ((tradeItemData.type == 1) || (tradeItemData.type == 2)
                || (tradeItemData.type == 5) || (tradeItemData.type == 4)) {
                tradeItemData.backMoney = tradeDao.getTradeTotalBackMoney(
                    groupId,
                    tradeItemData.tradeId,
                    tradeItemData.type,
                    tradeItemData.typeId ?: ""
                )
            }
            val inventoryRecordList = inventoryRecordDao.queryInventoryRecordByTradeId(
                groupId, tradeItemData.tradeId).blockingGet()
            if (inventoryRecordList.isNotEmpty()) {
                val inventoryRecordData = mutableListOf<Pair<String, String>>()
                for (inventoryRecord in inventoryRecordList) {
                    // A record whose commodity cannot be found is skipped, so the pair list can be
                    // shorter than the record list.
                    val commodity = commodityDao.queryForId(inventoryRecord.groupId, inventoryRecord.commodityId)
                        ?: continue

                    val unitName = commodityUnitDao.queryUnitNameById(commodity.unitId)
                    // Each pair holds the commodity name and the formatted amount with the unit
                    // name appended directly, with no separator.
                    inventoryRecordData.add(Pair(commodity.name, BkUtil.formatAmount(inventoryRecord.amount) + unitName))
                }
                tradeItemData.inventoryRecordData = inventoryRecordData
            }
            if (!TextUtils.isEmpty(tradeItemData.traderId)) {
                tradeItemData.traderName = traderDao.queryTraderNameById(tradeItemData.traderId!!)
            }
            tradeItemData
        }.toList().applySingleSchedulers().`as`(autoDisposeScope()).subscribe({ tradeItemDataList ->
            adapter.setGroupedData(tradeItemDataList)
            // The decoration captures adapter.data when it is built, so it is rebuilt after each
            // page is set.
            refreshItemDecoration()
            // An empty page, which can also happen when the permission filter drops every item,
            // ends paging via loadMoreEnd. Otherwise loadMoreComplete allows the next scroll to
            // load again.
            if (tradeItemDataList.isEmpty()) {
                adapter.loadMoreEnd(true)
            } else {
                adapter.loadMoreComplete()
            }
        }, { throwable ->
            showActivityToast("读取失败")
            LogUtils.e("loadTradeData failed->", throwable)
        })
    }

    private fun registerEventBus() {
        // Any TradeEvent on the bus closes this screen instead of reloading the list.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe({ obj ->
            if (obj is TradeEvent) {
                finish()
            }
        })
    }

    /**
     * The previous decoration is removed first; otherwise each rebuild would stack another top
     * offset on the same items.
     */
    private fun refreshItemDecoration() {
        itemDecoration?.let {
            findViewById<RecyclerView>(R.id.bvd_trade_list).removeItemDecoration(it)
        }
        // Adds a gap below every time header item
        itemDecoration = object : RecyclerView.ItemDecoration() {
            private val divider = ColorDrawable(Color.TRANSPARENT)
            private val dividerHeight = SizeUtils.dp2px(12.0f)
            private val dataList = adapter.data

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val lp = view.layoutParams as RecyclerView.LayoutParams
                val position = lp.viewAdapterPosition
                // Views without an adapter position, such as those being removed, keep the offsets
                // set by the superclass call.
                if (position <= -1) {
                    return
                }
                if (position == 0) {
                    outRect.set(0, 0, 0, 0)
                    return
                }
                // Any item that follows an itemType 2 item gets a 12dp top gap. For example, if
                // item 3 has type 2, item 4 is pushed down by dividerHeight.
                if (dataList[position - 1].itemType == 2) {
                    outRect.set(0, dividerHeight, 0, 0)
                } else {
                    outRect.set(0, 0, 0, 0)
                }
            }

            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val left = parent.paddingLeft
                val right = parent.width - parent.paddingRight
                // The data index is used directly as the child index. The pass ends entirely at
                // the first header index that has no attached child.
                dataList.forEachIndexed { index, item ->
                    if (item.itemType != 2) {
                        return@forEachIndexed
                    }
                    val child = parent.getChildAt(index) ?: return
                    val lp = child.layoutParams as RecyclerView.LayoutParams
                    val top = child.bottom + lp.bottomMargin
                    val bottom = top + dividerHeight
                    // The divider is transparent, so drawing it fills the gap with nothing
                    // visible.
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(canvas)
                }
            }
        }
        findViewById<RecyclerView>(R.id.bvd_trade_list).addItemDecoration(itemDecoration!!)
    }
}
