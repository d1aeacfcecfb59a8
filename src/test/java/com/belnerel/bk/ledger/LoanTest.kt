/*
 * Drives lending on the ledger tab's loan page under Robolectric. The tests lend 500 from a new
 * 工资卡 account to a trader and collect part and then the rest. They check that collecting the whole
 * rest as a part is refused, that a visitor is asked to sign in to delete a loan, and that a
 * signed-in user deletes one. begin prepares each run: it writes the trader straight into the
 * local database, opens the account and loan pages, and adds 工资卡 with 1000, so every balance below
 * is traced from 1000. lend, openLoan and collect drive the forms, and the row helpers wait until
 * the lists show the new amounts.
 */
package com.belnerel.bk.ledger

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.nextStarted
import com.belnerel.bk.open
import com.belnerel.bk.page.loan.LoanActivity
import com.belnerel.bk.page.loan.LoanDetailActivity
import com.belnerel.bk.page.loan.LoanFinishDetailActivity
import com.belnerel.bk.page.loan.LoanSettlementActivity
import com.belnerel.bk.page.main.AccountListFragment
import com.belnerel.bk.page.main.LoanFragment
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.printScreen
import com.belnerel.bk.settle
import com.belnerel.bk.startMainAsVisitor
import com.belnerel.bk.startMainSignedIn
import com.belnerel.bk.trade.enterVerifyCode
import com.belnerel.server.BkServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Lending from an account, collecting part and the rest, deleting, as a visitor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LoanTest {

    private lateinit var main: MainActivity
    private lateinit var accounts: RecyclerView
    private lateinit var loans: RecyclerView
    private lateinit var trader: Trader

    /**
     * Every test begins as a visitor; the signed-in test calls begin again on top of that.
     */
    @Before
    fun start() = begin(startMainAsVisitor())

    private fun begin(main: MainActivity) {
        this.main = main
        // The trader is inserted directly, so the loan form can be handed it without going through
        // the trader screens.
        trader = Trader(traderId = "trader-1", name = "老王", traderType = 2, userId = BkApp.currUserId(), groupId = BkApp.currGroupId())
        BkDb.instance.traderDao().insert(trader)
        accounts = ledgerPage<AccountListFragment>(main).requireView().findViewById(R.id.account_list)
        loans = ledgerPage<LoanFragment>(main).requireView().findViewById(R.id.loan_list)
        waitRow(accounts, "现金")
        addAccount(main, accounts, "工资卡", "1000")
        assertRow(accounts, "工资卡", "1000.00")
    }

    /** Lends money to the trader from 工资卡 through the loan page's add button and the loan form. */
    private fun lend(money: String): LoanActivity {
        main.findViewById<View>(R.id.add_loan).performClick()
        val form = open<LoanActivity>(nextStarted(main))
        form.findViewById<View>(R.id.loan_trader_select).performClick()
        // The trader picker is started for a result. Its answer is delivered by hand, with the
        // trader in PARAM_TRADER.
        val traderPicker = shadowOf(form).nextStartedActivityForResult
        shadowOf(form).receiveResult(traderPicker.intent, Activity.RESULT_OK, Intent().putExtra("PARAM_TRADER", trader))
        form.findViewById<View>(R.id.loan_account_select).performClick()
        pickAccount(form, "工资卡")
        form.findViewById<EditText>(R.id.money).setText(money)
        form.findViewById<View>(R.id.submit).performClick()
        return form
    }

    private fun openLoan(): LoanDetailActivity {
        waitRow(loans, "老王").performClick()
        return open(nextStarted(main))
    }

    /** Collects money into 工资卡 through a settlement button of the loan's detail. */
    private fun collect(detail: LoanDetailActivity, button: Int, money: String, left: String): LoanSettlementActivity {
        detail.findViewById<View>(button).performClick()
        val form = open<LoanSettlementActivity>(nextStarted(detail))
        // Waits until the settlement form shows the expected remaining amount, so it has loaded
        // the loan before money is entered.
        settle { form.findViewById<TextView>(R.id.remaning_amount).text.endsWith(left) }
        form.findViewById<View>(R.id.account_layout).performClick()
        pickAccount(form, "工资卡")
        form.findViewById<EditText>(R.id.money).setText(money)
        form.findViewById<View>(R.id.save).performClick()
        return form
    }

    @Test
    fun lendingFromAnAccountTakesTheMoneyFromIt() {
        lend("500")
        // The loan row shows 待收款 500.00, and 工资卡 holds 1000 - 500 = 500.
        assertRow(loans, "老王", "待收款", "500.00")
        assertRow(accounts, "工资卡", "500.00")
    }

    @Test
    fun collectingPartLeavesTheLoanOpenAndCollectingTheRestFinishesIt() {
        lend("500")
        val detail = openLoan()
        // A part collection of 200 out of 500.
        collect(detail, R.id.part_settlement_money, "200", "500.00")
        settle { detail.findViewById<TextView?>(R.id.left_loan_money)?.text == "300.00" }
        assertRow(loans, "老王", "待收款", "300.00")
        // 500 + 200 = 700 in 工资卡.
        assertRow(accounts, "工资卡", "700.00")

        // The final settlement collects the remaining 300.
        val last = collect(detail, R.id.final_settlement, "300", "300.00")
        // the started intents are one queue for the whole app: the trader picker's may still lie before it
        val finished = open<LoanFinishDetailActivity>(generateSequence { nextStarted(last) }.first { it.component!!.className == LoanFinishDetailActivity::class.java.name })
        printScreen(finished)
        // The detail closes and the loan leaves the list of open loans.
        settle { detail.isFinishing && rowShowing(loans, "老王") == null }
        // 工资卡 is back to 700 + 300 = 1000.
        assertRow(accounts, "工资卡", "1000.00")
        // Switching the list's state filter to settled through its popup shows the finished loan
        // with the 500 lent.
        main.findViewById<View>(R.id.loan_state_layout).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.loan_state_settled).performClick()
        assertRow(loans, "老王", "借出款", "500.00")
    }

    @Test
    fun collectingTheWholeRestAsAPartIsRefused() {
        lend("500")
        // Collecting all 500 through the part button is refused with a limit toast.
        collect(openLoan(), R.id.part_settlement_money, "500", "500.00")
        assertToast("收款金额超出限制")
    }

    @Test
    fun aVisitorIsAskedToSignInToDeleteALoan() {
        lend("500")
        openLoan().findViewById<View>(R.id.btn_right).performClick()
        // For a visitor, the delete button opens a dialog asking to sign in.
        settle { ShadowDialog.getLatestDialog() != null }
        assertTrue(textsIn(ShadowDialog.getLatestDialog().window!!.decorView).contains("游客不能使用该功能，请先登录"))
    }

    @Test
    fun aSignedInUserDeletesALoanAndTheMoneyIsBackInTheAccount() {
        // Restarts as a signed-in user, redoing the setup on top of the visitor's.
        begin(startMainSignedIn())
        lend("500")
        assertRow(accounts, "工资卡", "500.00")
        val detail = openLoan()
        detail.findViewById<View>(R.id.btn_right).performClick()
        // Picks delete in the loan's dialog, then confirms with the verify code.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete_loan).performClick()
        enterVerifyCode()
        settle { detail.isFinishing && rowShowing(loans, "老王") == null }
        // Deleting the loan returns the 500 to 工资卡, making 1000.
        assertRow(accounts, "工资卡", "1000.00")
        // No loan rows for the group remain on the server.
        assertEquals(emptyList<Any>(), BkServer.find("bk_loan", "groupId", BkApp.currGroupId()))
    }
}
