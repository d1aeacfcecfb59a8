/*
 * Robolectric tests that drive the main screen's statistics tab the way a person would. Trades go
 * straight into the database through recordTrade. openStatistics then waits until the filter lists
 * the books and the overview shows the expected total, and only after that does a test read the
 * chart adapters. The three tests cover the pie with its slice list, the type popup and the curve;
 * the visitor's refusal and a VIP's trader ranking; and a filter narrowed to one of two books.
 * frames drops the main handler's queued work and advances the looper clock so the filter sheet
 * can lay out and slide.
 */
package com.belnerel.bk.stats

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.event.BookEvent
import app.event.TransactionChangedEvent
import com.belnerel.bk.*
import com.belnerel.bk.adapter.BarViewListAdapter
import com.belnerel.bk.adapter.ChartPagerAdapter
import com.belnerel.bk.adapter.CurveViewDataListAdapter
import com.belnerel.bk.adapter.FilterListAdapter
import com.belnerel.bk.adapter.PieViewDataListAdapter
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.ledger.textsIn
import com.belnerel.bk.page.PvdTradeActivity
import com.belnerel.bk.page.main.AnalysisFragment
import com.belnerel.bk.page.main.FilterFragment
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.trade.popupChoice
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.UuidUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    private val today = DateUtils.formatToday()
    /**
     * Zero-time calendar set to day 1, so a trade on this date lies in the current month together
     * with today's. On the first of a month it equals today, which is why the curve's expected
     * points are grouped by date.
     */
    private val firstOfMonth = DateUtils.formatDate(DateUtils.getZeroTimeCalendar().apply { set(Calendar.DAY_OF_MONTH, 1) }.time)

    /** Opens the statistics tab once its filter lists the books, and returns its page when it shows the overview's total. */
    private fun openStatistics(main: MainActivity, total: String, books: Int = 1): AnalysisFragment {
        val filters = main.findViewById<RecyclerView>(R.id.filter_list).adapter as FilterListAdapter
        // Index 2 of the filter data holds the book items. getOrNull keeps the check from throwing
        // while the list is still empty. Matching the count to books means the filter has loaded
        // every book before the tab opens.
        settle { filters.data.getOrNull(2)?.bookItems?.size == books }
        main.findViewById<View>(R.id.tab_analysis_layout).performClick()
        // Pager page 2 is the FilterFragment, and the analysis page lives among its child
        // fragments rather than in the main pager.
        val host = (main.findViewById<ViewPager>(R.id.main_pager).adapter as FragmentPagerAdapter).getItem(2) as FilterFragment
        // The cast on the next line is only done once the child fragment exists and has a view.
        settle { (host.childFragmentManager.fragments.firstOrNull() as? AnalysisFragment)?.view != null }
        val page = host.childFragmentManager.fragments.first() as AnalysisFragment
        // A matching total shows that the page's data load has finished, not just its layout.
        settle { page.requireView().findViewById<TextView>(R.id.total_money).text.toString() == total }
        return page
    }

    @Test
    fun theOverviewPieAndCurveShowTheMonthsExpensesAndASliceOpensItsTrades() {
        val main = startMainAsVisitor()
        // Bill type indexes 0 and 1 pick two different expense bill types, which gives the pie two
        // slices.
        recordTrade(10.0, firstOfMonth, "车费", billType = 0)
        recordTrade(30.0, today, "午饭", billType = 1)
        // next month's first day is outside the month, on the chart and in the slice's trades
        recordTrade(5.0, DateUtils.formatDate(DateUtils.getZeroTimeCalendar().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }.time), "夜宵", billType = 1)
        // 40.00 is 10 + 30; the 5.0 trade next month falls outside the month and is not counted.
        val page = openStatistics(main, "40.00")
        val charts = page.requireView().findViewById<ViewPager>(R.id.view_pager)
        // The chart pager holds one list per page. The list at index 2 is the one shown and read
        // here, and the same list changes adapter when the curve is chosen.
        val expenses = (charts.adapter as ChartPagerAdapter).getRecyclerViews()[2]

        charts.currentItem = 2
        settle { (expenses.adapter as? PieViewDataListAdapter)?.data?.size == 2 }
        // Percents are shares of 40, largest first: 30/40 = 0.75, then 10/40 = 0.25.
        assertEquals(listOf(0.75f, 0.25f), (expenses.adapter as PieViewDataListAdapter).data.map { it.percent })
        assertEquals("40.00", page.requireView().findViewById<TextView>(R.id.total_money).text.toString())

        // tap the larger slice's row (the list is not laid out while the test clock stands still)
        val pie = expenses.adapter as PieViewDataListAdapter
        // Position 0 is the 30.0 slice, the bill type of 午饭 and also of next month's 夜宵.
        pie.onItemClickListener.onItemClick(pie, expenses, 0)
        val slice = open<PvdTradeActivity>(nextStarted(main))
        val trades = slice.findViewById<RecyclerView>(R.id.pvd_trade_list).adapter as TradeListAdapter
        settle { trades.data.isNotEmpty() }
        // Only 午饭 is listed: 夜宵 shares its bill type but is dated next month.
        assertEquals(listOf("午饭"), trades.data.mapNotNull { it.data?.memo })

        // the type popup: 应付款 shows what is still to pay, 全部 comes back
        val typeLayout = page.requireView().findViewById<View>(R.id.total_money_desc_layout)
        val typeName = page.requireView().findViewById<TextView>(R.id.total_money_desc)
        typeLayout.performClick()
        // This only looks up the 预付款 row and does not click it; the next line clicks 应付款.
        popupChoice(R.id.rp_2_trade_layout, "预付款")
        popupChoice(R.id.rp_1_trade_layout, "应付款").performClick()
        assertEquals("应付款", typeName.text.toString())
        // Comparing as a double accepts any formatting of zero.
        settle { page.requireView().findViewById<TextView>(R.id.total_money).text.toString().toDouble() == 0.0 }  // nothing is owed
        typeLayout.performClick()
        popupChoice(R.id.all_trade_layout, "全部").performClick()
        assertEquals("全部", typeName.text.toString())
        // Choosing 全部 again brings back the full expense total.
        settle { page.requireView().findViewById<TextView>(R.id.total_money).text.toString() == "40.00" }

        // The curve replaces the pie's adapter on the same list, so the wait below checks the
        // adapter type.
        page.requireView().findViewById<View>(R.id.sel_curve).performClick()
        settle { (expenses.adapter as? CurveViewDataListAdapter)?.data?.isNotEmpty() == true }
        val points = (expenses.adapter as CurveViewDataListAdapter).data.map { it.date to it.money }
        // Worked case: on any day but the 1st this expects (firstOfMonth, 10.0) then (today,
        // 30.0). On the 1st the two merge into (today, 40.0). groupBy keeps first-seen order.
        assertEquals(listOf(firstOfMonth to 10.0, today to 30.0).groupBy({ it.first }, { it.second }).map { it.key to it.value.sum() }, points)
    }

    @Test
    fun aVisitorGetsNoRankingByTraderAndAVipRanksTheTraders() {
        val main = startMainAsVisitor()
        // A visitor with no trades sees 0.00.
        val page = openStatistics(main, "0.00")
        page.requireView().findViewById<View>(R.id.sel_bar).performClick()
        assertEquals("游客不能使用该功能，请先登录", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        // a signed-in VIP: the ranking lists the trader and, under 不记名, the trades with none
        BkApp.currUser.userIsVisitor = 0
        // The visitor flag is cleared on the line above and the VIP type is set on the in-memory
        // user, with no new sign-in, so the bar button no longer refuses.
        BkApp.currUser.userVip.vipType = 5
        // traderType 1 is the same type the trader tests list as suppliers.
        val trader = Trader(UuidUtil.generateUuid(), "五金店", traderType = 1, userId = BkApp.currUserId(), groupId = BkApp.currGroupId())
        BkDb.instance.traderDao().insert(trader)
        recordTrade(30.0, today, traderId = trader.traderId)
        recordTrade(10.0, today)
        // The event makes the screens reload. The wait below holds until some filter entry lists
        // two traders.
        BkApp.eventBus.post(TransactionChangedEvent())
        val filters = main.findViewById<RecyclerView>(R.id.filter_list).adapter as FilterListAdapter
        settle { filters.data.any { it.traderItems?.size == 2 } }
        page.requireView().findViewById<View>(R.id.sel_bar).performClick()
        val bars = (page.requireView().findViewById<ViewPager>(R.id.view_pager).adapter as ChartPagerAdapter).getRecyclerViews()[0]
        // Three entries, but mapNotNull on data keeps two below, so one entry carries no data; its
        // bound row is where 支出Top3 appears.
        settle { (bars.adapter as? BarViewListAdapter)?.data?.size == 3 }
        val ranking = bars.adapter as BarViewListAdapter
        // an expense bar is negative, the largest first and full width
        assertEquals(listOf(Triple("五金店", -30.0, 1f), Triple("不记名", -10.0, 1f / 3)), ranking.data.mapNotNull { it.data }.map { Triple(it.name, it.money, it.barPercent) })
        // the rows as the list binds them (it is not laid out here)
        val rows = (0 until ranking.itemCount).map { ranking.createViewHolder(bars, ranking.getItemViewType(it)).apply { ranking.bindViewHolder(this, it) }.itemView }
        // containsAll ignores order and any other text in the bound rows.
        assertTrue(rows.flatMap(::textsIn).containsAll(listOf("支出Top3", "五金店", "不记名")))
    }

    /** Lets the clock run so that views lay out and the sheet slides; the main screen's delayed start-up work is not this job's. */
    private fun frames() {
        // Clearing every message on the app's main handler keeps the main screen's delayed
        // start-up tasks from running while the clock moves.
        BkApp.mainHandler.removeCallbacksAndMessages(null)
        // One second of main-looper time is enough for layouts and the sheet's slide to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aFilterOnOneBookLeavesTheOtherBooksTradesOut() {
        val main = startMainAsVisitor()
        val other = Book(UuidUtil.generateUuid(), "二店", bookSetId = BkApp.currUser.userExtra.currBookSetId,
                userId = BkApp.currUserId(), groupId = BkApp.currGroupId())
        BkDb.instance.bookDao().insert(other)
        // Posting the event lets the filter pick up the new book; openStatistics waits for both
        // books.
        BkApp.eventBus.post(BookEvent(other, 0))
        recordTrade(10.0, today)
        recordTrade(30.0, today, bookId = other.bookId)
        // The unfiltered total covers both books: 10 + 30 = 40.00.
        val page = openStatistics(main, "40.00", books = 2)
        val filters = main.findViewById<RecyclerView>(R.id.filter_list)
        // The filter button lives on the parent FilterFragment's view, not on the analysis page.
        val sheet = (page.parentFragment as FilterFragment).requireView()
        sheet.findViewById<View>(R.id.filter_btn).performClick()
        // Without advancing the clock the sheet is not laid out and no view holders exist.
        frames()
        // Entry 2 is the books entry; it is scrolled into view and laid out before its holder is
        // read.
        filters.scrollToPosition(2)
        frames()
        val books = filters.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RecyclerView>(R.id.item_project_list_rv)
        // The two chips are told apart by their text, not by their position.
        val otherChip = (0 until 2).map { books.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<TextView>(R.id.item_button_small_text).text.toString() == "二店" }
        otherChip.performClick()
        // The second click on the filter button applies the choice, and the total drops to the
        // first book's 10.00.
        sheet.findViewById<View>(R.id.filter_btn).performClick()
        frames()
        settle { page.requireView().findViewById<TextView>(R.id.total_money).text.toString() == "10.00" }
    }
}
