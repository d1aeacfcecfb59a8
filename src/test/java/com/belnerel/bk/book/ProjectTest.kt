/*
 * Drives the project drawer of the main screen. A signed-in user adds, selects, finishes and
 * deletes projects and filters a selected project's trades by month; a visitor selects the seeded
 * project and opens its detail from the full list. Selecting a drawer row goes through the row's
 * click listener and the option dialog it raises, and the switch shows only after main-looper time
 * has passed. For that reason the waits idle the looper for 250 ms on each try. Trades are written
 * straight to the database, and the page is then read by its visible texts, with a layout request
 * first so the list draws its rows again.
 */
package com.belnerel.bk.book

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.*
import com.belnerel.bk.adapter.BookAdapter
import com.belnerel.bk.adapter.ProjectAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.page.project.ProjectDetailActivity
import com.belnerel.bk.page.project.ProjectListActivity
import com.belnerel.bk.trade.clickRow
import com.belnerel.bk.utils.DateUtils
import com.bk.datepicker.date.YearMonthPicker
import com.bk.datepicker.date.YearPicker
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")  // the whole page on one screen
class ProjectTest {

    /**
     * Adds a project through the add dialog's project entry and waits for the form to finish, the
     * sign that the name was accepted.
     */
    private fun addProject(main: MainActivity, name: String) {
        main.findViewById<View>(R.id.add).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.add_project).performClick()
        val form = open<android.app.Activity>(nextStarted(main))
        form.findViewById<EditText>(R.id.name).setText(name)
        form.findViewById<View>(R.id.btn_right).performClick()
        settle { form.isFinishing }
    }

    /** Taps a drawer row (a book or a project), then one of its options; the switch lands 200 ms later. */
    private fun drawerOption(main: MainActivity, list: Int, index: Int, option: Int) {
        val rv = main.findViewById<RecyclerView>(list)
        // Any BaseQuickAdapter fits here, so the same helper serves the book list and the project
        // list; index is the row's position in the adapter's data.
        val adapter = rv.adapter as BaseQuickAdapter<*, *>
        adapter.onItemClickListener.onItemClick(adapter, rv, index)
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    /**
     * Reads the projects as the page's adapter holds them, not the database, so any check on it
     * must wait for the page to catch up.
     */
    private fun projects(main: MainActivity) = (main.findViewById<RecyclerView>(R.id.project_rv).adapter as ProjectAdapter).data

    /**
     * Covers a project's whole course for a signed-in user: its trades and month filter, then
     * finishing one project and deleting the other.
     */
    @Test
    fun aSignedInUserAddsAProjectSelectsItFinishesItAndDeletesAnother() {
        val main = startMainSignedIn()
        addProject(main, "工地A")
        addProject(main, "工地B")
        settle { projects(main).map { it.projectName }.containsAll(listOf("工地A", "工地B")) }
        // Kept so that its id ties the inserted trade to it and its row can be found again by name
        // later.
        val a = projects(main).first { it.projectName == "工地A" }
        val today = DateUtils.formatDate(Date())
        val bookId = BkApp.currUser.userExtra.currBookId
        // The first bill type of list 0 for the current book labels the trade.
        val billType = BkDb.instance.billTypeDao().getBookBtList(BkApp.currGroupId(), bookId, 0).blockingGet()[0]
        // The trade carries the first project's projectId, so it counts only once that project is
        // selected.
        BkDb.instance.tradeDao().insert(Trade("p1", 80.0, 0, null, today, null, bookId, BkApp.currGroupId(), BkApp.currUserId(),
                billTypeId = billType.billId, state = 1, projectId = a.projectId, addTime = today, updateTime = today, version = 1))

        drawerOption(main, R.id.project_rv, projects(main).indexOf(a), R.id.select_project)
        // Each try lets 250 ms of looper time pass, more than the 200 ms the switch takes; the
        // filter view may not exist yet, hence the nullable lookup.
        settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); main.findViewById<TextView?>(R.id.fragment_project_filter)?.text == "工地A" }
        settle { main.findViewById<TextView>(R.id.total_value_view).text == "80.00" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        printScreen(main)
        // The balance shows the same 80.00 as the total, with the project's one trade as its only
        // entry.
        assertEquals("80.00", main.findViewById<TextView>(R.id.balance_value_view).text)
        // requestLayout makes the list draw its rows again so their texts can be read; the day
        // label must be followed directly by the amount.
        settle { main.window.decorView.requestLayout(); screenTexts(main).dropWhile { it != today.substring(5) }.take(2) == listOf(today.substring(5), "80.00") }

        // 时间: last month lists none of this month's trades
        main.findViewById<View>(R.id.month_layout).performClick()
        // The month picker is a fragment found by its tag, and its view exists only after the
        // fragment transaction has run.
        settle { main.supportFragmentManager.findFragmentByTag("MonthPickerDialog")?.view != null }
        val picker = main.supportFragmentManager.findFragmentByTag("MonthPickerDialog")!!.requireView()
        // Calendar handles the change of year, so in January this gives December of the year
        // before.
        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        picker.findViewById<View>(R.id.tvYear).performClick()  // the year tab keeps this year when none was chosen
        assertEquals(Calendar.getInstance()[Calendar.YEAR], picker.findViewById<YearPicker>(R.id.yp).selectedYear)
        picker.findViewById<View>(R.id.tvMonth).performClick()
        // Calendar counts months from 0, so one is added for the picker.
        picker.findViewById<YearMonthPicker>(R.id.ymp).setYearMonth(lastMonth[Calendar.YEAR], lastMonth[Calendar.MONTH] + 1)
        picker.findViewById<View>(R.id.tvSure).performClick()
        // The range label shows the chosen month in the yyyy.MM pattern.
        assertEquals(DateUtils.formatDateWithPattern(lastMonth.time, "yyyy.MM"), main.findViewById<TextView>(R.id.date_range_view).text.toString())
        // Today's trade belongs to this month, so its day label must disappear once last month is
        // shown.
        settle { main.window.decorView.requestLayout(); !screenTexts(main).contains(today.substring(5)) }

        // the project in use can't be finished: back to the book first
        drawerOption(main, R.id.book_rv, 0, R.id.select_book)
        // Waits until the user extra's currType reads 1, which follows selecting the book.
        settle { BkApp.currUser.userExtra.currType == 1 }
        drawerOption(main, R.id.project_rv, projects(main).indexOfFirst { it.projectName == "工地A" }, R.id.finish_project)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A finished project leaves the drawer but stays in the database with projectState 1.
        settle { projects(main).none { it.projectName == "工地A" } }
        assertEquals(1, BkDb.instance.projectDao().queryForProjectId(a.projectId).blockingGet().projectState)

        drawerOption(main, R.id.project_rv, projects(main).indexOfFirst { it.projectName == "工地B" }, R.id.delete_project)
        val verify = ShadowDialog.getLatestDialog()
        // The code is split on two spaces, one piece per input box, and the boxes are filled in
        // order.
        val code = verify.findViewById<TextView>(R.id.tv_code).text.split("  ")
        val boxes = verify.findViewById<android.view.ViewGroup>(R.id.cv_code)
        (0 until boxes.childCount).map { boxes.getChildAt(it) }.filterIsInstance<EditText>().forEachIndexed { i, box -> box.setText(code[i]) }
        verify.findViewById<View>(R.id.delete).performClick()
        // Once the code is confirmed, the second project disappears from the drawer.
        settle { projects(main).none { it.projectName == "工地B" } }
    }

    /**
     * A visitor's choice of project is saved locally, and the full project list leads to a
     * project's detail.
     */
    @Test
    fun aVisitorSelectsTheDefaultProjectLocally() {
        val main = startMainAsVisitor()
        settle { projects(main).isNotEmpty() }
        val project = projects(main)[0]
        drawerOption(main, R.id.project_rv, 0, R.id.select_project)
        settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); main.findViewById<TextView?>(R.id.fragment_project_filter)?.text == project.projectName }
        // Reads the user extra straight from the database to confirm the visitor's selection was
        // stored.
        assertEquals(project.projectId, BkDb.instance.userExtraDao().getUserExtra(BkApp.currUserId())!!.currProjectId)

        // 全部项目 lists the set's projects; a row opens the project's detail
        main.findViewById<View>(R.id.all_project_list).performClick()
        // The full list opens from the page, and tapping a row by its name starts the detail
        // screen for that project.
        val list = open<ProjectListActivity>(nextStarted(main))
        clickRow(list, R.id.project_list, project.projectName)
        val detail = open<ProjectDetailActivity>(nextStarted(list))
        assertEquals(project.projectName, detail.findViewById<TextView>(R.id.project_name).text.toString())
    }
}
