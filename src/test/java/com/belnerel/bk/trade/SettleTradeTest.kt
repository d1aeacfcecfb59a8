/*
 * Follows a trade from the book page into its detail screen, then settles, edits or deletes it.
 * The settlement tests record receivables (kind 3) and settle them in part, in full, or several at
 * once with a verify code. They check the detail page, the book totals, the recycle bin and the
 * local database. receivableSettledInPart builds the shared starting point: a receivable of 100
 * with one part settlement already saved.
 */
package com.belnerel.bk.trade

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import com.belnerel.bk.*
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.MultiRPTradeSettlementActivity
import com.belnerel.bk.page.MultiRPTradeSettlementSelActivity
import com.belnerel.bk.page.RPTradeUnFinishActivity
import com.belnerel.bk.page.RecyclerBinActivity
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import org.robolectric.shadows.ShadowDialog
import com.belnerel.bk.page.TradeSettlementActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A trade's detail, settling receivables, editing and deleting trades. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp") // a tall screen: the book page's list sits below its header rows
class SettleTradeTest {

    /** A visitor's receivable of 100 settled in part by [amount]; returns its detail page. */
    private fun receivableSettledInPart(amount: String): TradeMoreOneTimeDetailActivity {
        val main = startMainAsVisitor()
        // Kind 3 is 应收款, so this records a receivable of 100.
        recordTrade(main, 3, "销售收入", "1", "0", "0")
        clickRow(main, R.id.book_data_list, "销售收入")
        // A receivable's row opens TradeMoreOneTimeDetailActivity, which has the part and final
        // settlement buttons. A plain expense opens TradeOneTimeDetailActivity instead.
        val detail = open<TradeMoreOneTimeDetailActivity>(nextStarted(main))
        detail.findViewById<View>(R.id.part_settlement).performClick()
        val part = open<TradeSettlementActivity>(nextStarted(detail))
        part.findViewById<EditText>(R.id.money).setText(amount)
        part.findViewById<View>(R.id.save).performClick()
        // Waiting for the settlement screen to finish means the part is saved before callers read
        // the detail page.
        settle { part.isFinishing }
        return detail
    }

    @Test
    fun aReceivableSettledInPartStaysOpenUntilTheRestIsSettled() {
        val detail = receivableSettledInPart("40")
        settle { detail.findViewById<TextView>(R.id.back_money).text.toString() == "40.00" }
        // The settlement buttons stay visible while 100 - 40 = 60 is still owed.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.bottom_layout).visibility)

        detail.findViewById<View>(R.id.final_settlement).performClick()
        val rest = open<TradeSettlementActivity>(nextStarted(detail))
        // The final settlement screen shows the remainder, 60.00, and prefills it as the amount.
        settle { rest.findViewById<TextView>(R.id.remain_money).text.contains("60.00") }
        assertEquals("60.00", rest.findViewById<EditText>(R.id.money).text.toString())
        rest.findViewById<View>(R.id.save).performClick()
        settle { rest.isFinishing }
        settle { detail.findViewById<View>(R.id.has_settled_layout).visibility == View.VISIBLE }
        printScreen(detail)
        // Re-laying out on each try lets the newly added settlement rows be measured. The wait
        // ends once the part (40.00), the rest (60.00) and 已结清 are all on screen.
        settle { detail.window.decorView.requestLayout(); screenTexts(detail).containsAll(listOf("40.00", "60.00", "已结清")) }
        // Once nothing is owed, the settlement buttons go away.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.bottom_layout).visibility)
    }

    @Test
    fun theRestLeftAfterAPartInCentsSettlesTheTrade() {
        val detail = receivableSettledInPart("8.21")
        detail.findViewById<View>(R.id.final_settlement).performClick()
        val rest = open<TradeSettlementActivity>(nextStarted(detail))
        // The prefilled rest must be exactly 100 - 8.21 = 91.79 to the cent.
        settle { rest.findViewById<EditText>(R.id.money).text.toString() == "91.79" }
        rest.findViewById<View>(R.id.save).performClick()
        settle { rest.isFinishing }
    }

    @Test
    fun oneTapSettlementFinishesTwoReceivables() {
        val main = startMainSignedIn()
        BkApp.currUser.userVip.vipType = 5 // one-tap settlement is for VIP users
        recordTrade(main, 3, "销售收入", "1", "0", "0")
        // This adds a second receivable of 50, so two are left unsettled.
        recordTrade(main, 3, "销售收入", "5", "0")
        // The unsettled-receivables entry is only shown, and may not yet exist, until the book
        // page has those trades.
        settle { frames(main); main.findViewById<View>(R.id.rp_detail_layout)?.isShown == true }
        main.findViewById<View>(R.id.rp_detail_layout).performClick()
        val unfinished = open<RPTradeUnFinishActivity>(nextStarted(main))
        rowWithText(unfinished, R.id.rp_trade_list, "50.00")
        unfinished.findViewById<View>(R.id.settlement_multi_trade).performClick()
        val select = open<MultiRPTradeSettlementSelActivity>(nextStarted(unfinished))
        val rows = select.findViewById<RecyclerView>(R.id.rp_trade_list)
        settle { frames(select); rows.childCount > 0 }
        rows.getChildAt(0).performClick() // select all
        select.findViewById<View>(R.id.complete_sel).performClick()
        val settlement = open<MultiRPTradeSettlementActivity>(nextStarted(select))
        val settleRows = settlement.findViewById<RecyclerView>(R.id.rp_trade_list)
        settle { frames(settlement); settleRows.childCount > 0 }
        settleRows.getChildAt(0).findViewById<View>(R.id.tvSelDate).performClick() // a row's own settlement date
        // The date picker is a DialogFragment found by its tag. Its dialog exists only once the
        // fragment is resumed, so the next line waits until then before confirming.
        settle { settlement.supportFragmentManager.findFragmentByTag("DatePickerDialog")?.isResumed == true }
        (settlement.supportFragmentManager.findFragmentByTag("DatePickerDialog") as DialogFragment).dialog!!.findViewById<View>(R.id.dp_confirm).performClick()
        settlement.findViewById<View>(R.id.btn_right).performClick()
        // Saving a multi-settlement opens a verify-code dialog. enterVerifyCode copies the digits
        // that dialog shows into its boxes.
        enterVerifyCode()
        settle { settlement.isFinishing }
        settle { unfinished.isFinishing } // nothing left unsettled
        // The local database must list no unfinished receivables for the current group and book.
        assertTrue(BkDb.instance.tradeDao().getTypeTradeUnFinishListInBook(BkApp.currGroupId(),
                BkApp.currUser.userExtra.currBookId, "", "9999-12-31", 1).isEmpty())
    }

    @Test
    fun editingATradesAmountChangesTheBookTotals() {
        val main = startMainSignedIn()
        // No "=" is typed, so the amount is just the digits 12.5.
        recordTrade(main, 0, "进货", "1", "2", ".", "5")
        clickRow(main, R.id.book_data_list, "进货")
        val detail = open<TradeOneTimeDetailActivity>(nextStarted(main))
        detail.findViewById<View>(R.id.btn_right).performClick()
        // btn_right opens an options dialog, and its update entry reopens the trade in
        // TakeAccountActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_option_update).performClick()
        val edit = open<TakeAccountActivity>(nextStarted(detail))
        assertEquals("12.50", edit.findViewById<TextView>(R.id.money_input).text.toString())
        // Five backspaces clear the five characters of "12.50" before 20 is typed.
        keys(edit, "⌫", "⌫", "⌫", "⌫", "⌫", "2", "0", "保存")
        settle { edit.isFinishing }
        // The book's expense total is replaced, going from -12.50 to -20.00 rather than adding up
        // to -32.50.
        settle { main.findViewById<TextView>(R.id.expense_money).text.toString() == "-20.00" }
        settle { frames(detail); screenTexts(detail).contains("-20.00") }
    }

    @Test
    fun deletingATradeMovesItFromTheBookPageToTheRecycleBin() {
        val main = startMainSignedIn()
        recordTrade(main, 0, "进货", "1", "2")
        clickRow(main, R.id.book_data_list, "进货")
        val detail = open<TradeOneTimeDetailActivity>(nextStarted(main))
        detail.findViewById<View>(R.id.btn_right).performClick()
        // Choosing delete opens a confirmation AlertDialog, and the next line presses its positive
        // button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_option_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { detail.isFinishing }
        // The trade must be gone from the book list before the test looks for it in the recycle
        // bin.
        settle { frames(main); viewWithText(main.findViewById(R.id.book_data_list), "进货") == null }
        main.findViewById<View>(R.id.recycle_bin_layout).performClick()
        val bin = open<RecyclerBinActivity>(nextStarted(main))
        rowWithText(bin, R.id.recycle_bin_list, "进货")
    }
}
