/*
 * Drives the book page of the main screen through Robolectric. A signed-in user creates, switches,
 * renames and deletes book sets and books; a trade written straight to the database shows under
 * its day with the totals; and a visitor is sent to sign in before adding a set. Each test starts
 * the app through the shared screen helpers and taps views as a person would. It then waits with
 * settle until the Rx work the tap started has reached the database or the page. The private
 * helpers wrap repeated steps: saveForm fills and submits a name form opened from an intent,
 * bookSetOption works the drawer's book set popup, bookSets reads the current group's set names
 * from the database, and drawn lets delayed main-looper work run before the screen is read.
 */
package com.belnerel.bk.book

import android.os.Looper
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belnerel.bk.adapter.BookAdapter
import com.belnerel.bk.adapter.BookSetListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.*
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.page.SplashActivity
import com.belnerel.bk.page.book.BookTypeActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.utils.DateUtils
import androidx.appcompat.app.AlertDialog
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.server.BkServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")  // the whole page on one screen
class BookTest {

    /**
     * Lets 100 ms of main-looper time pass so posted work lands, prints the screen to the run's
     * output, and returns the visible texts in view-tree order, which the day-list check depends
     * on.
     */
    private fun drawn(main: MainActivity): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        printScreen(main)
        return screenTexts(main)
    }

    /** Opens the form an intent names, types the name and saves; the form closes, or shows the toast that refuses the name. */
    private fun saveForm(intent: android.content.Intent, name: String, refused: String? = null) {
        // the form gets its own copy of the intent's extras, as Android hands them over
        val parcel = android.os.Parcel.obtain().apply { intent.writeToParcel(this, 0); setDataPosition(0) }
        // The parcel is recycled inside also, after createFromParcel has read it, so it goes back
        // to its pool before the form is built.
        val form = open<android.app.Activity>(android.content.Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() })
        form.findViewById<EditText>(R.id.name).setText(name)
        // Clears earlier toasts, so a refusal check can only match a toast raised by this save.
        ShadowToast.reset()
        form.findViewById<View>(R.id.btn_right).performClick()
        // A refused form stays open, so it is finished by hand. With a refused text given, the
        // wait passes only when that exact toast is the latest one, within the 250 tries that
        // settle allows.
        if (refused == null) settle { form.isFinishing } else { settle { ShadowToast.getTextOfLatestToast() == refused }; form.finish() }
    }

    /** The drawer's book set popup: taps the named set, then one of its options. */
    private fun bookSetOption(main: MainActivity, name: String, option: Int) {
        // Assigned inside the settle lambda on every try, so after the wait it holds the list of
        // the popup opened last.
        lateinit var list: RecyclerView
        settle {  // the page's own list of sets may follow the database a moment later
            main.findViewById<View>(R.id.book_set_layout).performClick()
            // The popup is opened again on each try and the newest popup window is read, so a list
            // built before the database caught up is replaced by a fresh one.
            list = shadowOf(BkApp.appContext as Application).latestPopupWindow.contentView.findViewById(R.id.book_set_recycler)
            (list.adapter as BookSetListAdapter).data.any { it.name == name }
        }
        val adapter = list.adapter as BookSetListAdapter
        // Taps the set by its position in the adapter's data, which raises a dialog; option is the
        // id of a view in that dialog, such as select, modify or delete set.
        adapter.onItemClickListener.onItemClick(adapter, list, adapter.data.indexOfFirst { it.name == name })
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    /**
     * Reads the set names from the database synchronously with blockingGet, so waits on it follow
     * what is stored rather than what the page shows.
     */
    private fun bookSets() = BkDb.instance.bookSetDao().queryAllBookSet(BkApp.currGroupId()).blockingGet().map { it.name }

    /**
     * Runs the whole book set life cycle for a signed-in user and checks each refusal as a toast,
     * and for books also against what the server holds.
     */
    @Test
    fun aSignedInUserAddsABookSetAndABookInItSwitchesToItRenamesAndDeletesIt() {
        val main = startMainSignedIn()
        // single fails unless the freshly signed-in user has exactly one set; its name is reused
        // below as a duplicate.
        val first = bookSets().single()
        // The first pass gives the existing set's name and must get the duplicate-set toast; the
        // second pass adds a new set, and its form must close.
        for ((name, refused) in listOf(first to "已存在同名账套", "分店" to null)) {
            main.findViewById<View>(R.id.add).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.add_book_set).performClick()
            saveForm(nextStarted(main), name, refused)
        }
        // The list order shows the new set stored after the first.
        settle { bookSets() == listOf(first, "分店") }

        bookSetOption(main, "分店", R.id.sel_book_set)
        val bookSetName = main.findViewById<TextView>(R.id.book_set)
        settle { bookSetName.text == "分店" }
        val books = main.findViewById<RecyclerView>(R.id.book_rv).adapter as BookAdapter
        // The count is taken after switching to the new set, so the wait below expects exactly one
        // more book in that set.
        val booksInSet = books.data.size
        main.findViewById<View>(R.id.add_book).performClick()
        saveForm(nextStarted(main), "零售账本")
        settle { books.data.size == booksInSet + 1 && books.data.last().name == "零售账本" }
        // a name the set holds is refused, on add and on rename, and the server stores nothing
        main.findViewById<View>(R.id.add_book).performClick()
        saveForm(nextStarted(main), "零售账本", "已存在同名账本")
        // Taps the last row, the book just added, to open its options; renaming it to the first
        // book's name must be refused.
        books.onItemClickListener.onItemClick(books, main.findViewById(R.id.book_rv), books.data.size - 1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.modify_book).performClick()
        saveForm(nextStarted(main), books.data[0].name, "已存在同名账本")
        // Asks the server for the books of this set: only the two names shown are there, so
        // neither refused save was sent.
        assertEquals(setOf("默认账本", "零售账本"), BkServer.find("bk_book", "bookSetId", books.data[0].bookSetId).map { it.path("name").asText() }.toSet())
        // a book added from the type list keeps the type picked there
        val types = open<BookTypeActivity>(android.content.Intent(BkApp.appContext, BookTypeActivity::class.java))
        // The type list is opened directly with its own intent, not from the page.
        com.belnerel.bk.trade.clickRow(types, R.id.book_type_list, "进销存账本")
        saveForm(nextStarted(types), "进货账本")
        // The server's record of the new book carries bookTypeId 3, the type picked in the list.
        assertEquals("3", BkServer.find("bk_book", "name", "进货账本").single().path("bookTypeId").asText())

        // Renaming the set to the first set's name is refused; a fresh name then goes through and
        // the header shows it.
        bookSetOption(main, "分店", R.id.modify_book_set)
        saveForm(nextStarted(main), first, "已存在同名账套")
        bookSetOption(main, "分店", R.id.modify_book_set)
        saveForm(nextStarted(main), "二店")
        settle { bookSetName.text == "二店" }

        // the set in use stays; back on the first, the other one goes
        bookSetOption(main, first, R.id.sel_book_set)
        // The first set must be in use again before the other one can be deleted.
        settle { bookSetName.text == first }
        bookSetOption(main, "二店", R.id.delete_book_set)
        val verify = ShadowDialog.getLatestDialog()
        // The dialog shows its code with two spaces between characters, so splitting on them gives
        // one piece per input box.
        val code = verify.findViewById<TextView>(R.id.tv_code).text.split("  ")
        val boxes = verify.findViewById<ViewGroup>(R.id.cv_code)
        (0 until boxes.childCount).map { boxes.getChildAt(it) }.filterIsInstance<EditText>().forEachIndexed { i, box -> box.setText(code[i]) }
        // Every box has been filled from the shown code before delete is tapped; afterwards only
        // the first set may remain.
        verify.findViewById<View>(R.id.delete).performClick()
        settle { bookSets() == listOf(first) }
        printScreen(main)
    }

    /**
     * Seeds one trade for today in a visitor's default book and checks where the book page draws
     * it and what the totals read.
     */
    @Test
    fun theBookPageListsATradeUnderItsDayWithTheDayAndMonthTotals() {
        startMainAsVisitor()
        val bookId = BkApp.currUser.userExtra.currBookId
        // The first bill type of list 1 for the current book; its name is the label the trade row
        // should show.
        val billType = BkDb.instance.billTypeDao().getBookBtList(BkApp.currGroupId(), bookId, 1).blockingGet()[0]
        // The list labels the day with this text minus its first five characters, as the lookups
        // below expect.
        val today = DateUtils.formatDate(Date())
        BkDb.instance.tradeDao().insert(Trade("t1", 123.0, 1, null, today, null, bookId, BkApp.currGroupId(), BkApp.currUserId(),
                billTypeId = billType.billId, state = 1, addTime = today, updateTime = today, version = 1))

        // the next start of the app shows it
        val main = open<MainActivity>(nextStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get()))
        val list = main.findViewById<RecyclerView>(R.id.book_data_list)
        // Waits until the adapter holds two entries for the single trade before reading the
        // screen.
        settle { (list.adapter as TradeListAdapter).data.size == 2 }
        val texts = drawn(main)
        // The trade counts as spending, so the expense total and the balance both show it negative
        // with two decimals.
        assertEquals("-123.00", main.findViewById<android.widget.TextView>(R.id.expense_money).text)
        assertEquals("-123.00", main.findViewById<android.widget.TextView>(R.id.balance_money).text)
        val day = texts.indexOf(today.substring(5))
        // day > 0 requires some text drawn before the day label; if the check fails, the message
        // lists every text.
        assertTrue(texts.toString(), day > 0)
        // Right after the day label come the amount and the bill type's name, in view-tree order.
        assertEquals(listOf("-123.00", billType.name), texts.subList(day + 1, day + 3))
    }

    /**
     * A visitor's tap on add set brings a sign-in prompt instead of the form, and the prompt's
     * positive button opens the sign-in screen.
     */
    @Test
    fun aVisitorIsAskedToSignInBeforeAddingABookSet() {
        val main = startMainAsVisitor()
        main.findViewById<View>(R.id.add).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.add_book_set).performClick()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("游客不能使用该功能，请先登录", prompt.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Compares the class name the intent names, because the sign-in screen is only started
        // here, not built.
        assertEquals(LoginByWX::class.java.name, nextStarted(main).component!!.className)
    }
}
