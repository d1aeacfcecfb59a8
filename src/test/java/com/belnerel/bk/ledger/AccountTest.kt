/*
 * Drives the ledger tab's account list as a visitor under Robolectric. The tests cover adding
 * accounts with an opening balance, paying an expense from one, a transfer with a fee, the
 * transfer history, the account detail with a rename, and the refusals for an empty name and for a
 * transfer to the same account. Each test starts from a new visitor main screen whose list already
 * shows the default 现金 account. The shared ledger helpers wait until a row shows every expected
 * text or a toast appears.
 */
package com.belnerel.bk.ledger

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.R
import com.belnerel.bk.nextStarted
import com.belnerel.bk.open
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.page.account.TransferActivity
import com.belnerel.bk.page.account.TransferListActivity
import com.belnerel.bk.page.main.AccountListFragment
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.printScreen
import com.belnerel.bk.settle
import com.belnerel.bk.startMainAsVisitor
import com.belnerel.bk.trade.enterVerifyCode
import com.belnerel.bk.trade.popupChoice
import com.belnerel.bk.utils.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Accounts, their balances and detail, and transfers between them, as a visitor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AccountTest {

    private lateinit var main: MainActivity
    private lateinit var accounts: RecyclerView

    @Before
    fun start() {
        main = startMainAsVisitor()
        // The list lives in the ledger tab's AccountListFragment; this field keeps it for every
        // assertion.
        accounts = ledgerPage<AccountListFragment>(main).requireView().findViewById(R.id.account_list)
        // The tests rely on 现金 being listed before they start.
        waitRow(accounts, "现金")
    }

    private fun openTransfer(): TransferActivity {
        main.findViewById<View>(R.id.add_transfer).performClick()
        return open(nextStarted(main))
    }

    @Test
    fun anAccountAddedWithAnOpeningBalanceShowsIt() {
        val form = addAccount(main, accounts, "工资卡", "100")
        settle { form.isFinishing }
        assertRow(accounts, "工资卡", "100.00")
        printScreen(main)
    }

    @Test
    fun anExpensePaidFromAnAccountLowersItsBalance() {
        addAccount(main, accounts, "工资卡", "100")
        assertRow(accounts, "工资卡", "100.00")
        // Records an expense through the main add button, paying from 工资卡.
        main.findViewById<View>(R.id.add_btn).performClick()
        val record = open<TakeAccountActivity>(nextStarted(main))
        record.findViewById<View>(R.id.pay_type_layout).performClick()
        pickAccount(record, "工资卡")
        val keys = record.findViewById<View>(R.id.numKeyboard)
        // Keys 2, 0, then save enter an amount of 20, leaving 100 - 20 = 80.
        for (key in listOf("2", "0", "保存")) viewShowing(keys, key)!!.performClick()
        assertRow(accounts, "工资卡", "80.00")
    }

    @Test
    fun aTransferWithAFeeMovesTheMoneyAndIsListed() {
        addAccount(main, accounts, "工资卡", "100")
        assertRow(accounts, "工资卡", "100.00")
        val transfer = openTransfer()
        // 工资卡 is the out account and 现金 the in account.
        transfer.findViewById<View>(R.id.account_out_layout).performClick()
        pickAccount(transfer, "工资卡")
        transfer.findViewById<View>(R.id.account_in_layout).performClick()
        pickAccount(transfer, "现金")
        transfer.findViewById<EditText>(R.id.money).setText("30")
        transfer.findViewById<EditText>(R.id.fee).setText("1")
        transfer.findViewById<View>(R.id.fee_type_layout).performClick()
        // Both fee options are picked in the popup, but only the in-principal one is clicked, and
        // the label must then show it.
        popupChoice(R.id.type_out_money_layout, "本金外扣除")
        popupChoice(R.id.type_in_money_layout, "本金内扣除").performClick()
        assertEquals("本金内扣除", transfer.findViewById<TextView>(R.id.fee_type).text.toString())
        // a fee that takes the whole principal is refused
        transfer.findViewById<EditText>(R.id.fee).setText("30")
        // A fee of 30 on 30 is not below the amount, so saving is refused.
        transfer.findViewById<View>(R.id.save).performClick()
        assertToast("手续费必须小于转账金额")
        transfer.findViewById<EditText>(R.id.fee).setText("1")
        transfer.findViewById<View>(R.id.save).performClick()
        // the fee is taken out of the 30: 29 arrives, 29 + 1 leave
        assertRow(accounts, "工资卡", "70.00")
        // 现金 shows exactly 29.00, so it held nothing before the transfer.
        assertRow(accounts, "现金", "29.00")

        val again = openTransfer()
        // The transfer form's right button opens the history.
        again.findViewById<View>(R.id.btn_right).performClick()
        val history = open<TransferListActivity>(nextStarted(again))
        // The history row shows today's date, both names and the full 30, not the 29 that arrived.
        assertRow(history.findViewById(R.id.transfer_list), DateUtils.formatToday(), "工资卡", "现金", "30.00")
        printScreen(history)

        // the history keeps the transfer, with both names, after its out account is deleted
        val form = editAccount(main, accounts, "工资卡").second
        // On the edit form the right button deletes the account, after a verify code.
        form.findViewById<View>(R.id.btn_right).performClick()
        enterVerifyCode()
        settle { rowShowing(accounts, "工资卡") == null }
        // The history is reopened from the same transfer form.
        again.findViewById<View>(R.id.btn_right).performClick()
        val after = open<TransferListActivity>(nextStarted(again))
        assertRow(after.findViewById(R.id.transfer_list), DateUtils.formatToday(), "工资卡", "现金", "30.00")
    }

    @Test
    fun theAccountDetailListsTheMonthsTradesAndFollowsARename() {
        addAccount(main, accounts, "工资卡", "100")
        val (detail, form) = editAccount(main, accounts, "工资卡")
        // The opening balance appears in the detail as a 余额增加 trade of 100.00.
        assertRow(detail.findViewById(R.id.trade_list), "余额增加", "100.00")
        printScreen(detail)

        // after 编辑 the detail's title shows the new name
        form.findViewById<EditText>(R.id.name).setText("储蓄卡")
        form.findViewById<View>(R.id.save).performClick()
        settle { detail.findViewById<TextView>(R.id.tv_title).text.toString() == "储蓄卡" }
    }

    @Test
    fun anAccountWithoutANameIsRefused() {
        // With an empty name, the save is refused with a toast and the form stays open.
        val form = addAccount(main, accounts, "", "100")
        assertToast("账户名称不能为空")
        assertFalse(form.isFinishing)
    }

    @Test
    fun aTransferToTheSameAccountIsRefused() {
        val transfer = openTransfer()
        transfer.findViewById<View>(R.id.account_out_layout).performClick()
        pickAccount(transfer, "现金")
        transfer.findViewById<View>(R.id.account_in_layout).performClick()
        // Picking 现金 on both sides makes the save fail with a toast.
        pickAccount(transfer, "现金")
        transfer.findViewById<EditText>(R.id.money).setText("30")
        transfer.findViewById<View>(R.id.save).performClick()
        assertToast("转出和转入账户不能相同")
    }
}
