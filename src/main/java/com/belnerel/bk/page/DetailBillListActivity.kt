/*
 * Builds one month's bill list for the current book set. loadData runs every query inside one
 * Single and adds images, settled money, inventory lines and trader names to each trade; the
 * subscriber then fills the day list and showTotals computes the totals. A TradeEvent or a month
 * picked in the dialog reloads everything.
 */
package com.belnerel.bk.page

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.DateRangeDialog
import app.event.TradeEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.DetailBillListAdapter
import com.belnerel.bk.adapter.RpTradeTotalListAdapter
import com.belnerel.bk.bean.db.TotalTypeMoney
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ShareImageHelper
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils
import io.reactivex.Single
import java.util.Calendar
import java.util.Date

/**
 * 流水明细: every trade of the current book set in one month, grouped by day with each day's net
 * total, the month's income and expense, and the receivable/payable totals. The list can be shared
 * as an image.
 */
class DetailBillListActivity : BaseActivity() {

    /**
     * Carries no extras; the screen starts on the month of DateUtils.getDayZeroDate().
     */
    companion object {
        fun createIntent(): Intent = Intent(BkApp.appContext, DetailBillListActivity::class.java)
    }

    private val adapter = DetailBillListAdapter()
    private val rpAdapter = RpTradeTotalListAdapter()
    /**
     * Only the year and month are used, because monthStart moves the day to 1.
     */
    private var month: Date = DateUtils.getDayZeroDate()
    /**
     * Replaced by each loadData with the ids of the current book set's books, and read when a
     * receivable/payable total is tapped.
     */
    private var bookIds = ArrayList<String>()
    private var monthPicker: DateRangeDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_bill_list)
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("流水明细")
        ToolbarHelper.showRightText("分享")
        ToolbarHelper.setRightActionListener(ToolbarHelper.ClickListener { share() })

        val list = findViewById<RecyclerView>(R.id.detail_bill_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        adapter.setEmptyView(R.layout.inflate_empty_view, list)
        adapter.setOnItemClickListener { _, _, position ->
            val data = adapter.getItem(position)?.data ?: return@setOnItemClickListener
            // Types 0, 3 and 6 open the single-trade detail, and types 1, 2, 4 and 5 open the
            // multi-trade detail; any other type does nothing.
            when (data.type) {
                0, 3, 6 -> startActivity(TradeOneTimeDetailActivity.createTradeIntent(data))
                1, 2, 4, 5 -> startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(data))
            }
        }
        val rpList = findViewById<RecyclerView>(R.id.rp_total_list)
        rpList.layoutManager = LinearLayoutManager(this)
        rpList.adapter = rpAdapter
        // A receivable/payable total opens its unsettled trades of the same books and month.
        rpAdapter.setOnItemClickListener { _, _, position ->
            val total = rpAdapter.getItem(position) ?: return@setOnItemClickListener
            startActivity(RPTradeUnFinishActivity.createDetailBillIntent(
                bookIds, arrayListOf(), arrayListOf(), monthStart(), monthEnd(), total.type))
        }
        findViewById<TextView>(R.id.detail_bill_month).setOnClickListener { showMonthPicker() }

        // Only a TradeEvent triggers a reload; the subscription ends with the activity's
        // auto-dispose scope.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe {
            if (it is TradeEvent) loadData()
        }
        loadData()
    }

    private fun monthStart(): String {
        val calendar = DateUtils.getZeroTimeCalendar()
        calendar.time = month
        // For example, a month value on day 17 yields day 1 of the same month.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        return DateUtils.formatDate(calendar.time)
    }

    private fun monthEnd(): String {
        val calendar = DateUtils.getZeroTimeCalendar()
        // Starts from day 1 rather than from month: from day 31 of January, adding a month clamps
        // to the end of February, and subtracting a day would then land one day short. From day 1,
        // January ends on day 31 and February on day 28 or 29.
        calendar.time = DateUtils.parseDate(monthStart())
        calendar.add(Calendar.MONTH, 1)
        calendar.add(Calendar.DATE, -1)
        return DateUtils.formatDate(calendar.time)
    }

    private fun showMonthPicker() {
        if (monthPicker == null) {
            monthPicker = DateRangeDialog()
            monthPicker?.setMonthListener(object : DateRangeDialog.YearMonthListener {
                override fun onYearMonthSelected(year: Int, month: Int) {
                    val calendar = DateUtils.getZeroTimeCalendar()
                    // Calendar.set takes a zero-based month, the same numbering handed to
                    // setDefaultYearMonth below.
                    calendar.set(year, month, 1)
                    this@DetailBillListActivity.month = calendar.time
                    loadData()
                }
            })
        }
        val calendar = DateUtils.getZeroTimeCalendar()
        calendar.time = month
        monthPicker?.setDefaultYearMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))
        monthPicker?.show(supportFragmentManager, "MonthPickerDialog")
    }

    private fun loadData() {
        val start = monthStart()
        val end = monthEnd()
        findViewById<TextView>(R.id.detail_bill_month).text =
            DateUtils.formatDateWithPattern(month, "yyyy年MM月")
        // All queries run synchronously with blockingGet inside this one Single, so the subscriber
        // receives the fully enriched trades at once.
        Single.create<List<TradeItemData>> { emitter ->
            val groupId = BkApp.currGroupId()
            val db = BkDb.instance
            val tradeDao = db.tradeDao()
            val books = db.bookDao().queryAllBookInBookSet(groupId, BkApp.currUser.userExtra.currBookSetId).blockingGet()
            bookIds = ArrayList(books.map { it.bookId })
            // Newest day first; within a day the query's own order is kept.
            val dates = tradeDao.getMonthTradeDate(groupId, bookIds, start, end).blockingGet().sortedDescending()
            val trades = ArrayList<TradeItemData>()
            for (date in dates) {
                // Admins, and members allowed to query others' trades, see every trade; anyone
                // else sees only trades whose userId is their own.
                tradeDao.getTradesInDate(groupId, bookIds, date).blockingGet().filterTo(trades) {
                    BkApp.isAdmin() || BkApp.canQueryOtherMemberTrade() || it.userId == BkApp.currUserId()
                }
            }
            for (trade in trades) {
                trade.imageList = db.imageDao().getImageByForeignId(trade.tradeId).blockingGet()
                // Settled money is fetched only for the receivable/payable types 1, 2, 4 and 5; a
                // null typeId is passed as an empty string.
                if (trade.type == 1 || trade.type == 2 || trade.type == 4 || trade.type == 5) {
                    trade.backMoney = tradeDao.getTradeTotalBackMoney(groupId, trade.tradeId, trade.type, trade.typeId ?: "")
                }
                val records = db.inventoryRecordDao().queryInventoryRecordByTradeId(groupId, trade.tradeId).blockingGet()
                if (records.isNotEmpty()) {
                    val items = ArrayList<Pair<String, String>>()
                    for (record in records) {
                        // A record whose commodity is not found is skipped. Each line pairs the
                        // commodity name with the formatted amount followed by the unit name.
                        val commodity = db.commodityDao().queryForId(record.groupId, record.commodityId) ?: continue
                        val unitName = db.commodityUnitDao().queryUnitNameById(commodity.unitId)
                        items.add(Pair(commodity.name, BkUtil.formatAmount(record.amount) + unitName))
                    }
                    trade.inventoryRecordData = items
                }
                // TextUtils.isEmpty is also true for null, so traderId is non-null past this
                // check.
                if (!TextUtils.isEmpty(trade.traderId)) {
                    trade.traderName = db.traderDao().queryTraderNameById(trade.traderId!!)
                }
            }
            emitter.onSuccess(trades)
        }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ trades ->
                adapter.clearAll()
                adapter.setTradeData(trades)
                adapter.notifyDataSetChanged()
                showTotals(trades)
            }, {
                // On any failure the user sees a toast, and the previous list and totals stay.
                showActivityToast("读取失败")
                LogUtils.e("loadDetailBill failed->", it)
            })
    }

    /**
     * Income and expense count the plain trades (type 0); each receivable/payable type that occurs
     * gets its total and settled amount.
     */
    private fun showTotals(trades: List<TradeItemData>) {
        var income = 0.0
        var expense = 0.0
        val rpTotals = linkedMapOf<Int, TotalTypeMoney>()
        for (trade in trades) {
            when (trade.type) {
                // A type 0 trade with tradeType 0 counts as income; any other tradeType counts as
                // expense.
                0 -> if (trade.tradeType == 0) income += trade.money else expense += trade.money
                // The first trade of a type creates its total at zero, and later trades of that
                // type add to it. For example, type 1 trades of 100 and 50 with settled amounts of
                // 30 and 0 give 150 and 30. linkedMapOf keeps the types in first-seen order, and
                // types 3 and 6 enter neither sum.
                1, 2, 4, 5 -> rpTotals.getOrPut(trade.type) { TotalTypeMoney(0.0, trade.type, 0.0) }.apply {
                    money += trade.money
                    backMoney += trade.backMoney
                }
            }
        }
        findViewById<TextView>(R.id.detail_bill_total).text =
            "收入：${BkUtil.formatMoney(income)}    支出：${BkUtil.formatMoney(expense)}"
        rpAdapter.setNewData(rpTotals.values.toMutableList())
    }

    private fun share() {
        val list = findViewById<RecyclerView>(R.id.detail_bill_list)
        // An empty list is not shared; the user gets a toast instead.
        if (adapter.data.isEmpty()) {
            showActivityToast("暂无数据")
            return
        }
        // The whole list is captured as a bitmap, joined with the header view, saved under the
        // given relative name and opened by path in the share preview.
        val listBitmap = ShareImageHelper.captureRecyclerView(list, 0)
        val bitmap = ShareImageHelper.createShareImage(this, listBitmap, findViewById(R.id.detail_bill_header))
        val path = ShareImageHelper.saveBitmap(this, "camera/detail_bill.jpg", bitmap)
        startActivity(SharePreviewActivity.createIntent(path))
    }
}
