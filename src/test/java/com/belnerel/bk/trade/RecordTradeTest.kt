/*
 * Drives the book page under Robolectric as a visitor. Each test starts the main screen, taps the
 * add button to open TakeAccountActivity, and works its keypad, kind list and bill-type grid
 * through the shared helpers. The tests then check what the book page's list and totals show, or
 * that a new bill type appears in the grid.
 */
package com.belnerel.bk.trade

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.*
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.page.billtype.AddBillTypeActivity
import com.belnerel.bk.page.billtype.ManageBillTypeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Recording trades from the book page's add button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp") // a tall screen: the book page's list sits below its header rows
class RecordTradeTest {

    @Test
    fun expenseByFormulaAndIncomeWithMemoShowOnTheBookPage() {
        val main = startMainAsVisitor()
        // The keys form the formula 10+2.5, which evaluates to 12.50 and is shown as the expense
        // -12.50.
        recordTrade(main, 0, "进货", "1", "0", "+", "2", ".", "5", "=")
        recordTrade(main, 1, "销售收入", "1", "0", "0", memo = "货款")
        val list = main.findViewById<RecyclerView>(R.id.book_data_list)
        // The memo row is the last to appear, so once it is laid out both trades are on screen for
        // screenTexts.
        settle { frames(main); viewWithText(list, "货款") != null }
        printScreen(main)
        val texts = screenTexts(main)
        assertTrue(texts.toString(), texts.containsAll(listOf("进货", "-12.50", "销售收入", "100.00", "货款")))
        val totals = listOf(R.id.balance_money, R.id.income_money, R.id.expense_money).map { main.findViewById<TextView>(it).text.toString() }
        // The balance is income minus expense: 100.00 - 12.50 = 87.50.
        assertEquals(listOf("87.50", "100.00", "-12.50"), totals)
    }

    @Test
    fun anEmptyAmountIsRefused() {
        val main = startMainAsVisitor()
        main.findViewById<View>(R.id.add_btn).performClick()
        val take = open<TakeAccountActivity>(nextStarted(main))
        keys(take, "保存")
        settle { true }
        assertEquals("金额不能为空哦", ShadowToast.getTextOfLatestToast())
        assertFalse(take.isFinishing)
        // a zero divisor, however it is typed, keeps the equation to be mended
        keys(take, "5", "÷", "0", ".", "0", "=")
        // After "=", the equation still reads as typed, because a divisor of 0.0 counts as zero
        // just as 0 does.
        assertEquals("5÷0.0", take.findViewById<TextView>(R.id.money_equation).text.toString())
    }

    @Test
    fun aNewBillTypeAppearsInTheGrid() {
        val main = startMainAsVisitor()
        main.findViewById<View>(R.id.add_btn).performClick()
        val take = open<TakeAccountActivity>(nextStarted(main))
        clickRow(take, R.id.bill_type_list, "设置")
        val manage = open<ManageBillTypeActivity>(nextStarted(take))
        manage.findViewById<View>(R.id.btn_right).performClick()
        // Entry 0 of the add-type list is the one that leads to AddBillTypeActivity.
        pickInDialog(0)
        val add = open<AddBillTypeActivity>(nextStarted(manage))
        add.findViewById<EditText>(R.id.name).setText("包装")
        val icons = add.findViewById<RecyclerView>(R.id.icon_list)
        // The icon list has no rows until it is laid out, so the test waits for a child before
        // tapping the first icon.
        settle { icons.childCount > 0 }
        icons.getChildAt(0).performClick()
        add.findViewById<View>(R.id.btn_right).performClick()
        settle { add.isFinishing }
        // clickRow is the check here: it fails with the settle AssertionError if no row of the
        // take screen's grid shows 包装.
        clickRow(take, R.id.bill_type_list, "包装")
    }
}
