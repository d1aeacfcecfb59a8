/*
 * Tests searching trades by memo, the search filters, the calendar's day list and the monthly bill
 * list, each starting as a visitor. Trades are recorded with a recordTrade overload that takes the
 * amount, date and memo. Screens are opened from the book page or from the mine tab. Results are
 * read from the adapters' data lists rather than from drawn rows, mapped to memos and compared
 * with the trades expected to match.
 */
package com.belnerel.bk.stats

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.*
import com.belnerel.bk.adapter.DayTradeListAdapter
import com.belnerel.bk.adapter.DetailBillListAdapter
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.page.DayTradeListActivity
import com.belnerel.bk.page.DetailBillListActivity
import com.belnerel.bk.page.SearchActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.utils.DateUtils
import com.haibin.calendarview.CalendarView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SearchAndBillListTest {
    /**
     * Today's date formatted by DateUtils, the same form passed to recordTrade below.
     */
    private val today = DateUtils.formatToday()

    /**
     * Midnight today minus the given number of days, in the same format; 40 days back always lands
     * in an earlier month.
     */
    private fun daysAgo(days: Int) = DateUtils.formatDate(DateUtils.getZeroTimeCalendar().apply { add(Calendar.DATE, -days) }.time)

    /** Clicks a view of the book page (it loads after the main screen) and shows the screen it starts. */
    private fun <T : Activity> openFromBookPage(main: MainActivity, id: Int): T {
        settle { main.findViewById<View>(id) != null }
        main.findViewById<View>(id).performClick()
        return open(nextStarted(main))
    }

    private fun search(screen: SearchActivity, key: String): List<String?> {
        screen.findViewById<EditText>(R.id.search_input).setText(key)
        // Clicking tv_batch_delete is what runs the search on this screen.
        screen.findViewById<View>(R.id.tv_batch_delete).performClick()
        val results = screen.findViewById<RecyclerView>(R.id.search_result_list).adapter as TradeListAdapter
        // Entries with no data or no memo are dropped from the returned list.
        settle { results.data.isNotEmpty() }
        return results.data.mapNotNull { it.data?.memo }
    }

    @Test
    fun aKeywordFindsTheTradeWhoseMemoHoldsIt() {
        val main = startMainAsVisitor()
        recordTrade(12.0, today, "买螺丝刀")
        recordTrade(30.0, today, "打车回家")
        // Only the memo containing 螺丝 may match.
        assertEquals(listOf("买螺丝刀"), search(openFromBookPage(main, R.id.search_bar_layout), "螺丝"))
    }

    @Test
    fun aSearchWithNothingToLookForIsRefusedAndAVisitorGetsNoAdvancedFilter() {
        val screen = openFromBookPage<SearchActivity>(startMainAsVisitor(), R.id.search_bar_layout)
        // Searching with an empty input must bring up the refusal toast.
        screen.findViewById<View>(R.id.tv_batch_delete).performClick()
        settle { ShadowToast.getTextOfLatestToast() == "请输入有效的关键字或其他筛选项" }
        screen.findViewById<View>(R.id.tv_filter).performClick()
        val tip = ShadowDialog.getLatestDialog()
        assertEquals("游客不能使用该功能，请先登录", tip.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun aDateRangeFiltersTheSearch() {
        val main = startMainAsVisitor()
        // a signed-in member with VIP has the advanced filter
        BkApp.currUser.userIsVisitor = 0
        BkApp.currUser.userVip.vipType = 5
        recordTrade(12.0, today, "今天的货款")
        recordTrade(30.0, daysAgo(40), "上月的货款")
        val screen = openFromBookPage<SearchActivity>(main, R.id.search_bar_layout)
        // the filter opens 200 ms after the tap; the main screen's own delayed start-up work is not this job's
        BkApp.mainHandler.removeCallbacksAndMessages(null)
        screen.findViewById<View>(R.id.tv_filter).performClick()
        // Advancing the looper exactly 200 ms lets the filter dialog's delayed display run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val filter = ShadowDialog.getLatestDialog()
        // Each date field's picker is opened and confirmed without changes, and the test expects
        // those defaults to leave out the trade from 40 days ago.
        for (end in listOf(R.id.start_date_tv, R.id.end_date_tv)) {
            filter.findViewById<View>(end).performClick()
            settle { screen.supportFragmentManager.findFragmentByTag("DatePickerDialog")?.isResumed == true }
            (screen.supportFragmentManager.findFragmentByTag("DatePickerDialog") as DialogFragment).dialog!!
                    .findViewById<View>(R.id.dp_confirm).performClick()
            // The test waits for the picker to go before the next field opens its own.
            settle { screen.supportFragmentManager.findFragmentByTag("DatePickerDialog") == null }
        }
        filter.findViewById<View>(R.id.confirm).performClick()
        assertEquals(listOf("今天的货款"), search(screen, "货款"))
    }

    @Test
    fun aDayInTheCalendarListsThatDaysTrades() {
        val main = startMainAsVisitor()
        val now = DateUtils.getZeroTimeCalendar()
        // The other day is the 1st, or the 2nd when today is the 1st, so it is never today but
        // always stays in this month.
        val otherDay = if (now.get(Calendar.DAY_OF_MONTH) == 1) 2 else 1
        recordTrade(12.0, today, "今天")
        // apply changes now in place, so after this line it holds the other day and no longer
        // today.
        recordTrade(30.0, DateUtils.formatDate(now.apply { set(Calendar.DAY_OF_MONTH, otherDay) }.time), "那天")
        val screen = openFromBookPage<DayTradeListActivity>(main, R.id.backups_btn)
        val trades = screen.findViewById<RecyclerView>(R.id.day_trade_list).adapter as DayTradeListAdapter
        settle { trades.data.isNotEmpty() }
        assertEquals(listOf("今天"), trades.data.map { it.memo })

        // tap the day's cell: weeks start on Sunday under a row of week days
        val calendar = screen.findViewById<CalendarView>(R.id.calendarView)
        // With Sunday as column 0, DAY_OF_WEEK of the 1st minus 1 gives the 1st's cell, and
        // otherDay - 1 more cells reach the target; a month starting on Wednesday (4) with
        // otherDay 2 gives 4 - 2 + 2 = 4, which is column 4 of row 0.
        val cell = now.apply { set(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK) - 2 + otherDay
        // Each day column is one seventh of the width, and the tap lands at the column's middle.
        val x = calendar.width / 7f * (cell % 7 + 0.5f)
        // Rows are taken as 44 dp high, and the extra 1.5 rows skips the week-day header and
        // reaches the middle of the target row.
        val y = 44 * calendar.resources.displayMetrics.density * (cell / 7 + 1.5f)
        // A down and an up at the same point, 50 ms apart, make a tap.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        settle { trades.data.map { it.memo } == listOf("那天") }
    }

    @Test
    fun theBillListShowsTheMonthsTradesAndTotals() {
        val main = startMainAsVisitor()
        // A date one month back is outside the bill list's month.
        val lastMonth = DateUtils.formatDate(DateUtils.getZeroTimeCalendar().apply { add(Calendar.MONTH, -1) }.time)
        recordTrade(12.5, today, "午饭")
        // tradeType 0 is the trade counted under 收入 in the totals checked below, while the others
        // count under 支出.
        recordTrade(100.0, today, "货款", tradeType = 0)
        recordTrade(30.0, lastMonth, "上月")
        val screen = openFromMine(main, R.id.trade_bill_layout) as DetailBillListActivity
        val trades = screen.findViewById<RecyclerView>(R.id.detail_bill_list).adapter as DetailBillListAdapter
        settle { trades.data.isNotEmpty() }
        printScreen(screen)
        assertEquals(setOf("午饭", "货款"), trades.data.mapNotNull { it.data?.memo }.toSet())
        // Only this month's trades are totalled: 100 and 12.5 shown with two decimals, while last
        // month's 30 is left out.
        assertEquals("收入：100.00    支出：12.50", screen.findViewById<TextView>(R.id.detail_bill_total).text.toString())
    }
}
