/*
 * Edits one account through a form that writes straight into a single Account object: onCreate
 * loads it by the id extra or builds a fresh one, the type dialog and saveForm change its fields,
 * and submit sends it. Visitors persist it to the local database inside one callable; other users
 * send it to the API service and, on an ok result, store the server's returned copy locally. A new
 * account with a nonzero opening amount also gets a balance trade, which saveForm must put into
 * balanceTrade before submit runs. Success posts AccountChangedEvent and closes the screen; any
 * other outcome leaves it open.
 */
package com.belnerel.bk.page.account

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import app.dialog.VerifyCodeDialog
import app.event.AccountChangedEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.net.TradeData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.fasterxml.jackson.core.type.TypeReference
import io.reactivex.Single
import kotlin.math.abs

/**
 * 添加、修改、删除账户：名称、类型、备注、账单日；新账户可带初始余额
 */
class AccountActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Only the id is passed; onCreate reads the account itself from the database for the
         * current group.
         */
        private const val PARAM_ACCOUNT_ID = "PARAM_ACCOUNT_ID"

        /**
         * No id extra, so onCreate takes the add path.
         */
        fun createIntent(): Intent {
            return Intent(BkApp.appContext, AccountActivity::class.java)
        }

        fun createModifyIntent(account: Account): Intent {
            return Intent(BkApp.appContext, AccountActivity::class.java).apply {
                putExtra(PARAM_ACCOUNT_ID, account.accountId)
            }
        }
    }

    /**
     * Set in onCreate before any view is filled; the type dialog and saveForm change this same
     * object in place, and submit sends it.
     */
    private lateinit var account: Account
    /**
     * True whenever the launch intent carried an account id.
     */
    private var isModify = false
    /**
     * Built by saveForm only for a new account with a nonzero amount, and read by submit and
     * addOpeningTrade.
     */
    private var balanceTrade: Trade? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        val accountId = intent.getStringExtra(PARAM_ACCOUNT_ID)
        isModify = accountId != null
        // An id that matches no account in the current group falls back to a newly built account.
        account = accountId?.let { BkDb.getInstance().accountDao().getAccountById(BkApp.currGroupId(), it) } ?: newAccount()

        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText(if (isModify) "编辑账户" else "添加账户")
        if (isModify) {
            ToolbarHelper.showRightText("删除")
            ToolbarHelper.setRightActionListener {
                // Deleting runs only from the verify dialog's delete action, as submit(2).
                VerifyCodeDialog(this).setDeleteAction { submit(2) }.show()
            }
        }
        findViewById<EditText>(R.id.name).setText(account.name)
        findViewById<TextView>(R.id.type_name).text = account.accountTypeName
        findViewById<EditText>(R.id.memo).setText(account.memo)
        // A bill day of 0 means none, so the field stays blank rather than showing 0.
        if (account.billDay > 0) findViewById<EditText>(R.id.bill_day).setText(account.billDay.toString())
        // The opening balance is given only when the account is added.
        if (isModify) findViewById<View>(R.id.money).visibility = View.GONE
        // The memo is capped at 15 characters.
        BkUtil.setMaxInputLength(findViewById<EditText>(R.id.memo), 15)

        findViewById<View>(R.id.type_layout).setOnClickListener(this)
        findViewById<View>(R.id.save).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.type_layout -> showTypeDialog()
            R.id.save -> saveForm()
        }
    }

    /**
     * The Account's id and accountId share one generated UUID, its type defaults to the first
     * entry of account_def, and orderNum equals the group's current account count, so with 4
     * accounts the new one gets 4 and sorts after them; a null list counts as 0.
     */
    private fun newAccount(): Account {
        val accountId = UuidUtil.generateUuid()
        val types = accountTypes()
        val orderNum = BkDb.getInstance().accountDao().getAllAccount(BkApp.currGroupId())?.size ?: 0
        return Account(id = accountId, accountId = accountId, accountTypeId = types[0].accountTypeId,
                accountTypeIcon = types[0].accountTypeIcon, accountTypeName = types[0].accountTypeName,
                orderNum = orderNum, userId = BkApp.currUserId(), groupId = BkApp.currGroupId())
    }

    /**
     * The account types are those of the default accounts.
     */
    private fun accountTypes(): List<Account> {
        // The raw JSON is read and parsed on every call, so newAccount and each opening of the
        // type dialog read it again.
        val inputStream = resources.openRawResource(R.raw.account_def)
        return BkApp.bkJackson.readValue(inputStream, object : TypeReference<List<Account>>() {})
    }

    private fun showTypeDialog() {
        val types = accountTypes()
        // Names are listed in the file's order, so the clicked index which points into the same
        // types list.
        AlertDialog.Builder(this)
            .setItems(types.map { it.accountTypeName }.toTypedArray()) { dialog, which ->
                account.accountTypeId = types[which].accountTypeId
                // Only the type fields change; name, memo and bill day are read from the form
                // later by saveForm.
                account.accountTypeIcon = types[which].accountTypeIcon
                account.accountTypeName = types[which].accountTypeName
                findViewById<TextView>(R.id.type_name).text = account.accountTypeName
                dialog.dismiss()
            }
            .show()
    }

    private fun saveForm() {
        val name = findViewById<EditText>(R.id.name).text.toString().trim()
        if (name.isEmpty()) {
            showActivityToast("账户名称不能为空")
            return
        }
        val billDayStr = findViewById<EditText>(R.id.bill_day).text.toString().trim()
        // A blank field means no bill day and is stored as 0.
        val billDay = if (billDayStr.isEmpty()) 0 else billDayStr.toInt()
        // 0 passes this check and means no bill day.
        if (billDay !in 0..31) {
            showActivityToast("账单日须在1到31之间")
            return
        }
        account.name = name
        account.memo = findViewById<EditText>(R.id.memo).text.toString().trim()
        account.billDay = billDay
        // Blank or unparsable input becomes 0.0; the value is kept to 2 decimal places through
        // BkUtil.
        val money = BkUtil.keepDecimalPlaces(2, findViewById<EditText>(R.id.money).text.toString().trim().toDoubleOrNull() ?: 0.0)
        // A modified account never gets an opening trade, and an amount of 0 needs none.
        balanceTrade = if (isModify || money == 0.0) null else openingTrade(money)
        // 0 for a new account and 1 for an edit; 2 comes only from the delete action.
        submit(if (isModify) 1 else 0)
    }

    /**
     * The balance is the sum of the account's trades, so an opening balance is a balance trade on
     * it: bill "10", 余额增加 (tradeType 0) or, below zero, 余额减少 (tradeType 1).
     */
    private fun openingTrade(money: Double): Trade {
        // The sign picks the type and the amount is stored positive: -50.5 gives money 50.5 with
        // tradeType 1; payTypeId ties the trade to this account.
        return Trade(tradeId = UuidUtil.generateUuid(), money = abs(money), tradeType = if (money > 0) 0 else 1,
                payTypeId = account.accountId, date = DateUtils.formatToday(), groupId = BkApp.currGroupId(),
                userId = BkApp.currUserId(), billTypeId = "10", state = 1)
    }

    /**
     * opType 0 adds, 1 modifies, 2 deletes (operatorType 2). Visitors write only to the local
     * database; everyone else goes through the server first.
     */
    private fun submit(opType: Int) {
        // Every branch yields an Optional holding the saved account, or an empty one that tells
        // the subscriber not to report success.
        val single: Single<OptionalValue<Account>>
        if (BkApp.currUser.userIsVisitor()) {
            single = Single.fromCallable {
                // Every operation, delete included, is stamped with a fresh updateTime, version
                // and operatorType.
                account.updateTime = DateUtils.formatCurrentTime()
                account.version = System.currentTimeMillis()
                account.operatorType = opType
                if (opType == 0) {
                    // On add the account's addTime equals its updateTime.
                    account.addTime = account.updateTime
                    BkDb.getInstance().accountDao().insert(account)
                    // blockingGet makes the trade write finish inside the callable, so success is
                    // reported only after both writes.
                    balanceTrade?.let { BkDb.getInstance().tradeDao().addVisitorUserTrade(it, null).blockingGet() }
                } else {
                    // Modify and delete both go through update, so a deleted account stays in the
                    // table with operatorType 2.
                    BkDb.getInstance().accountDao().update(account)
                }
                OptionalValue.of(account)
            }
        } else {
            // Without a connection nothing is subscribed and the screen stays open.
            if (!NetworkUtils.isConnected()) {
                showActivityToast("请检查网络连接")
                return
            }
            single = when (opType) {
                // The server adds the account, its returned copy is stored locally, then
                // addOpeningTrade adds the balance trade if there is one.
                0 -> BkApp.apiService.addAccount(account).map { onSubmitResult(it, it.data?.account, opType) }
                        .flatMap { addOpeningTrade(it) }
                // The modify response carries the account under data.account.
                1 -> BkApp.apiService.modifyAccount(account).map { onSubmitResult(it, it.data?.account, opType) }
                else -> BkApp.apiService.deleteAccount(account).map { onSubmitResult(it, it.data, opType) }
            }
        }
        // autoDisposeScope() from BaseActivity binds the subscription to that scope.
        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // An empty value means the server refused or returned no account; the refusal was
                // already toasted in onSubmitResult.
                if (it.isPresent()) {
                    showActivityToast(when (opType) { 0 -> "添加成功" 1 -> "修改成功" else -> "删除成功" })
                    // AccountDetailActivity reloads on this event.
                    BkApp.eventBus.post(AccountChangedEvent())
                    finish()
                }
            }, {
                // Reached on thrown errors, such as a failed request or a database exception.
                showActivityToast(when (opType) { 0 -> "添加失败" 1 -> "修改失败" else -> "删除失败" })
                LogUtils.e("addModifyDeleteAccount failed->", it)
            })
    }

    /**
     * The server's copy of the account is stored locally before success is reported.
     */
    private fun onSubmitResult(result: ApiResult<*>, saved: Account?, opType: Int): OptionalValue<Account> {
        // The server's own message is shown to the user.
        if (!result.isResultOk) {
            showActivityToast(result.desc)
            return OptionalValue.empty()
        }
        // An ok result without an account is treated as a failure, with no toast.
        saved ?: return OptionalValue.empty()
        // Only opType 0 inserts; modify and delete both update the stored row with the server's
        // copy.
        if (opType == 0) BkDb.getInstance().accountDao().insert(saved) else BkDb.getInstance().accountDao().update(saved)
        return OptionalValue.of(saved)
    }

    /**
     * After the server has added the account, its opening balance trade is added and stored too.
     */
    private fun addOpeningTrade(saved: OptionalValue<Account>): Single<OptionalValue<Account>> {
        // Read into a local so the null check and the request use the same value.
        val trade = balanceTrade
        // A failed add or an account with no opening amount skips the trade request.
        if (!saved.isPresent() || trade == null) return Single.just(saved)
        return BkApp.apiService.addTrade(TradeData(trade)).map {
            // A refused trade only shows the server's message; the account itself was already
            // added, so success is still reported.
            if (it.isResultOk) BkDb.getInstance().tradeDao().addModifyTrade(it.data?.trade) else showActivityToast(it.desc)
            saved
        }
    }
}
