/*
 * Lets the user create or edit a transfer between two accounts, optionally with a fee, and stores
 * it as one Transfer record plus two or three Trade rows. In add mode a fresh Transfer and its out
 * and in trades are built locally. In modify mode the accounts and trades are loaded from the
 * local database and sorted into outTrade, inTrade and feeTrade. submitForm validates the form,
 * works out the trade amounts and transferKind, then either calls the add, modify or delete API
 * and mirrors the server reply into the local database, or, for a visitor user adding a transfer,
 * writes only to the local database. Success posts a TransferEvent on BkApp.eventBus and closes
 * the screen.
 */
package com.belnerel.bk.page.account

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.net.TransferData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Transfer
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import app.dialog.AccountSelectDialog
import app.dialog.DatePickerDialogFragment
import drawable.PopupBackgroundDrawable
import app.event.TransferEvent
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.util.Calendar
import java.util.Date

class TransferActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set by buildTrade in add mode or by classifyTrades in modify mode; submitTransfer refuses to
     * send while this or inTrade is still null.
     */
    private var outTrade: Trade? = null
    private var inTrade: Trade? = null
    /**
     * Stays null when the transfer has no fee; submitForm creates or clears it according to the
     * fee entered.
     */
    private var feeTrade: Trade? = null
    private var modifying = false

    private lateinit var transfer: Transfer

    private var accountSelectDialog: AccountSelectDialog? = null
    private var datePickerDialog: DatePickerDialogFragment? = null

    /**
     * -1 is used when there is no fee trade at all; submitForm sets this field right before each
     * submit, and it travels to the server inside TransferData.
     */
    private var transferKind: Int = -1//手续费账目的处理方式：0表示新建了手续费账目，1表示已有手续费账目且仍有手续费，2表示已有手续费账目但不再有手续费

    /**
     * Shared by both account pickers: it holds whichever account was chosen last, out or in, and
     * is handed to the dialog as its preselection.
     */
    private var selectedAccountId: String? = null

    companion object {
        private const val OP_TYPE_ADD = 0
        private const val OP_TYPE_MODIFY = 1
        private const val OP_TYPE_DELETE = 2

        /**
         * TRADE_* values are passed to buildTrade and AccountSelectListener to say which leg is
         * meant; they are not stored on the trades themselves.
         */
        private const val TRADE_IS_OUT = 0
        private const val TRADE_IS_IN = 1
        private const val TRADE_IS_COMMISSION = 2

        fun newAddIntent(): Intent {
            return Intent(BkApp.appContext, TransferActivity::class.java).apply {
                putExtra("PARAM_IS_MODIFY", false)
            }
        }

        /**
         * Keys must match readIntent; Transfer is sent as a parcelable extra and comes back as a
         * separate copy in the new activity.
         */
        fun newModifyIntent(transfer: Transfer): Intent {
            return Intent(BkApp.appContext, TransferActivity::class.java).apply {
                putExtra("PARAM_TRANSFER", transfer)
                putExtra("PARAM_IS_MODIFY", true)
            }
        }

        /**
         * Runs inside map on the API reply, so the local database write finishes before
         * onSubmitSuccess is called. An OK reply with data writes the transfer and its trades with
         * the same opType and kind that were sent. An OK reply without data, or a failed reply
         * (which shows result.desc), gives an empty value.
         */
        private fun handleSubmitResult(opType: Int, activity: TransferActivity, result: ApiResult<TransferData>): OptionalValue<Transfer> {
            if (result.isResultOk) {
                result.data?.let {
                    val (transfer, outTrade, inTrade, commissionTrade, kind) = it as TransferData
                    BkDb.getInstance().transferDao().addModifyDeleteTransfer(transfer, outTrade, inTrade, commissionTrade, opType, kind)
                    return OptionalValue.of(it.transfer)
                }
            } else {
                activity.showActivityToast(result.desc)
            }
            return OptionalValue.empty()
        }

        /**
         * An empty result means handleSubmitResult already dealt with it (toast or no data), so
         * the screen stays open.
         */
        private fun onSubmitSuccess(opType: Int, activity: TransferActivity, result: OptionalValue<Transfer>) {
            if (result.isPresent) {
                activity.showActivityToast(when (opType) {
                    OP_TYPE_ADD -> "添加成功"
                    OP_TYPE_MODIFY -> "修改成功"
                    else -> "删除成功"
                })
                BkApp.eventBus.post(TransferEvent(result.get()))
                activity.finish()
            }
        }

        private fun onSubmitError(opType: Int, activity: TransferActivity, error: Throwable) {
            activity.showActivityToast(when (opType) {
                OP_TYPE_ADD -> "添加失败"
                OP_TYPE_MODIFY -> "修改失败"
                else -> "删除失败"
            })
            LogUtils.e("addModifyDeleteTransfer failed->", error)
        }

        private fun onVisitorSaveSuccess(activity: TransferActivity, transfer: Transfer) {
            activity.showActivityToast("添加成功")
            BkApp.eventBus.post(TransferEvent(transfer))
            activity.finish()
        }

        private fun onVisitorSaveError(activity: TransferActivity, error: Throwable) {
            activity.showActivityToast("添加失败")
            LogUtils.e("addVisitorUserTransfer failed->", error)
        }

        /**
         * Used inside Single.create, so a missing account makes the `!!` throw, and RxJava passes
         * that exception to onAccountQueryError rather than crashing.
         */
        private fun queryAccounts(activity: TransferActivity, it: SingleEmitter<Pair<Account, Account>>) {
            val accountDao = BkDb.getInstance().accountDao()
            val accountOut = accountDao.getAccountById(BkApp.currGroupId(), activity.transfer.accountOutId)!!
            val accountIn = accountDao.getAccountById(BkApp.currGroupId(), activity.transfer.accountInId)!!
            it.onSuccess(Pair(accountOut, accountIn))
        }

        /**
         * Fills the form from the loaded transfer. A null feeType defaults to TypeOutMoney so the
         * fee-type label is never blank. Cursors are moved to the end of the restored text, and
         * focus goes to the amount field.
         */
        private fun showAccounts(activity: TransferActivity, accounts: Pair<Account, Account>) {
            val (accountOut, accountIn) = accounts
            activity.findViewById<TextView>(R.id.account_out_name).text = accountOut.name.trim()
            activity.findViewById<TextView>(R.id.account_in_name).text = accountIn.name.trim()
            val moneyView = activity.findViewById<ClearEditText>(R.id.money)
            moneyView.setText(BkUtil.formatMoney(activity.transfer.money))
            moneyView.setSelection(moneyView.length())
            moneyView.requestFocus()
            activity.transfer.fee?.let {
                val feeView = activity.findViewById<ClearEditText>(R.id.fee)
                feeView.setText(BkUtil.formatMoney(it))
                feeView.setSelection(feeView.length())
            }
            if (activity.transfer.feeType == null) {
                activity.transfer.feeType = Transfer.FeeType.TypeOutMoney.type
            }
            activity.transfer.feeType?.let {
                activity.findViewById<TextView>(R.id.fee_type).text = if (it == 0) "本金内扣款" else "本金外扣款"
            }
            activity.findViewById<TextView>(R.id.date).text = activity.transfer.date
            val memoView = activity.findViewById<ClearEditText>(R.id.memo)
            memoView.setText(activity.transfer.memo)
            memoView.setSelection(memoView.length())
        }

        private fun onAccountQueryError(error: Throwable) {
            LogUtils.e("getAccountById failed->", error)
        }

        /**
         * Reverses buildTrade: billTypeId "5" marks a transfer leg, with tradeType 1 for the out
         * leg and 0 for the in leg, and "6" marks the fee trade. Trades with any other billTypeId
         * are ignored, and a later trade of the same kind overwrites an earlier one.
         */
        private fun classifyTrades(activity: TransferActivity, trades: List<Trade>) {
            for (trade in trades) {
                when (trade.billTypeId) {
                    "5" -> {
                        when (trade.tradeType) {
                            0 -> activity.inTrade = trade
                            1 -> activity.outTrade = trade
                        }
                    }
                    "6" -> activity.feeTrade = trade
                }
            }
        }

        private fun onTradeQueryError(activity: TransferActivity, error: Throwable) {
            activity.showActivityToast("数据异常")
            LogUtils.e("getTradesByTypeId failed->", error)
        }
    }

    /**
     * Checks for a network connection and for both legs before building TransferData. On a network
     * error nothing is written locally; onSubmitError shows the toast for the matching operation.
     */
    private fun submitTransfer(opType: Int) {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        val out = outTrade
        val inLeg = inTrade
        if (out == null || inLeg == null) {
            showActivityToast("数据异常")
            return
        }
        val transferData = TransferData(transfer, out, inLeg, feeTrade, transferKind)
        val netSingle = when (opType) {
            OP_TYPE_ADD -> BkApp.apiService.addTransfer(transferData)
            OP_TYPE_MODIFY -> BkApp.apiService.modifyTransfer(transferData)
            OP_TYPE_DELETE -> BkApp.apiService.deleteTransfer(transferData)
            else -> throw RuntimeException("unKnown opType")
        }
        netSingle.map { result ->
            handleSubmitResult(opType, this, result)
        }.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ onSubmitSuccess(opType, this, it) }, { onSubmitError(opType, this, it) })
    }

    /**
     * Visitor path for adding only: nothing goes over the network, and the DAO's Single returns
     * the saved Transfer. The `!!` relies on initCreateForm having built both legs.
     */
    private fun saveVisitorTransfer() {
        BkDb.getInstance().transferDao().addVisitorUserTransfer(transfer, outTrade!!, inTrade!!, feeTrade)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ onVisitorSaveSuccess(this, it) }, { onVisitorSaveError(this, it) })
    }

    /**
     * In add mode transfer is left unset here; initCreateForm must run before anything reads it. A
     * missing parcel in modify mode falls back to an empty Transfer().
     */
    private fun readIntent(intent: Intent) {
        modifying = intent.getBooleanExtra("PARAM_IS_MODIFY", false)
        if (modifying) {
            transfer = intent.getParcelableExtra<Transfer>("PARAM_TRANSFER") ?: Transfer()
        }
    }

    /**
     * Order matters: buildTrade reads transfer.transferId and transfer.date, so initTransfer must
     * come first. Both legs share that id as typeId and the same date.
     */
    private fun initCreateForm() {
        initTransfer()
        outTrade = buildTrade(TRADE_IS_OUT)
        inTrade = buildTrade(TRADE_IS_IN)
        findViewById<TextView>(R.id.date).text = transfer.date
    }

    /**
     * Two separate queries run; neither waits for the other. The form is filled when the accounts
     * arrive, and the trade fields are filled when the trades arrive, so submitting before the
     * trades load ends in the "数据异常" check in submitTransfer.
     */
    private fun loadModifyData() {
        Single.create<Pair<Account, Account>> { queryAccounts(this, it) }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ showAccounts(this, it) }, { onAccountQueryError(it) })

        BkDb.getInstance().tradeDao().getTradesByTypeId(BkApp.currGroupId(), transfer.transferId)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ classifyTrades(this, it) }, { onTradeQueryError(this, it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)

        val intent = intent
        readIntent(intent)

        initViews()

        if (modifying) {
            loadModifyData()
        } else {
            initCreateForm()
        }
    }

    /**
     * Re-reads the intent and reloads as an edit, re-running initViews so the listeners are bound
     * again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
        initViews()
        loadModifyData()
    }

    private fun initViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.apply {
            setTitleText("转账")
            showRightText("历史记录")
            setRightActionListener(object : ToolbarHelper.ClickListener {
                override fun onClick() {
                    startActivity(Intent(this@TransferActivity, TransferListActivity::class.java))
                }
            })
        }

        // The amount and fee share the same money input filter, and the memo is capped at 15
        // characters.
        BkUtil.setMoneyInputFilter(findViewById<ClearEditText>(R.id.money))
        BkUtil.setMoneyInputFilter(findViewById<ClearEditText>(R.id.fee))
        BkUtil.setMaxInputLength(findViewById<ClearEditText>(R.id.memo), 15)
        findViewById<RelativeLayout>(R.id.account_out_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.account_in_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.fee_type_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.date_layout).setOnClickListener(this)
        findViewById<TextView>(R.id.save).setOnClickListener(this)
    }

    /**
     * Example: TRADE_IS_OUT gives billTypeId "5" and tradeType 1, TRADE_IS_IN gives "5" and 0, and
     * TRADE_IS_COMMISSION gives "6" and 1. Each call makes a new UUID, so rebuilding a trade gives
     * it a new id. payTypeId and money are not set here; submitForm and the account listener fill
     * them in.
     */
    private fun buildTrade(state: Int): Trade {
        val tradeId = UuidUtil.generateUuid()
        val tag = transfer.transferId
        val userId = BkApp.currUserId()
        val groupId = BkApp.currGroupId()
        val categoryId = when (state) {
            TRADE_IS_OUT, TRADE_IS_IN -> "5"
            else -> "6"
        }
        val tradeStatus = when (state) {
            TRADE_IS_OUT, TRADE_IS_COMMISSION -> 1
            else -> 0
        }
        val date = transfer.date
        val newTrade = Trade(tradeId, tradeType = tradeStatus, date = date, groupId = groupId, userId = userId, type = 7, typeId = tag, billTypeId = categoryId, state = 1)
        return newTrade
    }

    /**
     * New transfers default to TypeOutMoney and today's date, formatted by DateUtils.formatDate.
     */
    private fun initTransfer() {
        val transferId = UuidUtil.generateUuid()
        val userId = BkApp.currUserId()
        val groupId = BkApp.currGroupId()
        val feeType = Transfer.FeeType.TypeOutMoney.type
        val date = DateUtils.formatDate(Date())
        val newTransfer = Transfer(transferId, feeType = feeType, date = date, userId = userId, groupId = groupId)
        transfer = newTransfer
    }

    /**
     * The dialog is created once and reused. The first time, the preselection goes in through its
     * arguments; after that it goes through setSelectedAccountId. A new listener is attached on
     * every call so that the chosen account goes to the side that was tapped.
     */
    private fun showAccountSelector(tradeKind: Int) {
        if (accountSelectDialog == null) {
            accountSelectDialog = AccountSelectDialog()
            val args = Bundle()
            args.putString("SEL_ACCOUNT_ID", selectedAccountId)
            accountSelectDialog!!.arguments = args
        } else {
            accountSelectDialog!!.setSelectedAccountId(selectedAccountId)
        }

        accountSelectDialog!!.setOnAccountSelectListener(AccountSelectListener(tradeKind, this))
        accountSelectDialog!!.show(supportFragmentManager, "AccountSelDialog")
    }

    /**
     * The listener is attached only when the dialog is first created; the date shown when it opens
     * is refreshed on every call from transfer.date.
     */
    private fun showDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialogFragment()
            datePickerDialog!!.setShowAnimation(true)
            datePickerDialog!!.setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
                override fun onDateSet(year: Int, month: Int, day: Int) {
                    val dateUtils = DateUtils
                    // Month is passed straight into Calendar.MONTH, so it is zero-based, the same
                    // as the value read back in setDate below.
                    val calendar = dateUtils.zeroTimeCalendar
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, month)
                    calendar.set(Calendar.DAY_OF_MONTH, day)
                    // The picked day is compared against a second read of zeroTimeCalendar and
                    // rejected if it is after that, so a later date is refused and the form keeps
                    // its old date.
                    if (calendar.after(dateUtils.zeroTimeCalendar)) {
                        this@TransferActivity.showActivityToast("不能大于当前时间哦")
                        return
                    }
                    // The new date is copied to every existing trade so the legs and fee always
                    // carry the same date as the transfer.
                    transfer.date = dateUtils.formatDate(calendar.time)
                    outTrade?.apply { date = transfer.date }
                    inTrade?.apply { date = transfer.date }
                    feeTrade?.apply { date = transfer.date }
                    findViewById<TextView>(R.id.date).text = transfer.date
                }
            })
        }
        val dateUtils = DateUtils
        val calendar = dateUtils.zeroTimeCalendar
        calendar.time = dateUtils.parseDate(transfer.date)
        datePickerDialog!!.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        datePickerDialog!!.show(supportFragmentManager, "DatePickerDialog")
    }

    /**
     * A new popup is built on every call. The activity background is dimmed to 0.7 while it is
     * open, and the dismiss listener restores it to 1.0.
     */
    private fun showFeeTypePopup(anchor: View) {
        val popContentView = LayoutInflater.from(this).inflate(R.layout.popup_fee_type, null)
        val popWidth = SizeUtils.dp2px(150f)
        val feeTypePw = PopupWindow(popContentView, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        val background = PopupBackgroundDrawable(resources.getColor(R.color.shadow), SizeUtils.dp2px(15f), SizeUtils.dp2px(9f), 0.25f, Gravity.TOP, Gravity.LEFT, 8f)
        popContentView.background = background
        background.setOffset(SizeUtils.dp2px(16f))
        feeTypePw.apply {
            popContentView.findViewById<View>(R.id.type_out_money_layout).setOnClickListener {
                findViewById<TextView>(R.id.fee_type).text = "本金外扣除"
                transfer.feeType = Transfer.FeeType.TypeOutMoney.type
                feeTypePw.dismiss()
            }
            popContentView.findViewById<View>(R.id.type_in_money_layout).setOnClickListener {
                findViewById<TextView>(R.id.fee_type).text = "本金内扣除"
                transfer.feeType = Transfer.FeeType.TypeInMoney.type
                feeTypePw.dismiss()
            }
            val feeType = transfer.feeType
            // A null feeType counts as not TypeOutMoney, so the in-principal check mark is shown.
            val isFeeTypeOut = feeType != null && feeType == Transfer.FeeType.TypeOutMoney.type
            popContentView.findViewById<View>(R.id.ic_type_out_money).visibility = if (isFeeTypeOut) View.VISIBLE else View.GONE
            popContentView.findViewById<View>(R.id.ic_type_in_money).visibility = if (isFeeTypeOut) View.GONE else View.VISIBLE


            isTouchable = true
            isOutsideTouchable = true
            // An empty BitmapDrawable background is set along with outside touch, so a tap outside
            // the popup closes it.
            setBackgroundDrawable(BitmapDrawable(null as Bitmap?))
            BkUtil.setBackgroundAlpha(this@TransferActivity, 0.7f)
            showAsDropDown(anchor, 0, SizeUtils.dp2px(1f))
            setOnDismissListener {
                BkUtil.setBackgroundAlpha(this@TransferActivity, 1.0f)
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
    }

    /**
     * The checks run in order and stop at the first failure: both accounts chosen, accounts
     * different, amount present and above 0, fee not negative, fee type present. Only after all of
     * them pass are the trade amounts and transferKind worked out.
     */
    fun submitForm() {
        if (transfer.accountOutId.isEmpty()) {
            showActivityToast("请选择转出账户")
            return
        }
        if (transfer.accountInId.isEmpty()) {
            showActivityToast("请选择转入账户")
            return
        }
        if (transfer.accountInId == transfer.accountOutId) {
            showActivityToast("转出和转入账户不能相同")
            return
        }
        val moneyStr = findViewById<ClearEditText>(R.id.money).text.toString().trim()
        if (moneyStr.isEmpty()) {
            showActivityToast("转账金额不能为空")
            return
        }
        val money = BkUtil.keepDecimalPlaces(2, moneyStr.toDouble())
        if (money <= 0.0) {
            showActivityToast("转账金额必须大于0")
            return
        }
        transfer.money = money

        val feeStr = findViewById<ClearEditText>(R.id.fee).text?.toString()?.trim()
        // An empty fee field and a fee of 0 are both stored as null, so the later branches treat
        // "no fee" in one way.
        if (feeStr.isNullOrEmpty()) {
            transfer.fee = null
        } else {
            val fee = BkUtil.keepDecimalPlaces(2, feeStr.toDouble())
            if (fee < 0.0) {
                showActivityToast("手续费不能小于0")
                return
            }
            if (fee == 0.0) {
                transfer.fee = null
            } else {
                transfer.fee = fee
            }
        }

        if (transfer.fee != null && transfer.feeType == null) {
            showActivityToast("请选择手续费扣除方式")
            return
        }
        // A fee taken out of the principal must leave both legs a positive amount.
        if (transfer.feeType == Transfer.FeeType.TypeInMoney.type && transfer.fee != null && transfer.fee!! >= money) {
            showActivityToast("手续费必须小于转账金额")
            return
        }

        // With no fee the fee type is cleared, so feeType is only non-null when a fee exists.
        if (transfer.fee == null && transfer.feeType != null) {
            transfer.feeType = null
        }

        // The legs' accounts are refreshed from the transfer here as well as in the account
        // listener.
        outTrade?.apply { payTypeId = transfer.accountOutId }
        inTrade?.apply { payTypeId = transfer.accountInId }

        var opType = OP_TYPE_ADD
        if (modifying) {
            opType = OP_TYPE_MODIFY
            // This branch is taken when there is no fee trade yet, or when one was built by an
            // earlier submit of this screen (kind 0). The fee trade is then built again with a new
            // id. Example: amount 100, fee 2, feeType 0 gives a fee trade of 2, legs of 98 each,
            // and kind 0.
            if (feeTrade == null || transferKind == 0) {
                if (transfer.fee != null && transfer.fee!! > 0) {
                    feeTrade = buildTrade(TRADE_IS_COMMISSION)
                    feeTrade?.apply {
                        payTypeId = transfer.accountOutId
                        this.money = transfer.fee!!
                    }
                    // In this branch a feeType of 0 means the fee is taken from the principal; any
                    // other value leaves both legs at the full amount.
                    if (transfer.feeType != 0) {
                        outTrade?.money = transfer.money
                        inTrade?.money = transfer.money
                    } else {
                        val inMoney = BkUtil.keepDecimalPlaces(2, transfer.money - transfer.fee!!)
                        outTrade?.money = inMoney
                        inTrade?.money = inMoney
                    }
                    //本金内外扣款
                    transferKind = 0
                } else {
                    outTrade?.money = transfer.money
                    inTrade?.money = transfer.money
                    // The fee was removed and no fee trade was stored, so nothing stays to be
                    // deleted; kind -1.
                    feeTrade = null
                    transferKind = -1
                }
            } else {
                // A fee trade loaded from the database is kept with its id. With a fee, only its
                // amount changes (kind 1). Without a fee it is kept unchanged and kind 2 goes to
                // the server.
                if (transfer.fee != null && transfer.fee!! > 0) {
                    feeTrade?.apply {
                        this.money = transfer.fee!!
                    }
                    if (transfer.feeType != 0) {
                        outTrade?.money = transfer.money
                        inTrade?.money = transfer.money
                    } else {
                        val inMoney = BkUtil.keepDecimalPlaces(2, transfer.money - transfer.fee!!)
                        outTrade?.money = inMoney
                        inTrade?.money = inMoney
                    }
                    //本金内外扣款
                    transferKind = 1
                } else {
                    outTrade?.money = transfer.money
                    inTrade?.money = transfer.money

                    //没有本金外扣款
                    transferKind = 2
                }
            }
            submitTransfer(opType)
        } else {
            // Add mode: the fee trade is always new and is paid from the out account. Example: 100
            // with a fee of 5 taken from the principal (TypeInMoney) gives legs of 95, a fee trade
            // of 5, and kind 0; any other fee type gives legs of 100.
            if (transfer.fee != null && transfer.fee!! > 0) {
                feeTrade = buildTrade(TRADE_IS_COMMISSION)
                feeTrade!!.apply {
                    payTypeId = transfer.accountOutId
                    this.money = transfer.fee!!
                }
                if (transfer.feeType == Transfer.FeeType.TypeInMoney.type) {
                    val inMoney = BkUtil.keepDecimalPlaces(2, transfer.money - transfer.fee!!)
                    outTrade?.money = inMoney
                    inTrade?.money = inMoney
                } else {
                    outTrade?.money = transfer.money
                    inTrade?.money = transfer.money
                }

                //本金内外扣款
                transferKind = 0
            } else {
                outTrade?.money = transfer.money
                inTrade?.money = transfer.money
                feeTrade = null
                transferKind = -1
            }
            // Visitors save locally only; all other users go through the API with OP_TYPE_ADD.
            if (BkApp.currUser.userIsVisitor()) {
                saveVisitorTransfer()
            } else {
                submitTransfer(opType)
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.account_out_layout -> showAccountSelector(TRADE_IS_OUT)
            R.id.account_in_layout -> showAccountSelector(TRADE_IS_IN)
            R.id.fee_type_layout -> showFeeTypePopup(view)
            R.id.date_layout -> showDatePicker()
            R.id.save -> submitForm()
        }
    }

    /**
     * Holds the activity and the side chosen when the picker opened, and writes the chosen account
     * to the transfer, the matching leg and its label.
     */
    private class AccountSelectListener internal constructor(
            private val kind: Int,
            private val activity: TransferActivity,
    ) : AccountSelectDialog.AccountSelectListener {
        override fun onAccountSelected(account: Account) {
            // The fee trade is paid from the out account, so choosing a new out account moves the
            // fee trade with it; the in account never changes the fee trade.
            if (kind == TRADE_IS_OUT) {
                activity.transfer.accountOutId = account.accountId
                activity.outTrade?.apply {
                    payTypeId = account.accountId
                }
                activity.feeTrade?.apply {
                    payTypeId = account.accountId
                }
                activity.findViewById<TextView>(R.id.account_out_name).text = account.name.trim()
            } else {
                activity.transfer.accountInId = account.accountId
                activity.inTrade?.apply {
                    payTypeId = account.accountId
                }
                activity.findViewById<TextView>(R.id.account_in_name).text = account.name.trim()
            }
            activity.selectedAccountId = account.accountId
        }
    }

}
