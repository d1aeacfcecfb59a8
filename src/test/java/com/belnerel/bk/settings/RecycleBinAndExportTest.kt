/*
 * Tests data export and the recycle bin for a signed-in user. seedTrade writes trades straight
 * into the local database so the export test can choose their dates. The exported XLS file is then
 * read back with Apache POI and compared row by row. The bin test deletes two trades through the
 * detail screen and rewrites their update time in SQL, so the bin's time column is predictable. It
 * then restores one trade, deletes the other for good, and checks both the book list and the
 * server tables.
 */
package com.belnerel.bk.settings

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.*
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.User
import com.belnerel.bk.page.dataexport.TradeDataExportFragment
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.trade.clickRow
import com.belnerel.bk.trade.frames
import com.belnerel.bk.trade.recordTrade
import com.belnerel.bk.trade.rowWithText
import com.belnerel.bk.trade.viewWithText
import com.belnerel.server.BkServer
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.UuidUtil
import com.bk.datepicker.date.DatePicker
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RecycleBinAndExportTest {

    /**
     * Getters are used so each read sees the current user's group and book, not values fixed when
     * the test object was built.
     */
    private val groupId get() = BkApp.currGroupId()
    private val bookId get() = BkApp.currUser.userExtra.currBookId

    /** An expense in the current book, stored as the record screen stores it. */
    private fun seedTrade(money: Double, date: Date = Date()): Trade {
        // Takes the first bill type of type 1 in the current book, and the trade below is given
        // tradeType 1 to match it.
        val billType = BkDb.instance.billTypeDao().getBookBtIgnoreTypeList(groupId, bookId).first { it.type == 1 }
        val now = DateUtils.currentTime()
        val trade = Trade(tradeId = UuidUtil.generateUuid(), money = money, tradeType = 1, date = DateUtils.formatDate(date),
                bookId = bookId, groupId = groupId, userId = BkApp.currUserId(), billTypeId = billType.billId, state = 1,
                addTime = now, updateTime = now)
        BkDb.instance.tradeDao().insert(trade)
        return trade
    }

    @Test
    fun aMonthsTradesExportToAnXlsWithOneRowPerTrade() {
        val main = startMainSignedIn()
        // a member for life: export is for members
        BkDb.instance.userVipDao().run { update(getUserVip(BkApp.currUserId())!!.apply { vipType = 5 }) }
        // The blank current user is set after the VIP row changes, so the vip type is not taken
        // from the user object cached before the change.
        BkApp.currUser = User()
        // Midnight on the first of this month: one trade falls on that day and one on today, so
        // both lie inside the range chosen below.
        val monthStart = DateUtils.getZeroTimeCalendar().apply { set(Calendar.DAY_OF_MONTH, 1) }
        val trades = listOf(seedTrade(12.5, monthStart.time), seedTrade(30.0))
        // A trade on the first of last month falls outside the range and must not appear in the
        // sheet.
        seedTrade(99.0, DateUtils.getZeroTimeCalendar().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 1) }.time)
        // The export asks for the storage group: the user grants it.
        shadowOf(BkApp.appContext as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val export = openFromMine(main, R.id.data_export_layout) as FragmentActivity
        // The export page is a fragment, so its views are found under the fragment's own view.
        val page = export.supportFragmentManager.fragments.first { it is TradeDataExportFragment }.requireView()
        settle { page.findViewById<RecyclerView>(R.id.book_project_list).adapter!!.itemCount == 1 }
        // The start field is set to day 1 and the end field to today's day of the month, keeping
        // the picker's year and month; on the 17th, for example, the range is the 1st to the 17th.
        for ((field, day) in listOf(R.id.start_time to 1, R.id.end_time to Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) {
            page.findViewById<View>(field).performClick()
            // The picker dialog is added asynchronously, so the test waits for it before touching
            // its views.
            settle { export.supportFragmentManager.findFragmentByTag("DatePickerDialog")?.isAdded == true }
            val picker = (export.supportFragmentManager.findFragmentByTag("DatePickerDialog") as DialogFragment).dialog!!
            picker.findViewById<DatePicker>(R.id.date_picker).run { setDate(year, month, day, false) }
            picker.findViewById<View>(R.id.dp_confirm).performClick()
            // Waiting for the dialog to leave keeps the second field from reaching the first
            // field's picker.
            settle { export.supportFragmentManager.findFragmentByTag("DatePickerDialog")?.isAdded != true }
        }
        page.findViewById<TextView>(R.id.export).performClick()
        settle { ShadowToast.getTextOfLatestToast() == "导出完成" }

        // The export folder must hold exactly one file, and it is opened as an HSSF (.xls)
        // workbook.
        val sheet = HSSFWorkbook(File(export.cacheDir, "export").listFiles()!!.single().inputStream()).getSheetAt(0)
        val billType = BkDb.instance.billTypeDao().getBookBtIgnoreTypeList(groupId, bookId).first { it.billId == trades[0].billTypeId }.name
        // Rows after the header must carry the bill type name, the amount with two decimals and
        // the date in columns 3 to 5, so 12.5 appears as 12.50; sets ignore row order.
        assertEquals(trades.map { listOf(billType, "%.2f".format(it.money), it.date) }.toSet(),
                (1..sheet.lastRowNum).map { r -> listOf(3, 4, 5).map { sheet.getRow(r).getCell(it).stringCellValue } }.toSet())
    }

    /** Of two deleted trades, one restored from the bin is back in the book, the other deleted for good is gone; the bin shows when each was deleted. */
    @Test
    @Config(qualifiers = "h1500dp") // the book page's list sits below its header rows
    fun aTradeRestoredFromTheBinIsBackAndOneDeletedThereIsGone() {
        val main = startMainSignedIn()
        for (billType in listOf("进货", "房租")) {
            // Each bill type gets a trade, which is then opened from the book list and deleted
            // through the detail screen's menu and its confirmation dialog.
            recordTrade(main, 0, billType, "1", "2")
            clickRow(main, R.id.book_data_list, billType)
            val detail = open<TradeOneTimeDetailActivity>(nextStarted(main))
            detail.findViewById<View>(R.id.btn_right).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_option_delete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle { detail.isFinishing }
        }
        // deleted at 15:01: the bin shows the 24-hour time
        val deletedAt = DateUtils.formatToday() + " 15:01"
        // Every row in bk_trade gets this update time, with seconds and milliseconds added, so the
        // bin's shown time can be compared exactly.
        BkDb.instance.openHelper.writableDatabase.execSQL("update bk_trade set update_time = ?", arrayOf("$deletedAt:00.000"))
        val bin = openFromMine(main, R.id.recycle_bin_layout)
        // The bin shows the time to the minute, without seconds.
        assertEquals(deletedAt, rowWithText(bin, R.id.recycle_bin_list, "进货").findViewById<TextView>(R.id.id_recycle_item_date_tv).text.toString())
        rowWithText(bin, R.id.recycle_bin_list, "进货").findViewById<View>(R.id.restore_tv).performClick()
        // The restored trade must appear again in the main screen's book list.
        settle { frames(main); viewWithText(main.findViewById(R.id.book_data_list), "进货") != null }
        rowWithText(bin, R.id.recycle_bin_list, "房租").findViewById<View>(R.id.delete_tv).performClick()
        // The trade deleted from the bin must disappear from the bin's list.
        settle { frames(bin); viewWithText(bin.findViewById(R.id.recycle_bin_list), "房租") == null }
        // Neither trade may remain in the server's bin for this group.
        assertEquals(emptyList<Any>(), BkServer.find("bk_recycle_bin", "groupId", groupId))
        // Only the restored trade is left on the server.
        assertEquals(1, BkServer.find("bk_trade", "groupId", groupId).size)
    }
}
