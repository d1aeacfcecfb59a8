/*
 * Shows one account's trades from the local database grouped into billing months, whose boundaries
 * follow the account's bill day when it has one. loadData reads the account and its trades, keeps
 * both in fields, and builds month headers with income and expense totals, expanding only the
 * first month into day rows and trades. getAccountMonthDatas rebuilds any other month's rows from
 * the kept trades, and getMonthDateRange, which monthOf uses, reads the kept account's bill day,
 * so both depend on loadData having set those fields. Trade, transfer, loan and account events
 * trigger a full reload.
 */
package com.belnerel.bk.page.account

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.AccountChangedEvent
import app.event.LoanEvent
import app.event.TradeEvent
import app.event.TransferEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.AccountTradeListAdapter
import com.belnerel.bk.bean.db.AccountListItemData
import com.belnerel.bk.bean.db.DayTotalData
import com.belnerel.bk.bean.db.MonthTotalData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Calendar
import java.util.Date

/**
 * 账户详情：一个账户的流水，按月分组
 */
class AccountDetailActivity : BaseActivity() {

    companion object {
        private const val PARAM_ACCOUNT_ID = "PARAM_ACCOUNT_ID"

        fun createIntent(accountId: String): Intent {
            return Intent(BkApp.appContext, AccountDetailActivity::class.java).apply {
                putExtra(PARAM_ACCOUNT_ID, accountId)
            }
        }
    }

    /**
     * An empty id matches no account, so the first load closes the screen.
     */
    private var accountId: String = ""
    /**
     * Null until loadData finds the account; getMonthDateRange falls back to calendar months while
     * it is null.
     */
    private var account: Account? = null
    /**
     * The last loaded trades, reused by getAccountMonthDatas without another database read.
     */
    private var trades: List<TradeItemData> = ArrayList()
    private var tradeListAdapter: AccountTradeListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_detail)
        accountId = intent.getStringExtra(PARAM_ACCOUNT_ID) ?: ""

        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.showRightText("编辑")
        ToolbarHelper.setRightActionListener {
            // Members who may not keep books get a tip instead of the edit screen.
            if (BkApp.currGroupMemberCantBk()) {
                BkUtil.showMemberCantBkTip(this)
            } else {
                // A tap before the first load completes does nothing.
                account?.let { startActivity(AccountActivity.createModifyIntent(it)) }
            }
        }

        tradeListAdapter = AccountTradeListAdapter(this)
        findViewById<RecyclerView>(R.id.trade_list).apply {
            layoutManager = LinearLayoutManager(this@AccountDetailActivity)
            adapter = tradeListAdapter
        }
        loadData()

        // Any of these four event kinds rebuilds the whole list; other events are ignored.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope())
            .subscribe {
                if (it is TradeEvent || it is TransferEvent || it is LoanEvent || it is AccountChangedEvent) {
                    loadData()
                }
            }
    }

    /**
     * Reads the account and all its trades, then shows every month's header with the newest month
     * opened. A deleted account closes the screen.
     */
    private fun loadData() {
        Single.fromCallable {
            val dao = BkDb.getInstance().accountDao()
            // The account is stored before the trades are grouped, so monthOf sees its bill day.
            account = dao.getAccountById(BkApp.currGroupId(), accountId)
                ?: return@fromCallable OptionalValue.empty<List<AccountListItemData>>()
            trades = dao.getAccountTradeList(BkApp.currGroupId(), accountId)
            val items = ArrayList<AccountListItemData>()
            // groupBy keeps the order in which keys first appear, so with newest-first trades
            // index 0 is the newest month and only it gets day rows.
            monthsOf(trades).forEachIndexed { i, (month, monthTrades) ->
                val tradeIn = monthTrades.filter { it.tradeType == 0 }.sumOf { it.money }
                // Any tradeType other than 0 counts as outgoing.
                val tradeOut = monthTrades.filter { it.tradeType != 0 }.sumOf { it.money }
                items.add(AccountListItemData.newMtd(MonthTotalData(month, tradeIn, tradeOut)))
                if (i == 0) items.addAll(monthRows(month, monthTrades))
            }
            OptionalValue.of<List<AccountListItemData>>(items)
        }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                if (!result.isPresent()) {
                    // The account is gone, for example after it was deleted from AccountActivity.
                    finish()
                    return@subscribe
                }
                findViewById<TextView>(R.id.tv_title).text = account!!.name
                // The old rows are cleared and redrawn before the new list is set.
                tradeListAdapter?.clearAll()
                tradeListAdapter?.notifyDataSetChanged()
                tradeListAdapter?.setData(result.get())
            }, {
                showActivityToast("读取失败")
                LogUtils.e("loadAccountTrades failed->", it)
            })
    }

    /**
     * Groups the trades (newest first) by the month whose date range holds them. The key is that
     * month's first day, yyyy-MM-01.
     */
    private fun monthsOf(list: List<TradeItemData>): List<Pair<String, List<TradeItemData>>> {
        // Every trade maps to exactly one month key.
        return list.groupBy { monthOf(it.date) }.toList()
    }

    private fun monthOf(date: String): String {
        val calendar = Calendar.getInstance()
        // The date is parsed to a Calendar so its month can be moved below.
        calendar.time = DateUtils.parseDate(date)
        // A day after the bill day belongs to the next month's range.
        if (date.substring(0, 10) > getMonthDateRange(calendar.time).second) {
            // Only the year and month are formatted afterwards, so the day Calendar lands on after
            // the move does not matter.
            calendar.add(Calendar.MONTH, 1)
        }
        return DateUtils.formatDateWithPattern(calendar.time, "yyyy-MM") + "-01"
    }

    /**
     * Day rows, each followed by that day's trades, newest day first.
     */
    private fun monthRows(month: String, monthTrades: List<TradeItemData>): List<AccountListItemData> {
        val rows = ArrayList<AccountListItemData>()
        // Days keep the trades' newest-first order.
        monthTrades.groupBy { it.date.substring(0, 10) }.forEach { (day, dayTrades) ->
            val dayMoney = dayTrades.sumOf { if (it.tradeType == 0) it.money else -it.money }
            // Each row carries its month key so it can be matched to its header.
            rows.add(AccountListItemData.newDtd(DayTotalData(day, dayMoney), month))
            dayTrades.forEach { rows.add(AccountListItemData.newTrade(it, month)) }
        }
        return rows
    }

    /**
     * The rows under one month header; month is the header's yyyy-MM-01.
     */
    fun getAccountMonthDatas(month: String): Observable<List<AccountListItemData>> {
        return Observable.fromCallable {
            // Only the yyyy-MM part of the keys is compared.
            monthRows(month, trades.filter { monthOf(it.date).substring(0, 7) == month.substring(0, 7) })
        }
    }

    /**
     * First and last day (yyyy-MM-dd) of the month that holds date. With a bill day the month runs
     * from the day after the last month's bill day to this month's bill day.
     */
    fun getMonthDateRange(date: Date): Pair<String, String> {
        // No account or a bill day of 0 means plain calendar months.
        val billDay = account?.billDay ?: 0
        val end = Calendar.getInstance()
        end.time = date
        // start begins as a copy of the same day and is moved separately from end.
        val start = end.clone() as Calendar
        if (billDay <= 0) {
            start.set(Calendar.DAY_OF_MONTH, 1)
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH))
        } else {
            // A bill day past the month's length is clamped: bill day 31 in a 30-day month ends on
            // the 30th.
            end.set(Calendar.DAY_OF_MONTH, minOf(billDay, end.getActualMaximum(Calendar.DAY_OF_MONTH)))
            // Moving to day 1 before going back a month avoids landing in the wrong month when the
            // current day does not exist in the previous one.
            start.set(Calendar.DAY_OF_MONTH, 1)
            start.add(Calendar.MONTH, -1)
            start.set(Calendar.DAY_OF_MONTH, minOf(billDay, start.getActualMaximum(Calendar.DAY_OF_MONTH)))
            // The range starts the day after the previous bill day: bill day 15 gives the 16th of
            // the previous month through the 15th of this month.
            start.add(Calendar.DAY_OF_MONTH, 1)
        }
        // The range is built from date's calendar month, so a date after the bill day lies past
        // this range's end, which is how monthOf detects it.
        return Pair(DateUtils.formatDate(start.time), DateUtils.formatDate(end.time))
    }
}
