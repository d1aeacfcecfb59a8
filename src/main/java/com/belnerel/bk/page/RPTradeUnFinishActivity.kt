/*
 * Shows the outstanding receivable, advance-received, payable or advance-paid trades for one
 * scope, along with a summary ring of how much has been settled. The companion builders pack the
 * scope into Intent extras, and readIntentExtras reads them back in onCreate. loadData then picks
 * one query path from those flags, enriches every trade, sums the totals and hands the list to
 * TradeListAdapter, followed by a fresh item decoration. Every TradeEvent on the app event bus
 * repeats the load. When nothing is left unsettled, the screen closes itself.
 */
package com.belnerel.bk.page

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.TradeEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.bean.db.TotalTypeMoney
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.CircleProgressBar
import java.util.Comparator
import io.reactivex.Single

class RPTradeUnFinishActivity : BaseActivity() {

    /**
     * Each builder sets exactly one of the PARAM_IS_FROM_* flags, or none at all, and loadData
     * uses that flag to choose its query. The shared key PARAM_RP_TRADE_TYPE carries the trade
     * type (1, 2, 4 or 5) to every entry.
     */
    companion object IntentFactory {
        /**
         * 往来单位-未清款详情
         */
        fun createTraderIntent(
            traderId: String,
            tradeType: Int
        ): Intent {
            return Intent(
                BkApp.appContext, RPTradeUnFinishActivity::class.java
            ).apply {
                putExtra("PARAM_TRADER_ID", traderId)
                putExtra("PARAM_RP_TRADE_TYPE", tradeType)
                // loadData tests isFromDetailBill and isFromForm before this flag, but an intent
                // from this builder sets neither of them, so it reaches the trader branch.
                putExtra("PARAM_IS_FROM_TRADER", true)
            }
        }

        /**
         * 项目-未清款详情
         */
        fun createProjectIntent(
            projectId: String,
            tradeType: Int
        ): Intent {
            return Intent(
                BkApp.appContext, RPTradeUnFinishActivity::class.java
            ).apply {
                putExtra("PARAM_PROJECT_ID", projectId)
                putExtra("PARAM_RP_TRADE_TYPE", tradeType)
                // This sets isFromBook to false and sets no other flag, so loadData falls through
                // to its else branch and reads PARAM_PROJECT_ID.
                putExtra("PARAM_IS_FROM_BOOK", false)
            }
        }

        /**
         * 账簿-未清款详情
         */
        fun createBookIntent(
            bookId: String,
            tradeType: Int,
            startDate: String,
            endDate: String
        ): Intent {
            return Intent(
                BkApp.appContext, RPTradeUnFinishActivity::class.java
            ).apply {
                putExtra("PARAM_BOOK_ID", bookId)
                putExtra("PARAM_RP_TRADE_TYPE", tradeType)
                putExtra("PARAM_IS_FROM_BOOK", true)
                putExtra("PARAM_START", startDate)
                // The dates are shown in the summary only for this book entry, because
                // updateSummary makes the time row visible only when isFromBook is true.
                putExtra("PARAM_END", endDate)
            }
        }

        /**
         * 报表
         */
        fun createFormIntent(
            selBookIds: ArrayList<String>,
            selProjectIds: ArrayList<String>,
            traderId: String,
            traderName: String,
            startDate: String,
            endDate: String,
            tradeType: Int
        ): Intent {
            return Intent(
                BkApp.appContext, RPTradeUnFinishActivity::class.java
            ).apply {
                putExtra("PARAM_SEL_BOOK", selBookIds)
                putExtra("PARAM_SEL_PROJECT", selProjectIds)
                // PARAM_SEL_TRADER holds a single String here, while createDetailBillIntent stores
                // an ArrayList under the same key. queryTradesForDetailBill reads it with
                // getStringExtra to match this builder.
                putExtra("PARAM_SEL_TRADER", traderId)
                putExtra("PARAM_SEL_TRADER_NAME", traderName)
                putExtra("PARAM_START", startDate)
                putExtra("PARAM_END", endDate)
                putExtra("PARAM_RP_TRADE_TYPE", tradeType)
                // Intents carrying this flag are served by queryTradesForDetailBill, which splits
                // the selected projects into a "no project" tag and real project ids.
                putExtra("PARAM_IS_FROM_FORM", true)
            }
        }

        /**
         * 明细账
         */
        fun createDetailBillIntent(
            selBookIds: ArrayList<String>,
            selProjectIds: ArrayList<String>,
            selTraderIds: ArrayList<String>,
            startDate: String,
            endDate: String,
            tradeType: Int
        ): Intent {
            return Intent(
                BkApp.appContext, RPTradeUnFinishActivity::class.java
            ).apply {
                putExtra("PARAM_SEL_BOOK", selBookIds)
                putExtra("PARAM_SEL_PROJECT", selProjectIds)
                // This list is read back by queryTradesBySelection, where an entry ending in
                // "_noTrader" stands for trades that have no trader.
                putExtra("PARAM_SEL_TRADER", selTraderIds)
                putExtra("PARAM_START", startDate)
                putExtra("PARAM_END", endDate)
                putExtra("PARAM_RP_TRADE_TYPE", tradeType)
                // loadData checks this flag first, so it wins over any other flag and sends the
                // load through queryTradesBySelection.
                putExtra("PARAM_IS_FROM_DETAIL_BILL", true)
            }
        }
    }

    /**
     * The group id is read once, when the activity is constructed, and every DAO query in this
     * screen reuses it.
     */
    private val groupId = BkApp.currGroupId()
    private val tradeDao = BkDb.instance.tradeDao()
    private val imageDao = BkDb.instance.imageDao()
    private val inventoryRecordDao = BkDb.instance.inventoryRecordDao()
    private val commodityDao = BkDb.instance.commodityDao()
    private val traderDao = BkDb.instance.traderDao()
    private val commodityUnitDao = BkDb.instance.commodityUnitDao()

    private var startDate: String = ""
    private var endDate: String = ""
    /**
     * Created in initViews, which runs before loadData, so both the result callback and the item
     * decoration can rely on it being initialised.
     */
    private lateinit var mAdapter: TradeListAdapter
    private var tradeType: Int = 0
    private var isFromBook = false
    private var isFromTrader = false
    private var isFromForm = false
    private var isFromDetailBill = false
    /**
     * Holds the decoration currently attached to the list, so that setupItemDecoration can remove
     * it before adding a new one after a reload.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Starts empty and is replaced only after a successful load that still has money outstanding.
     * This list is what the one-tap settlement screen receives.
     */
    private var tradeItems = ArrayList<TradeItemData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rp_trade_un_finish)
        // The flags and dates have to be read before initViews and loadData, because both of them
        // branch on these fields.
        readIntentExtras()
        initViews()
        loadData()
        subscribeEvents()
    }

    private fun readIntentExtras() {
        intent.run {
            // A missing type defaults to 1, which is the receivable type in the title and summary
            // branches.
            tradeType = getIntExtra("PARAM_RP_TRADE_TYPE", 1)
            startDate = getStringExtra("PARAM_START") ?: ""
            endDate = getStringExtra("PARAM_END") ?: ""
            isFromBook = getBooleanExtra("PARAM_IS_FROM_BOOK", false)
            isFromTrader = getBooleanExtra("PARAM_IS_FROM_TRADER", false)
            isFromForm = getBooleanExtra("PARAM_IS_FROM_FORM", false)
            isFromDetailBill = getBooleanExtra("PARAM_IS_FROM_DETAIL_BILL", false)
        }
    }

    private fun initViews() {
        this.setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        // This reads the same extra and default as readIntentExtras, so the local value matches
        // the tradeType field.
        val tradeType = intent.getIntExtra("PARAM_RP_TRADE_TYPE", 1)
        var title = ""
        // Only the report entry prefixes the title with a trader name. For example, name "X" with
        // type 4 gives "X-应付款详情", and an empty name gives no prefix and no dash.
        if (isFromForm) {
            title = intent.getStringExtra("PARAM_SEL_TRADER_NAME") ?: ""
        }
        if (title.isNotEmpty()) {
            title = "$title-"
        }
        when (tradeType) {
            1 -> {
                title = "${title}应收款详情"
            }
            2 -> {
                title = "${title}预收款详情"
            }
            4 -> {
                title = "${title}应付款详情"
            }
            else -> {
                // Type 5, and any value other than 1, 2 or 4, is titled as an advance payment.
                title = "${title}预付款详情"
            }
        }
        ToolbarHelper.setTitleText(title)
        findViewById<RecyclerView>(R.id.rp_trade_list).layoutManager =
            LinearLayoutManager(this)
        mAdapter = TradeListAdapter()
        findViewById<RecyclerView>(R.id.rp_trade_list).adapter = mAdapter
        mAdapter.setEmptyView(
            R.layout.empty_new,
            findViewById<RecyclerView>(R.id.rp_trade_list)
        )
        // Rows without a position or without trade data are ignored. The trade type then decides
        // which detail screen opens, and types outside 0 to 6 open nothing.
        mAdapter.setOnItemClickListener { _, _, i ->
            val tradeListData = mAdapter.getItem(i) ?: return@setOnItemClickListener
            val tradeDataBean = tradeListData.data ?: return@setOnItemClickListener
            when (tradeDataBean.type) {
                0, 3, 6 -> {
                    startActivity(TradeOneTimeDetailActivity.createTradeIntent(tradeDataBean))
                }

                1, 2, 4, 5 -> {
                    startActivity(
                        TradeMoreOneTimeDetailActivity.newDetailIntent(tradeDataBean)
                    )
                }
            }
        }

        findViewById<TextView>(R.id.settlement_multi_trade).setOnClickListener {
            onSettlementClick(it)
        }
    }

    private fun onSettlementClick(view: View) {
        val currUser = BkApp.currUser
        // Visitors are asked to log in first. Among logged-in users, only VIPs continue, and even
        // a VIP is refused when the group requires approval for members' bookkeeping.
        if (currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
        } else if (currUser.isUserVip()) {
            if (BkApp.currGroupMemberBkNeedVerify()) {
                BkUtil.showConfirmDialog(
                    this, "温馨提示", "记账需要审批的群组成员不能使用一键结清功能哦",
                    "知道了"
                )
            } else {
                // This passes the list from the last successful load, so a tap before any load
                // finishes hands over an empty list.
                startActivity(MultiRPTradeSettlementSelActivity.createIntent(tradeItems))
            }
        } else {
            BkUtil.showOpenVipTip(this, "开通会员才能使用一键结清功能哦")
        }
    }

    private fun loadData() {
        val loadObservable: Single<Pair<TotalTypeMoney, List<TradeItemData>>>
        // The lambda queries the database, enriches each row with blocking calls and emits the
        // list together with its totals once. When a required id extra is missing, it returns
        // without emitting, so neither callback runs and the screen keeps what it already showed.
        loadObservable = Single.create { emitter ->
            val list = when {
                // The order matters here, because the first flag that is true decides the query
                // even if other flags are also set.
                isFromDetailBill -> {
                    queryTradesBySelection()
                }

                isFromForm -> {
                    // Report intents arrive here because PARAM_IS_FROM_FORM is set on them, even
                    // though the method name mentions the detail bill.
                    queryTradesForDetailBill()
                }

                isFromTrader -> {
                    val traderId = intent.getStringExtra("PARAM_TRADER_ID")
                    if (traderId == null) {
                        return@create
                    }
                    tradeDao.getTypeTradeUnFinishListInTrader(
                        groupId, traderId, tradeType
                    )
                }

                isFromBook -> {
                    val bookId = intent.getStringExtra("PARAM_BOOK_ID")
                    if (bookId == null) {
                        return@create
                    }
                    tradeDao.getTypeTradeUnFinishListInBook(
                        groupId,
                        bookId,
                        startDate,
                        endDate,
                        tradeType
                    )
                }

                else -> {
                    val projectId = intent.getStringExtra("PARAM_PROJECT_ID")
                    if (projectId == null) {
                        return@create
                    }
                    tradeDao.getTypeTradeUnFinishListInProject(
                        groupId, projectId, tradeType
                    )
                }
            }
            // For each trade, this attaches its images, its settled amount (backMoney), its
            // inventory lines and its trader name. The summary and the adapter both read these
            // fields.
            for (trade in list) {
                trade.imageList =
                    imageDao.getImageByForeignId(trade.tradeId).blockingGet()
                trade.backMoney = tradeDao.getTradeTotalBackMoney(
                    groupId,
                    trade.tradeId,
                    trade.type,
                    trade.typeId ?: ""
                )
                val inventoryRecords =
                    inventoryRecordDao.queryInventoryRecordByTradeId(
                        groupId,
                        trade.tradeId
                    ).blockingGet()
                // Each inventory line becomes a pair of the commodity name and the formatted
                // amount followed by the unit name. Records whose commodity can no longer be found
                // are skipped, and inventoryRecordData is left unset when the trade has no records
                // at all.
                if (inventoryRecords.isNotEmpty()) {
                    val inventorys = ArrayList<Pair<String, String>>()
                    for (inventoryRecord in inventoryRecords) {
                        val commodity =
                            commodityDao.queryForId(
                                inventoryRecord.groupId,
                                inventoryRecord.commodityId
                            ) ?: continue
                        val unitName =
                            commodityUnitDao.queryUnitNameById(
                                commodity.unitId
                            )
                        inventorys.add(
                            Pair(
                                commodity.name,
                                "${BkUtil.formatAmount(inventoryRecord.amount)}$unitName"
                            )
                        )
                    }
                    trade.inventoryRecordData = inventorys
                }
                // The trader name is looked up only for trades that have a non-empty trader id.
                if (!trade.traderId.isNullOrEmpty()) {
                    trade.traderName = traderDao.queryTraderNameById(
                        trade.traderId!!
                    )
                }
            }
            // The totals start at zero, then the face amounts and settled amounts of every trade
            // are added up. For example, trades of 300 and 100 with 150 settled give money 400 and
            // backMoney 150.
            val totalTypeMoney = TotalTypeMoney(0.0, tradeType, 0.0)
            for (trade in list) {
                totalTypeMoney.money += trade.money
                totalTypeMoney.backMoney += trade.backMoney
            }
            emitter.onSuccess(Pair(totalTypeMoney, list))
        }
        loadObservable.applySingleSchedulers().`as`(autoDisposeScope()).subscribe(
            onSuccess@{
                val totalMoney = it.first
                // When the settled amount equals the total, the screen closes. An empty list also
                // lands here, because 0.0 equals 0.0, and that early exit is also what stops
                // updateProgress from dividing by a zero total.
                if (totalMoney.money == totalMoney.backMoney) {
                    // 已无未清金额了
                    finish()
                    return@onSuccess
                }
                tradeItems = it.second as ArrayList<TradeItemData>
                updateSummary(totalMoney, tradeType)
                mAdapter.run {
                    // The adapter is cleared before the new grouped data goes in, so that a reload
                    // triggered by an event replaces the rows instead of appending to them.
                    clearAll()
                    setGroupedData(it.second)
                }
                // The decoration has to be rebuilt after setGroupedData, because it captures the
                // adapter's data list at the moment it is created.
                setupItemDecoration()
            }, {
                LogUtils.e("loadData failed->", it)
                this@RPTradeUnFinishActivity.showActivityToast("读取数据失败")
            }
        )
    }

    /**
     * A project tag ending in "_noProject" selects trades that have no project, and the last such
     * tag wins. The trader id "_noTrader" is matched exactly and selects trades that have no
     * trader. The no-project rows come first, followed by the rows with a project, and this method
     * does not sort them.
     */
    private fun queryTradesForDetailBill(): ArrayList<TradeItemData> {
        val requestSelBookIds =
            intent.getStringArrayListExtra("PARAM_SEL_BOOK") ?: arrayListOf()
        val requestSelProjectIds =
            intent.getStringArrayListExtra("PARAM_SEL_PROJECT") ?: arrayListOf()
        val requestSelTraderId =
            intent.getStringExtra("PARAM_SEL_TRADER") ?: ""
        var noProjectTag: String? = null
        val otherProjectTags = ArrayList<String>()
        for (tag in requestSelProjectIds) {
            if (tag.endsWith("_noProject")) {
                noProjectTag = tag
            } else {
                otherProjectTags.add(tag)
            }
        }

        val tradeItemDataList = ArrayList<TradeItemData>()
        // This runs only when a no-project tag was selected, and it adds trades that have no
        // project for either the no-trader case or the single chosen trader.
        noProjectTag?.run {
            if (requestSelTraderId == "_noTrader") {
                tradeItemDataList.addAll(
                    tradeDao
                        .getTypeTradeUnFinishListProjectNullTraderNull(
                            groupId,
                            requestSelBookIds,
                            startDate,
                            endDate,
                            tradeType
                        )
                )
            } else {
                tradeItemDataList.addAll(
                    tradeDao
                        .getTypeTradeUnFinishListProjectNullTraderNotNull(
                            groupId,
                            requestSelBookIds,
                            requestSelTraderId,
                            startDate,
                            endDate,
                            tradeType
                        )
                )
            }
        }
        // This adds trades belonging to the real project ids, paired with either no trader or the
        // chosen trader. When neither list applies, the result is empty.
        if (otherProjectTags.isNotEmpty()) {
            if (requestSelTraderId == "_noTrader") {
                tradeItemDataList.addAll(
                    tradeDao
                        .getTypeTradeUnFinishListProjectNotNullTraderNull(
                            groupId,
                            requestSelBookIds,
                            otherProjectTags,
                            startDate,
                            endDate,
                            tradeType
                        )
                )
            } else {
                tradeItemDataList.addAll(
                    tradeDao
                        .getTypeTradeUnFinishListProjectNotNullTraderNotNull(
                            groupId,
                            requestSelBookIds,
                            otherProjectTags,
                            requestSelTraderId,
                            startDate,
                            endDate,
                            tradeType
                        )
                )
            }
        }
        return tradeItemDataList
    }

    /**
     * All unfinished trades of the chosen books, dates and type are loaded once, then filtered in
     * memory against the project and trader selections. A selection ending in "_noProject" or
     * "_noTrader" stands for a missing project or a missing trader.
     */
    private fun queryTradesBySelection(): ArrayList<TradeItemData> {
        val requestSelBookIds =
            intent.getStringArrayListExtra("PARAM_SEL_BOOK") ?: arrayListOf()
        val requestSelProjectIds =
            intent.getStringArrayListExtra("PARAM_SEL_PROJECT") ?: arrayListOf()
        val requestSelTraderId =
            intent.getStringArrayListExtra("PARAM_SEL_TRADER") ?: arrayListOf()

        val bookTradeDataList = ArrayList<TradeItemData>()
        val projectList = ArrayList<String>()
        var noProject: String? = null
        for (project in requestSelProjectIds) {
            if (project.endsWith("_noProject")) {
                noProject = project
            } else {
                projectList.add(project)
            }
        }

        val traderList = ArrayList<String>()
        var noTrader: String? = null
        for (trader in requestSelTraderId) {
            if (trader.endsWith("_noTrader")) {
                noTrader = trader
            } else {
                traderList.add(trader)
            }
        }

        // This one query covers every combination, and the blocks below pick rows out of it
        // instead of querying the database again.
        val totalTrades =
            tradeDao.getTypeTradeUnFinishList(
                groupId, requestSelBookIds, startDate, endDate, tradeType
            )

        // With no project and no trader chosen, the full book query result is returned as it is,
        // without the date sort applied below.
        if (requestSelProjectIds.isEmpty() && requestSelTraderId.isEmpty()) {
            val x = totalTrades as ArrayList<TradeItemData>
            return x
        }

        // Each block keeps a row only when both its project side and its trader side match a
        // selection. For example, choosing project P and no trader at all adds nothing, because
        // neither noTrader nor traderList is set.
        noProject?.run {
            noTrader?.run {
                for (tradeItem in totalTrades) {
                    if (tradeItem.projectId.isNullOrEmpty() &&
                        tradeItem.traderId.isNullOrEmpty()
                    ) {
                        bookTradeDataList.add(tradeItem)
                    }
                }
            }
            if (traderList.isNotEmpty()) {
                for (tradeItem in totalTrades) {
                    // Matching uses the full selection list, which also holds the "_noTrader"
                    // entry. Because a trade with a null traderId never matches a String in the
                    // list, it is handled only by the noTrader block.
                    if (tradeItem.projectId.isNullOrEmpty() && requestSelTraderId.contains(
                            tradeItem.traderId
                        )
                    ) {
                        bookTradeDataList.add(tradeItem)
                    }
                }
            }
        }

        if (projectList.isNotEmpty()) {
            noTrader?.run {
                for (tradeItem in totalTrades) {
                    if (tradeItem.traderId.isNullOrEmpty() &&
                        requestSelProjectIds.contains(
                            tradeItem.projectId
                        )
                    ) {
                        bookTradeDataList.add(tradeItem)
                    }
                }
            }
            if (traderList.isNotEmpty()) {
                for (tradeItem in totalTrades) {
                    if (requestSelTraderId.contains(tradeItem.traderId) &&
                        requestSelProjectIds.contains(
                            tradeItem.projectId
                        )
                    ) {
                        bookTradeDataList.add(tradeItem)
                    }
                }
            }
        }

        // Rows are sorted newest first, so that rows merged from the four blocks end up in a
        // single date order.
        if (bookTradeDataList.size > 1) {
            bookTradeDataList.sortWith(TradeDateComparator())
        }
        return bookTradeDataList
    }

    /**
     * This orders trades by date in descending order. Because compareValues ranks null below any
     * value and the arguments are swapped, trades without a date sort last.
     */
    internal class TradeDateComparator : Comparator<TradeItemData> {
        override fun compare(
            o1: TradeItemData,
            o2: TradeItemData
        ): Int {
            // 按日期降序排列
            return compareValues(o2.date, o1.date)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateProgress(
        totalMoney: TotalTypeMoney,
        progressType: Int
    ) {
        // progressType 0 is used for receivable types and 1 for payable types, and
        // BkUtil.getTradeTypeColor turns it into the ring colour.
        val progressBar = findViewById<CircleProgressBar>(R.id.progress)
        progressBar?.run {
            color = BkUtil.getTradeTypeColor(progressType)
        }
        progressBar?.run {
            // Settled over total, times 100, goes to keepDecimalPlaces with 1 decimal. For
            // example, 150 settled of 400 gives 37.5. loadData closes the screen before this point
            // when both totals are zero.
            progress = BkUtil.keepDecimalPlaces(1, totalMoney.backMoney / totalMoney.money * 100).toFloat()
        }
        findViewById<TextView>(R.id.already_progress_text)?.run {
            // The label reads its value back from the bar, so the text shows the same value that
            // was assigned to the ring.
            val progressVal = progressBar?.progress ?: 0
            text = "$progressVal%"
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateSummary(
        totalMoney: TotalTypeMoney,
        tradeType: Int
    ) {
        val sumMoney = BkUtil.formatMoney(totalMoney.money)
        val backMoney = BkUtil.formatMoney(totalMoney.backMoney)
        // The remaining amount is the total minus the settled amount. For example, 400 - 150 shows
        // 250.
        val leftMoney = BkUtil.formatMoney(totalMoney.money - totalMoney.backMoney)
        // Only types 1, 2, 4 and 5 fill the labels and the ring. For any other type these views
        // stay as the layout defines them.
        when (tradeType) {
            1 -> {
                updateProgress(totalMoney, 0)
                findViewById<TextView>(R.id.total_left_money_desc).text =
                    "剩余应收款"
                findViewById<TextView>(R.id.total_left_money).text = leftMoney
                findViewById<TextView>(R.id.total_money).text = "应收款：$sumMoney"
                findViewById<TextView>(R.id.total_back_money).text = "已入账：$backMoney"
            }
            2 -> {
                updateProgress(totalMoney, 0)
                findViewById<TextView>(R.id.total_left_money_desc).text =
                    "剩余预收款"
                findViewById<TextView>(R.id.total_left_money).text = leftMoney
                findViewById<TextView>(R.id.total_money).text = "预收款：$sumMoney"
                findViewById<TextView>(R.id.total_back_money).text = "已入账：$backMoney"
            }
            4 -> {
                updateProgress(totalMoney, 1)
                findViewById<TextView>(R.id.total_left_money_desc).text =
                    "剩余应付款"
                findViewById<TextView>(R.id.total_left_money).text = leftMoney
                findViewById<TextView>(R.id.total_money).text = "应付款：$sumMoney"
                findViewById<TextView>(R.id.total_back_money).text = "已入账：$backMoney"
            }
            5 -> {
                updateProgress(totalMoney, 1)
                findViewById<TextView>(R.id.total_left_money_desc).text =
                    "剩余预付款"
                findViewById<TextView>(R.id.total_left_money).text = leftMoney
                findViewById<TextView>(R.id.total_money).text = "预付款：$sumMoney"
                findViewById<TextView>(R.id.total_back_money).text = "已入账：$backMoney"
            }
        }
        // Only the book entry shows the period, reformatting the stored start and end dates as
        // yyyy.MM.dd. For every other entry, the row is set to INVISIBLE, so it keeps its space in
        // the layout.
        if (isFromBook) {
            findViewById<TextView>(R.id.time).visibility = View.VISIBLE
            val d1Text = DateUtils.formatDateWithPattern(
                DateUtils.parseDate(startDate), "yyyy.MM.dd"
            )
            val d2Text = DateUtils.formatDateWithPattern(
                DateUtils.parseDate(endDate), "yyyy.MM.dd"
            )
            findViewById<TextView>(R.id.time).text = "时    间：$d1Text-$d2Text"
        } else {
            findViewById<TextView>(R.id.time).visibility = View.INVISIBLE
        }
    }

    private fun subscribeEvents() {
        // The subscription is bound to autoDisposeScope, and every event emitted on the bus while
        // it is active is passed to onEvent.
        BkApp.eventBus
            .observeEvents()
            .`as`(this.autoDisposeScope())
            .subscribe {
                onEvent(it)
            }
    }

    private fun onEvent(o: Any?) {
        when (o) {
            is TradeEvent -> {
                // Any trade change reloads this screen, which may then close it if the change
                // settled the last outstanding amount.
                loadData()
            }
        }
    }

    private fun setupItemDecoration() {
        // The old decoration is removed first. Without this step, each reload would stack another
        // set of offsets and dividers onto the list.
        if (itemDecoration != null) {
            findViewById<RecyclerView>(R.id.rp_trade_list).run {
                removeItemDecoration(itemDecoration!!)
            }
        }
        itemDecoration = object : RecyclerView.ItemDecoration() {

            // The divider is a ColorDrawable built from the value 0. It paints the 12 dp band that
            // getItemOffsets reserves below each row of item type 2.
            private var divider: ColorDrawable = ColorDrawable(0)
            private var dividerHeight = SizeUtils.dp2px(12f)
            private lateinit var dataList: List<TradeListData<TradeItemData>>

            init {
                // The data list is captured once here, which is why setupItemDecoration builds a
                // new instance after every data change.
                dataList = mAdapter.data
            }

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // The adapter position is -1 when the view has no bound item, and in that case the
                // outRect is left as super set it.
                val position = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition
                if (position > -1) {
                    if (position == 0) {
                        outRect.set(0, 0, 0, 0)
                    } else {
                        // A gap of dividerHeight opens above any row whose previous row has item
                        // type 2, while the first row never gets a top gap.
                        if (dataList[position - 1].itemType == 2) {
                            outRect.set(0, dividerHeight, 0, 0)
                        } else {
                            outRect.set(0, 0, 0, 0)
                        }
                    }
                }
            }

            override fun onDraw(
                c: Canvas,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val dividerLeft = parent.paddingLeft
                val dividerRight =
                    parent.width - parent.paddingRight
                // The loop goes over data indexes and fetches the child at the same index. The
                // first index with no child view ends the loop.
                val childCount = dataList.size - 1
                for (i in 0..childCount) {
                    if (dataList[i].itemType == 2) {
                        val child = parent.getChildAt(i) ?: break
                        val params = child.layoutParams as RecyclerView.LayoutParams
                        // The band starts at the child's bottom plus its bottom margin and is
                        // dividerHeight tall, spanning the list's width between its paddings.
                        val dividerTop =
                            child.bottom + params.bottomMargin
                        val dividerBottom = dividerTop + dividerHeight
                        divider.setBounds(
                            dividerLeft,
                            dividerTop, dividerRight,
                            dividerBottom
                        )
                        divider.draw(c)
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.rp_trade_list).run {
            // The decoration is attached to the same RecyclerView that removeItemDecoration
            // cleared above.
            addItemDecoration(itemDecoration!!)
        }
    }
}
