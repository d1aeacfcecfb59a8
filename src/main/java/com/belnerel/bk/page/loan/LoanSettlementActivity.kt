/*
 * Records one settlement step against a Loan: a partial repayment, an interest payment, a final
 * settlement or an additional loan. It can create new trades or edit existing ones. onCreate reads
 * the intent extras and sets up the views by settlementType. In edit mode it fills the form from
 * the passed trades; otherwise it builds fresh money and interest trades. It then loads the loan's
 * trades to compute the remaining amount. The date and account picked are written into both
 * moneyTrade and interestTrade, and picked images collect in images. On save, submitSettlement
 * checks the input and sends it down a local-only path for visitors or a network path that stores
 * the server's reply in the local database, posts an event and finishes.
 */
package com.belnerel.bk.page.loan

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SpanUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.ImageSelectAdapter
import com.belnerel.bk.bean.db.LoanData
import com.belnerel.bk.bean.net.LoanSettleData
import com.belnerel.bk.bean.net.TradeAddModifyResult
import com.belnerel.bk.bean.net.TradeData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.ImageActivity
import com.belnerel.bk.page.vip.VipActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ImageUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import app.dialog.AccountSelectDialog
import app.dialog.DatePickerDialogFragment
import app.event.LoanEvent
import app.event.TradeEvent
import io.reactivex.Flowable
import io.reactivex.Single
import java.io.File
import java.util.Calendar

class LoanSettlementActivity : BaseActivity(), View.OnClickListener {
    companion object {
        /**
         * Intent extra keys shared by both factory methods and readIntentExtras; a key must match
         * on both sides or the value reads back as null or its default.
         */
        private const val PARAM_LOAN = "PARAM_LOAN"
        private const val PARAM_MONEY_TRADE = "PARAM_MONEY_TRADE"
        private const val PARAM_INTEREST_TRADE = "PARAM_INTEREST_TRADE"
        private const val PARAM_IS_MODIFY = "PARAM_IS_MODIFY"
        private const val PARAM_SETTLEMENT_TYPE = "PARAM_SETTLEMENT_TYPE"

        /**
         * onActivityResult handles only these two request codes; results for any other code are
         * ignored.
         */
        private const val REQUEST_CODE_CHOOSE_IMAGE = 529
        private const val REQUEST_CODE_TAKE_PHOTO = 528

        /**
         * New-entry mode: no trade extras are passed, so onCreate calls initTradesFromLoan, which
         * builds fresh trades dated today.
         */
        fun createIntent(loan: Loan, type: Int): Intent {
            val intent = Intent(BkApp.appContext, LoanSettlementActivity::class.java).apply {
                putExtra(PARAM_LOAN, loan)
                putExtra(PARAM_SETTLEMENT_TYPE, type)
                putExtra(PARAM_IS_MODIFY, false)
            }

            return intent
        }

        /**
         * Edit mode: at least one of moneyTrade and interestTrade must be non-null, because
         * fillFormFromTrades throws when neither carries a date.
         */
        fun createModifyIntent(loan: Loan, moneyTrade: Trade?, interestTrade: Trade?, type: Int): Intent {
            val intent = Intent(BkApp.appContext, LoanSettlementActivity::class.java).apply {
                putExtra(PARAM_LOAN, loan)
                putExtra(PARAM_MONEY_TRADE, moneyTrade)
                putExtra(PARAM_INTEREST_TRADE, interestTrade)
                putExtra(PARAM_SETTLEMENT_TYPE, type)
                putExtra(PARAM_IS_MODIFY, true)
            }
            return intent
        }
    }

    /**
     * Required: loadLoanTrades, initTradesFromLoan and the submit paths dereference it with !!, so
     * an intent without PARAM_LOAN crashes.
     */
    private var loan: Loan? = null
    private var moneyTrade: Trade? = null
    private var interestTrade: Trade? = null
    /**
     * Chooses filling the form over building new trades, the update endpoint over the add
     * endpoint, and whether computeRemainingAmount cancels out the edited trade's own amount.
     */
    private var isModify: Boolean = false

    // 0: partial repayment, 1: interest, 2: final settlement, 4: additional loan
    private var settlementType: Int = -1

    /**
     * Created on the first showDatePicker call and reused afterwards; its listener writes the
     * picked date into both trades.
     */
    private var datePicker: DatePickerDialogFragment? = null
    private var imageAdapter: ImageSelectAdapter? = null
    /**
     * Created on first use; later opens only update the selected account id.
     */
    private var accountDialog: AccountSelectDialog? = null

    /**
     * Images attached to the trade being saved. loadImages replaces the whole list in edit mode,
     * handleImageUris appends to it, and both submit paths send it and upload it.
     */
    private var images: MutableList<Image> = ArrayList(4)
    /**
     * Outstanding principal, set by computeRemainingAmount. It stays 0.0 until loadLoanTrades
     * succeeds, so during that time a partial repayment of any amount fails the ">= remaining"
     * check.
     */
    private var remainingAmount = 0.0

    /**
     * Cache of the loan's trades, replaced on each successful loadLoanTrades and read only by
     * computeRemainingAmount.
     */
    private val trades: ArrayList<Trade> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_settlement)

        // Must run before setupViews, because the title, the field visibility and isIncomeType all
        // read settlementType and loan.
        readIntentExtras(intent)

        setupViews()

        if (isModify) {
            fillFormFromTrades()
        } else {
            initTradesFromLoan()
        }

        // Runs after both branches, so in edit mode moneyTrade is already set when
        // computeRemainingAmount compares trade ids against it.
        loadLoanTrades()
    }

    private fun readIntentExtras(intent: Intent) {
        loan = intent.getParcelableExtra(PARAM_LOAN)
        moneyTrade = intent.getParcelableExtra(PARAM_MONEY_TRADE)
        interestTrade = intent.getParcelableExtra(PARAM_INTEREST_TRADE)
        isModify = intent.getBooleanExtra(PARAM_IS_MODIFY, false)
        // Defaults to -1 when absent. That value takes the interest title branch in setupViews and
        // matches no visibility branch.
        settlementType = intent.getIntExtra(PARAM_SETTLEMENT_TYPE, -1)
    }

    private fun setupViews() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        // Type 1 and any value not listed share the else branch and get the interest title; the
        // income side (loan.type 0) gets the receiving wording.
        val str = when (settlementType) {
            0 -> {
                if (isIncomeType()) "收款" else "还款"
            }
            2 -> {
                "结清"
            }
            4 -> {
                if (isIncomeType()) "追加借出" else "追加借入"
            }
            else -> {
                if (isIncomeType()) "收利息" else "还利息"
            }
        }
        ToolbarHelper.setTitleText(str)

        BkUtil.setMoneyInputFilter(findViewById<ClearEditText>(R.id.money))
        BkUtil.setMoneyInputFilter(findViewById<ClearEditText>(R.id.interest))
        // The memo is capped at 50 characters; both trades take their memo from this field.
        BkUtil.setMaxInputLength(findViewById<ClearEditText>(R.id.memo), 50)

        findViewById<RecyclerView>(R.id.img_list).apply {
            // Five columns, with the same dp-converted spacing passed to both the decoration and
            // the adapter.
            layoutManager = GridLayoutManager(this@LoanSettlementActivity, 5)
            val space = SizeUtils.dp2px(5f)
            addItemDecoration(ItemSpacingDecoration(space))
            imageAdapter = ImageSelectAdapter(this@LoanSettlementActivity, space, 5).also {
                it.setListener(object : ImageSelectAdapter.OnImageActionListener<Image> {
                    override fun onAddClick() {
                        // Visitors cannot attach images; they get a login prompt instead.
                        if (BkApp.currUser.userIsVisitor()) {
                            BkUtil.showVisitorLoginDialog(this@LoanSettlementActivity)
                            return
                        }

                        // Non-VIP users may attach only one image. With 0 images they can add;
                        // with 1 or more they are shown the VIP dialog.
                        if (images.size > 0 && BkApp.currUser.isUserVip().not()) {
                            showVipDialog()
                            return
                        }

                        BkUtil.selectImages(this@LoanSettlementActivity, images.size)
                    }

                    override fun onImageClick(clickImage: Image) {
                        val images1 = imageAdapter?.getImages() as ArrayList<Image>
                        val images2 = ArrayList<String>()
                        var position = 0
                        // Builds the full name list for the viewer and finds the clicked index by
                        // imageName. If names repeat, the last match wins; if nothing matches,
                        // position stays 0.
                        images1.forEachIndexed { index, image ->
                            images2.add(image.imageName)
                            if (clickImage.imageName == image.imageName) {
                                position = index
                            }
                        }

                        startActivity(ImageActivity.newIntent(images2, position))
                    }

                    override fun onDeleteImage(image: Image) {
                        // Removes the image from both the activity list and the adapter so the two
                        // stay in step; the list is what gets submitted.
                        images.remove(image)
                        imageAdapter?.removeImage(image)
                    }

                })
            }
            adapter = imageAdapter
        }

        // Field visibility per type. Final settlement shows the interest field only when the loan
        // has a rate. Types not listed keep the layout's defaults.
        when (settlementType) {
            0 -> {
                findViewById<LinearLayout>(R.id.money_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_hint).visibility = View.VISIBLE

                findViewById<LinearLayout>(R.id.interest_layout).visibility = View.GONE
            }
            1 -> {
                findViewById<LinearLayout>(R.id.money_layout).visibility = View.GONE
                findViewById<TextView>(R.id.text_hint).visibility = View.GONE

                findViewById<LinearLayout>(R.id.interest_layout).visibility = View.VISIBLE
            }
            2 -> {
                findViewById<LinearLayout>(R.id.money_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_hint).visibility = View.VISIBLE

                if (TextUtils.isEmpty(loan?.rate)) {
                    findViewById<LinearLayout>(R.id.interest_layout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.interest_layout).visibility = View.VISIBLE
                }
            }
            4 -> {
                findViewById<LinearLayout>(R.id.money_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_hint).visibility = View.GONE

                findViewById<LinearLayout>(R.id.interest_layout).visibility = View.GONE
            }
        }

        findViewById<RelativeLayout>(R.id.account_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.time_layout).setOnClickListener(this)
        findViewById<TextView>(R.id.save).setOnClickListener(this)
    }

    private fun loadLoanTrades() {
        // Queries by current group and loan id; on success the cache is replaced and the remaining
        // amount is recomputed.
        BkDb.instance.loanDao().queryLoanTrades(BkApp.currGroupId(), loan!!.loanId).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ trades1: List<Trade> ->
                trades.clear()
                trades.addAll(trades1)

                computeRemainingAmount()
            },{ e: Throwable ->
                showActivityToast("读取失败")
                LogUtils.e("queryLoanTrades failed->", e)
            })
    }

    private fun fillFormFromTrades() {
        moneyTrade?.let {
            findViewById<ClearEditText>(R.id.money).let { moneyView ->
                moneyView.setText(BkUtil.formatMoney(it.money))
                // Puts the cursor after the prefilled amount and focuses the money field so it can
                // be edited at once.
                moneyView.setSelection(moneyView.length())
                moneyView.requestFocus()
            }
        }

        interestTrade?.let {
            findViewById<ClearEditText>(R.id.interest).let { interestView ->
                interestView.setText(BkUtil.formatMoney(it.money))
                interestView.setSelection(interestView.length())
            }
        }

        findViewById<TextView>(R.id.time).let {
            // The date comes from moneyTrade and falls back to interestTrade; if neither has a
            // date, this throws.
            val timeStr: String? = moneyTrade?.date ?: (interestTrade?.date) ?: throw RuntimeException(
                "data error")

            it.text = timeStr
        }

        findViewById<EditText>(R.id.memo).let {
            // The memo uses the same fallback order and becomes empty when neither trade has one.
            val memoStr: String = moneyTrade?.memo ?: (interestTrade?.memo ?: "")

            it.setText(memoStr)
        }
        // Both loads are asynchronous, so the account name and images appear after the rest of the
        // form.
        loadAccountName()
        loadImages()
    }

    /**
     * loan.type 0 is the receiving side; it flips the labels and the trade types built in
     * initTradesFromLoan.
     */
    private fun isIncomeType(): Boolean = (loan?.type == 0)

    private fun loadImages() {
        // Uses moneyTrade's id first; if neither trade exists it returns without loading anything.
        val tradeId = moneyTrade?.tradeId ?: (interestTrade?.tradeId ?: return)
        BkDb.instance.imageDao().getImageByForeignId(tradeId).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result: List<Image> ->
                images = result as MutableList<Image>
                imageAdapter?.addImages(result, true)
            },{ t: Throwable? ->
                LogUtils.e("initImages failed->", t)
            })
    }

    private fun loadAccountName() {
        val accountId = moneyTrade?.payTypeId ?: (interestTrade?.payTypeId ?: return)

        // Wraps the synchronous DAO lookup. OptionalValue carries a missing account because an
        // RxJava Single cannot emit null.
        val single = Single.create<OptionalValue<Account>> {
            val account = BkDb.instance.accountDao().getAccountById(BkApp.currGroupId(), accountId)
            if (account == null) {
                it.onSuccess(OptionalValue.empty())
            } else {
                it.onSuccess(OptionalValue.of(account))
            }
        }

        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result: OptionalValue<Account> ->
                if (result.isPresent().not()) {
                    return@subscribe
                }

                findViewById<TextView>(R.id.account_name).text = result.get().name
            },{ t: Throwable? ->
                showActivityToast("读取失败")
                LogUtils.e("initAccount failed->", t)
            })
    }

    private fun initTradesFromLoan() {
        val uuid = UuidUtil.generateUuid()
        // The money trade's type is 0 when exactly one of these holds: the loan is on the income
        // side, or this is an additional loan. For example, a receiving loan with a repayment
        // gives 0, and a receiving loan with an additional loan gives 1.
        val type = if (isIncomeType() != (settlementType == 4)) 0 else 1
        val date = DateUtils.formatToday()
        // The bill type is "13" for an additional loan and "8" otherwise; computeRemainingAmount
        // adds "13" trades and subtracts "8" trades. payTypeId stays null until an account is
        // picked.
        moneyTrade = Trade(uuid, 0.0, type, null, date, null, "", BkApp.currGroupId(), BkApp.currUserId(), 8, loan!!.loanId, if (settlementType == 4) "13" else "8", loan!!.traderId, 1)

        val uuid2 = UuidUtil.generateUuid()
        // The interest trade's type follows the loan side alone, whatever the settlementType.
        val type2 = if (isIncomeType()) 0 else 1
        val date2 = DateUtils.formatToday()
        // Bill type "9" marks interest, which computeRemainingAmount neither adds nor subtracts.
        interestTrade = Trade(uuid2, 0.0, type2, null, date2, null, "", BkApp.currGroupId(), BkApp.currUserId(), 8, loan!!.loanId, "9", loan!!.traderId, 1)

        findViewById<TextView>(R.id.time).text = moneyTrade!!.date
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.account_layout -> showAccountDialog()
            R.id.time_layout -> showDatePicker()
            R.id.save -> submitSettlement()
        }
    }

    private fun showDatePicker() {
        if (datePicker == null) {
            datePicker = DatePickerDialogFragment().also {
                it.setShowAnimation(true)
                it.setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
                    override fun onDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        // Both the picked date and the "today" bound use zero-time calendars, so
                        // the comparisons work at day precision and today itself is allowed.
                        val calendar = DateUtils.getZeroTimeCalendar()
                        calendar.set(Calendar.YEAR, year)
                        calendar.set(Calendar.MONTH, monthOfYear)
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                        val startTime = DateUtils.parseDate(loan!!.startTime)
                        // An additional loan may be dated before the loan's start time; every
                        // other type may not.
                        if (settlementType != 4 && calendar.time.before(startTime)) {
                            this@LoanSettlementActivity.showActivityToast("不能小于开始时间哦")
                            return
                        }

                        if (calendar.after(DateUtils.getZeroTimeCalendar())) {
                            this@LoanSettlementActivity.showActivityToast("不能大于当前时间哦")
                            return
                        }

                        val formatDate = DateUtils.formatDate(calendar.time)
                        // The date is written to both trades so that whichever trade is saved
                        // carries it.
                        moneyTrade?.date = formatDate
                        interestTrade?.date = formatDate
                        findViewById<TextView>(R.id.time).text = formatDate
                    }
                })
            }
        }

        // The picker opens at the current trade date; if neither trade has a date, this throws.
        val strDate = moneyTrade?.date ?: interestTrade?.date ?: throw RuntimeException(
            "data error")
        val calendar = DateUtils.getZeroTimeCalendar()
        calendar.time = DateUtils.parseDate(strDate)
        datePicker?.setDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePicker?.show(supportFragmentManager, "DatePickerDialog")
    }

    private fun showVipDialog() {
        AlertDialog.Builder(this).setTitle("温馨提示")
                .setMessage("开通会员最多可添加4张图片哦")
                .setPositiveButton("立即开通") { dialog, _ ->
                    startActivity(Intent(this, VipActivity::class.java))
                    dialog.dismiss()
                }.setNegativeButton("暂不开通") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    private fun showAccountDialog() {
        // The preselected account comes from moneyTrade and falls back to interestTrade.
        val payTypeId = moneyTrade?.payTypeId
        val selId = payTypeId ?: (interestTrade?.payTypeId)

        if (accountDialog == null) {
            accountDialog = AccountSelectDialog().also {
                val args1 = Bundle()
                // The initial selection is passed as arguments only on first creation. Later opens
                // update it through setSelectedAccountId.
                args1.putString("SEL_ACCOUNT_ID", selId)
                it.arguments = args1
                it.setOnAccountSelectListener(object : AccountSelectDialog.AccountSelectListener {
                    override fun onAccountSelected(account: Account) {
                        // The chosen account is written to both trades, matching how the date is
                        // handled.
                        moneyTrade?.payTypeId = account.accountId
                        interestTrade?.payTypeId = account.accountId
                        findViewById<TextView>(R.id.account_name).text = account.name
                    }
                })
            }
        } else {
            accountDialog?.setSelectedAccountId(selId)
        }
        accountDialog?.show(supportFragmentManager, "AccountSelDialog")
    }

    private fun submitSettlement() {
        val money = findViewById<ClearEditText>(R.id.money).text.toString().trim()
        val interest = findViewById<ClearEditText>(R.id.interest).text.toString().trim()
        // Types 0, 2 and 4 need a non-empty, non-zero amount, rounded to two decimals before it is
        // compared.
        when (settlementType) {
            0, 2, 4 -> {
                if (TextUtils.isEmpty(money)) {
                    showActivityToast("金额不能为空哦")
                    return
                }
                val castMoney = BkUtil.keepDecimalPlaces(2, money.toDouble())
                if (castMoney == 0.0) {
                    showActivityToast("金额不能为0哦")
                    return
                }

                // A partial repayment must be strictly below the remainder: against 1000.00, an
                // input of 999.99 passes and 1000.00 is rejected, so paying the full amount goes
                // through final settlement.
                if (settlementType == 0 && castMoney >= BkUtil.keepDecimalPlaces(2, remainingAmount)) {
                    showActivityToast(if (isIncomeType()) "收款金额超出限制" else "还款金额超出限制")
                    return
                }

                // A final settlement must equal the remainder rounded to two decimals, for example
                // 800.0 against 800.0. The toast wording is "须等于" (must equal).
                if (settlementType == 2 && castMoney != BkUtil.keepDecimalPlaces(2, remainingAmount)) {
                    showActivityToast(if (isIncomeType()) "收款金额须等于待收款" else "还款金额须等于待还款")
                    return
                }

                // Only moneyTrade takes the amount and memo here; interestTrade is filled in
                // below, depending on the type.
                moneyTrade?.money = castMoney
                moneyTrade?.memo = findViewById<ClearEditText>(R.id.memo).text.toString().trim()
            }
        }

        if (settlementType == 1) {
            // Interest is checked and stored only when the loan has a rate.
            if (!TextUtils.isEmpty(loan?.rate)) {
                if (TextUtils.isEmpty(interest)) {
                    showActivityToast("利息不能为空哦")
                    return
                }
                if (interest.toDouble() == 0.0) {
                    showActivityToast("利息不能为0哦")
                    return
                }

                interestTrade?.money = BkUtil.keepDecimalPlaces(2, interest.toDouble())
                interestTrade?.memo = findViewById<ClearEditText>(R.id.memo).text.toString().trim()
            }
        }

        if (settlementType == 2) {
            //final settlement
            if (!TextUtils.isEmpty(loan?.rate) && !TextUtils.isEmpty(interest)) {
                interestTrade?.money = BkUtil.keepDecimalPlaces(2, interest.toDouble())
                interestTrade?.memo = findViewById<ClearEditText>(R.id.memo).text.toString().trim()
            }
            // Visitors are saved only to the local database; other users go through the API and
            // the network check.
            if (BkApp.currUser.userIsVisitor()) {
                submitVisitorFinalSettle()
            } else {
                submitFinalSettle()
            }
        } else {
            if (BkApp.currUser.userIsVisitor()) {
                submitVisitorPartSettle()
            } else {
                submitPartSettle()
            }
        }
    }

    private fun submitVisitorPartSettle() {
        // Type 0 and 4 submit the money trade; any other type submits the interest trade.
        val trade = when (settlementType) {
            0, 4 -> moneyTrade!!
            else -> interestTrade!!
        }

        BkDb.instance.tradeDao().addVisitorUserSettleTrade(null, trade).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ t: Trade ->
                showActivityToast("添加成功")

                // Event code 0 is used for an add; submitPartSettle posts 1 for an edit.
                BkApp.eventBus.post(TradeEvent(t, 0))

                finish()
            },{ e: Throwable? ->
                showActivityToast("添加失败")
                LogUtils.e("addVisitorUserPartSettleLoan failed->", e)
            })
    }

    private fun submitVisitorFinalSettle() {
        // The settled state and the end date are set on the in-memory loan before the write, and
        // they stay set even if the write fails.
        loan?.state = 1
        loan?.endTime = moneyTrade?.date

        // The interest trade is included only when its money is positive. After the write, the map
        // step reads the full LoanData back for the detail screen.
        val single = BkDb.instance.loanDao().addVisitorUserFinalSettleLoan(loan!!, moneyTrade, if (interestTrade!!.money > 0.0) interestTrade else null)
            .map { t: Loan ->
                val loanData = BkDb.instance.loanDao().queryLoanData(t.loanId)!!
                loanData
            }
        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result: LoanData ->
                showActivityToast("结清成功")

                // Event code 3 is posted for a finished loan on both the visitor path and the
                // online path.
                BkApp.eventBus.post(LoanEvent(Loan.copyFromLoanData(result), 3))

                startActivity(LoanFinishDetailActivity.createIntent(result))
                finish()
            },{ e: Throwable? ->
                showActivityToast("结清失败")
                LogUtils.e("addVisitorUserFinalSettleLoan failed->", e)
            })
    }

    private fun submitPartSettle() {
        if (NetworkUtils.isConnected().not()) {
            showActivityToast("请检查网络连接")
            return
        }
        val trade = when (settlementType) {
            0, 4 -> moneyTrade
            else -> interestTrade
        }

        // The request carries the chosen trade together with every image currently in images.
        val data = TradeData(trade!!, images)

        // isModify chooses between the update endpoint and the add endpoint; both replies are
        // handled the same way.
        val single = (if (isModify) {
            BkApp.apiService.updatePartSettleLoan(data)
        } else {
            BkApp.apiService.addPartSettleLoan(data)
        }).map { result: ApiResult<TradeAddModifyResult> ->
            if (result.isResultOk) {
                val resultData = result.data
                BkDb.instance.tradeDao().addModifyTrade(resultData?.trade, null, resultData?.imageList, isModify = isModify)
                OptionalValue.of<Trade>(result.data!!.trade)
            } else {
                // On a server-side failure, the server's message is shown and an empty result is
                // returned, so the subscriber returns without a success toast.
                this@LoanSettlementActivity.showActivityToast(result.desc)
                OptionalValue.empty()
            }
        }
        single.applySingleSchedulers()
        .`as`(autoDisposeScope())
        .subscribe({ result: OptionalValue<Trade> ->
            if (result.isPresent().not()) {
                return@subscribe
            }
            this@LoanSettlementActivity.showActivityToast(if (isModify) "修改成功" else "添加成功")

            BkApp.eventBus.post(TradeEvent(result.get(), if (isModify) 1 else 0))

            // Images are uploaded only after the trade is saved locally.
            BkApp.ossService.uploadImages(images)

            finish()
        },{ t: Throwable? ->
            this@LoanSettlementActivity.showActivityToast(if (isModify) "修改失败" else "添加失败")
            LogUtils.e("addModifyPartSettleLoan failed->", t)
        })
    }

    private fun submitFinalSettle() {
        if (NetworkUtils.isConnected().not()) {
            showActivityToast("请检查网络连接")
            return
        }

        loan?.state = 1
        loan?.endTime = moneyTrade?.date

        // Uses the same positive-interest rule as the visitor path; the images are sent with the
        // settle request.
        val data = LoanSettleData(loan, moneyTrade, if (interestTrade!!.money > 0.0) interestTrade else null, images)

        val single = BkApp.apiService.addFinalSettleLoan(data)
            .map { result: ApiResult<LoanSettleData> ->
                if (result.isResultOk) {
                    val resultData = result.data
                    // An OK reply without data yields an empty result, so no success toast is
                    // shown and the activity stays open.
                    if (resultData != null) {
                        BkDb.instance.loanDao()
                            .addFinalSettleLoan(resultData.loan!!, resultData.moneyTrade, resultData.interestTrade, resultData.imageList?.toMutableList())
                        OptionalValue.of<LoanData>(BkDb.instance.loanDao().queryLoanData(resultData.loan!!.loanId))
                    } else {
                        OptionalValue.empty()
                    }
                } else {
                    this@LoanSettlementActivity.showActivityToast(result.desc)
                    OptionalValue.empty()
                }
            }
        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result: OptionalValue<LoanData> ->
                if (result.isPresent().not()) {
                    return@subscribe
                }

                this@LoanSettlementActivity.showActivityToast("结清成功")

                BkApp.eventBus.post(LoanEvent(Loan.copyFromLoanData(result.get()), 3))

                startActivity(LoanFinishDetailActivity.createIntent(result.get()))
                BkApp.ossService.uploadImages(images)
                finish()
            }, { t: Throwable? ->
                this@LoanSettlementActivity.showActivityToast("结清失败")
                LogUtils.e("addFinalSettleLoan failed->", t)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed pickers are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_CODE_TAKE_PHOTO -> {
                // The camera result is found through ImageUtils.getPhotoPath rather than through
                // data; a null or empty path adds nothing.
                val filePath = ImageUtils.getPhotoPath()
                if (filePath == null) {
                    return
                }

                if (TextUtils.isEmpty(filePath).not()) {
                    val fileUri = ImageUtils.getFileUri(File(filePath))
                    handleImageUris(listOf(fileUri))
                }
            }
            REQUEST_CODE_CHOOSE_IMAGE -> {
                // Gallery results arrive as a Uri list under "selector_results_uri"; a null or
                // empty list returns early in handleImageUris.
                handleImageUris(data?.getParcelableArrayListExtra<Uri>("selector_results_uri"))
            }
        }
    }

    @SuppressLint("CheckResult", "AutoDispose")
    private fun handleImageUris(list: List<Uri>?) {
        if (list.isNullOrEmpty()) {
            return
        }

        showActivityToast("图片存储中，请稍后...")

        // Each Uri is compressed and turned into an Image, and toList delivers the whole batch in
        // one callback. A failure on any Uri fails the whole batch and adds none of it.
        Flowable.fromIterable(list)
            .map { uri: Uri -> saveImageFromUri(uri) }
            .toList().applySingleSchedulers()
            .subscribe({ imageList: List<Image> ->
                images.addAll(imageList)
                imageAdapter?.addImages(imageList, true)
            },{ t: Throwable? ->
                showActivityToast("保存图片出错")
                LogUtils.e("addImages failed!", t)
            })

    }

    private fun saveImageFromUri(uri: Uri): Image {
        val uuid = UuidUtil.generateUuid()
        // The generated uuid names the compressed file and is also the Image's id.
        ImageUtils.compressImage(application, uri, uuid)

        // The image reaches images on the main thread, with the adapter, once the whole batch is saved.
        return createImage(uuid)
    }

    private fun createImage(uuid: String): Image {
        val userId = BkApp.currUserId()
        val groupId = BkApp.currGroupId()

        // The image is linked to the same trade that submitPartSettle sends: the interest trade
        // for type 1 and the money trade otherwise, which includes final settlement.
        val tradeId = if (settlementType == 1) interestTrade!!.tradeId else moneyTrade!!.tradeId
        return Image(uuid, tradeId, 0, userId, groupId)
    }

    private fun computeRemainingAmount() {
        // Starts from loan.money and walks every cached trade. Bill type "8" subtracts, "13" adds,
        // and other types such as "9" change nothing; for example, a 1200 loan with one "8" trade
        // of 200 gives 1000.
        remainingAmount = loan!!.money

        trades.forEach { trade ->
            if (trade.billTypeId == "8") {
                remainingAmount -= trade.money
            } else if (trade.billTypeId == "13") {
                remainingAmount += trade.money
            }

            // When editing, the edited money trade's own amount is cancelled out, so editing the
            // 200 above gives 1200.
            if (isModify && trade.tradeId == moneyTrade?.tradeId) {
                remainingAmount += if (trade.billTypeId == "13") -trade.money else trade.money
            }
        }

        // Shows the result in red after the receive or repay label, formatted by
        // BkUtil.formatMoney.
        SpanUtils.with(findViewById<TextView>(R.id.remaning_amount))
            .append(if (isIncomeType()) "待收款" else "待还款")
            .append(BkUtil.formatMoney(remainingAmount)).setForegroundColor(ColorUtils.getColor(R.color.red))
            .create()
    }
}
