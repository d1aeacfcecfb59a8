/*
 * Shows one loan record passed in through the launching Intent: a header with totals computed from
 * its trades, rate, term and memo, a list of those trades, and buttons that open settlement
 * screens. onCreate reads the Intent, builds the views, loads trades from the local database and
 * then subscribes to the app event bus, so loadTradeList and bindSummary run again when trade or
 * loan events arrive. loanData is the state every method reads, and it is replaced from the
 * database on a loan update event. Edit and delete go through a toolbar dialog, and a delete
 * reaches the server before local rows are removed.
 */
package com.belnerel.bk.page.loan

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.VerifyCodeDialog
import app.event.LoanEvent
import app.event.TradeEvent
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.LoanTradeListAdapter
import com.belnerel.bk.bean.db.LoanData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.net.LoanDeleteData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import io.reactivex.Flowable
import java.util.ArrayList

class LoanDetailActivity : BaseActivity(), View.OnClickListener {
    /**
     * Filled from the Intent in onCreate before anything else; most methods dereference it with
     * !!, so it must be present before initViews and loadTradeList run.
     */
    private var loanData: LoanData? = null
    private var tradeListAdapter: LoanTradeListAdapter? = null
    /**
     * Last trade list loaded for this loan; it stays empty until the first load succeeds, and
     * editLoan reads its size and items.
     */
    private var tradeItems: MutableList<TradeItemData> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_detail)
        // Must run first because initViews and loadTradeList both read loanData.
        readIntentData(intent)
        initViews()
        loadTradeList()
        subscribeEvents()
    }

    private fun subscribeEvents() {
        // The subscription is tied to the activity scope. Any TradeEvent reloads the trades, a
        // LoanEvent with status 1 re-reads the loan and reloads, status 3 closes the screen, and
        // other events are ignored.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope())
            .subscribe { o ->
                when (o) {
                    is TradeEvent -> {
                        loadTradeList()
                    }
                    is LoanEvent -> {
                        if (o.status == 1) {
                            // The loan is re-read before reloading so that bindSummary shows the
                            // updated fields.
                            loanData = BkDb.instance.loanDao().queryLoanData(loanData!!.loanId)
                            loadTradeList()
                        } else if (o.status == 3) {
                            finish()
                        }
                    }
                }
            }
    }

    private fun readIntentData(intent: Intent) {
        loanData = intent.getParcelableExtra(PARAM_LOAN_DATA)
    }

    private fun loadTradeList() {
        // Queries by current group, the fixed value 8 and this loan's id, flattens the list,
        // attaches each item's images with a blocking lookup, and collects the items back into one
        // list. On success the list is stored, the summary is rebuilt and the adapter is updated;
        // on failure a toast is shown and the old list stays.
        BkDb.instance.loanDao()
            .queryLoanTradeTradeItemDatas(BkApp.currGroupId(), 8, loanData!!.loanId)
            .toFlowable()
            .flatMap { Flowable.fromIterable(it) }
            .map { tid ->
                tid.imageList = BkDb.instance.imageDao().getImageByForeignId(tid.tradeId).blockingGet()
                // The same item is returned so the collected list keeps the image-enriched
                // objects.
                tid
            }
            .toList()
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ tidList ->
                tradeItems = tidList
                // 通知根据流水重新计算统计数据
                bindSummary(tidList)
                tradeListAdapter?.setTradeItems(tidList)
            }) { throwable ->
                showActivityToast("读取失败")
                LogUtils.e("loadTradeList failed->", throwable)
            }
    }

    private fun initViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        // 状态栏颜色
        setToolbarColor(R.color.color_loan_detail_status_bar)
        // The right action is guarded in order: visitors get the login dialog, members without
        // booking rights get a tip, and everyone else gets the edit/delete dialog.
        ToolbarHelper.setTitleText("详情")
        ToolbarHelper.showRightText("编辑")
        //设置导航栏右边点击事件
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this@LoanDetailActivity)
                    return
                }
                if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(this@LoanDetailActivity)
                    return
                }
                showActionDialog()
            }
        })
        tradeListAdapter = LoanTradeListAdapter()
        val headerView = LayoutInflater.from(this).inflate(R.layout.loan_trade_list_header, null)
        tradeListAdapter?.addHeaderView(headerView)
        (findViewById<View>(R.id.trade_list) as RecyclerView).adapter = tradeListAdapter
        if (tradeListAdapter != null) {
            // 设置 Item Click 事件
            tradeListAdapter!!.setOnItemClickListener { _, _, position ->
                val loanTradeListData = tradeListAdapter?.getItem(position)
                if (loanTradeListData == null) {
                    return@setOnItemClickListener
                }
                // Only rows of itemType 2 open a trade detail; other row types do nothing on
                // click.
                if (loanTradeListData.itemType == 2) {
                    val tradeItemData = loanTradeListData.data
                    startActivity(TradeOneTimeDetailActivity.createLoanIntent(tradeItemData!!, loanData!!.state))
                }
            }
        }
        // When the loan has no rate, the interest button and its separator are hidden.
        findViewById<View>(R.id.part_settlement_interest).visibility = if (TextUtils.isEmpty(loanData?.rate)) View.GONE else View.VISIBLE
        findViewById<View>(R.id.line_1).visibility = if (TextUtils.isEmpty(loanData?.rate)) View.GONE else View.VISIBLE
        (findViewById<View>(R.id.part_settlement_interest) as TextView).setOnClickListener(this)
        (findViewById<View>(R.id.part_settlement_money) as TextView).setOnClickListener(this)
        (findViewById<View>(R.id.part_settlement_money_append) as TextView).setOnClickListener(this)
        (findViewById<View>(R.id.final_settlement) as TextView).setOnClickListener(this)
    }

    /**
     * True only when type is 0; a null loanData counts as not lent, so the labels fall back to the
     * repayment wording.
     */
    private val isLend: Boolean
        get() = loanData != null && loanData!!.type == 0

    @SuppressLint("SetTextI18n")
    private fun bindSummary(list: List<TradeItemData>) {
        // When state is 1, the bottom settlement bar and its line are hidden.
        findViewById<View>(R.id.bottom_line).visibility = if (loanData?.state == 1) View.GONE else View.VISIBLE
        findViewById<View>(R.id.bottom_layout).visibility = if (loanData?.state == 1) View.GONE else View.VISIBLE
        (findViewById<View>(R.id.part_settlement_interest) as TextView).text = if (isLend) "收利息" else "还利息"
        (findViewById<View>(R.id.part_settlement_money) as TextView).text = if (isLend) "收款" else "还款"
        // Without a header layout the rest of the binding is skipped, but the button labels above
        // are still set.
        val header: LinearLayout = tradeListAdapter?.headerLayout ?: return
        (header.findViewById<View>(R.id.left_loan_money_desc) as TextView).text = if (isLend) "待收款" else "待还款"
        (header.findViewById<View>(R.id.total_loan_money_desc) as TextView).text = if (isLend) "借出款" else "借入款"
        (header.findViewById<View>(R.id.back_loan_money_desc) as TextView).text = if (isLend) "已收款" else "已还款"
        (header.findViewById<View>(R.id.loan_interest_desc) as TextView).text = if (isLend) "已收利息" else "已还利息"
        // rateType 0, 1 and 2 pick the daily, monthly and yearly labels; any other value,
        // including a null loanData, throws.
        val rateDesc = when (loanData?.rateType) {
            0 -> "日利率"
            1 -> "月利率"
            2 -> "年利率"
            else -> throw IllegalArgumentException("unKnown rateType")
        }
        (header.findViewById<View>(R.id.rate_desc) as TextView).text = rateDesc
        //统计金额
        var loanSum = loanData!!.money
        var backSum = 0.0
        var interestSum = 0.0
        var leftSum = 0.0
        // Totals by billId: "7" adds to the outstanding sum, "8" moves money from outstanding to
        // repaid, "9" adds to interest, "13" raises both outstanding and total, and other ids are
        // ignored. Example: principal 1000 with trades 7:1000, 8:300, 9:20, 13:200 gives
        // outstanding 900, total 1200, repaid 300 and interest 20.
        for (item in list) {
            when (item.billId) {
                "7" -> {
                    leftSum += item.money
                }
                "8" -> {
                    leftSum -= item.money
                    backSum += item.money
                }
                "9" -> {
                    interestSum += item.money
                }
                "13" -> {
                    leftSum += item.money
                    loanSum += item.money
                }
            }
        }
        (header.findViewById<View>(R.id.left_loan_money) as TextView).text = BkUtil.formatMoney(leftSum)
        (header.findViewById<View>(R.id.total_loan_money) as TextView).text = BkUtil.formatMoney(loanSum)
        (header.findViewById<View>(R.id.back_loan_money) as TextView).text = BkUtil.formatMoney(backSum)
        (header.findViewById<View>(R.id.loan_interest) as TextView).text = BkUtil.formatMoney(interestSum)
        (header.findViewById<View>(R.id.person) as TextView).text = loanData!!.traderName
        //利率
        if (TextUtils.isEmpty(loanData?.rate)) {
            // With an empty rate, both the interest row and the rate row are hidden; otherwise the
            // rate is shown with a percent sign.
            header.findViewById<View>(R.id.interest_loan_layout).visibility = View.GONE
            header.findViewById<View>(R.id.rate_layout).visibility = View.GONE
        } else {
            header.findViewById<View>(R.id.interest_loan_layout).visibility = View.VISIBLE
            header.findViewById<View>(R.id.rate_layout).visibility = View.VISIBLE
            (header.findViewById<View>(R.id.rate) as TextView).text = loanData!!.rate!! + "%"
        }

        // 日期时间
        (header.findViewById<View>(R.id.start_time) as TextView).text = loanData!!.startTime
        // A null term hides the term row; timeType 0, 1 and 2 append a day, month or year unit,
        // and any other value throws with the same message as the rate check.
        if (loanData?.time == null) {
            header.findViewById<View>(R.id.time_layout).visibility = View.GONE
        } else {
            header.findViewById<View>(R.id.time_layout).visibility = View.VISIBLE
            val timeDesc = when (loanData?.timeType) {
                0 -> loanData!!.time.toString() + "天"
                1 -> loanData!!.time.toString() + "月"
                2 -> loanData!!.time.toString() + "年"
                else -> throw IllegalArgumentException("unKnown rateType")
            }
            (header.findViewById<View>(R.id.time) as TextView).text = timeDesc
        }
        // An empty memo hides the memo row.
        if (TextUtils.isEmpty(loanData?.memo)) {
            header.findViewById<View>(R.id.memo_layout).visibility = View.GONE
        } else {
            header.findViewById<View>(R.id.memo_layout).visibility = View.VISIBLE
            (header.findViewById<View>(R.id.memo) as TextView).text = loanData?.memo
        }
    }

    /**
     * Each button maps to a settlement type code: append 4, money 0, interest 1, final 2. The code
     * is passed unchanged to LoanSettlementActivity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.part_settlement_money_append -> {
                openSettlement(4)
            }
            R.id.part_settlement_money -> {
                // 部分结算
                openSettlement(0)
            }
            R.id.part_settlement_interest -> {
                openSettlement(1)
            }
            R.id.final_settlement -> {
                openSettlement(2)
            }
        }
    }

    private fun openSettlement(settlementType: Int) {
        // Only the member-permission check runs here; the visitor check is applied only on the
        // toolbar action.
        if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(this)
            return
        }
        //跳转到结算界面
        startActivity(LoanSettlementActivity.createIntent(Loan.copyFromLoanData(loanData!!), settlementType))
    }

    @SuppressLint("SetTextI18n")
    private fun showActionDialog() {
        // The dialog is sized to 80% of the display width; for example, a 1080 px display gives
        // 864 px.
        val dialog = Dialog(this, R.style.Dialog_Fullscreen)
        dialog.setContentView(R.layout.users_topic_delete_dialog)
        val display = this.windowManager.defaultDisplay
        val window = dialog.window
        if (window != null) {
            val attributes = window.attributes
            attributes.width = (display.width * 0.8).toInt()
            window.attributes = attributes
        }
        (dialog.findViewById<View>(R.id.modify_loan) as TextView).text = "修改" + if (isLend) "借出款" else "借入款"
        (dialog.findViewById<View>(R.id.delete_loan) as TextView).text = "删除" + if (isLend) "借出款" else "借入款"

        //修改
        dialog.findViewById<View>(R.id.modify_loan).setOnClickListener {
            // The dialog is dismissed after the chosen action has started.
            editLoan()
            dialog.dismiss()
        }
        //删除
        dialog.findViewById<View>(R.id.delete_loan).setOnClickListener {
            confirmDelete()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun confirmDelete() {
        // deleteLoan runs only from the verify dialog's delete action, never directly from the
        // menu.
        val verifyCodeDialog = VerifyCodeDialog(this)
        verifyCodeDialog
            .setDeleteAction {
                deleteLoan()
            }
            .show()
    }

    private fun editLoan() {
        // Editing is refused once more than one trade exists. Otherwise the loan's first trade
        // with billId "7" is needed, and the method returns silently if there is none.
        if (tradeItems.size > 1) {
            showActivityToast("交易进行中，不支持修改哦")
            return
        }
        val loan = Loan.copyFromLoanData(loanData!!)

        var firstTrade: String? = null
        for (item in tradeItems) {
            if (item.billId == "7") {
                firstTrade = item.tradeId
                break
            }
        }
        if (firstTrade == null) {
            return
        }
        // Loads the full Trade and opens LoanActivity in modify mode with the loan type, the loan
        // copy and that trade; a failure is only logged.
        BkDb.instance.tradeDao().getTradeByTradeId(firstTrade)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ trade: Trade -> startActivity(LoanActivity.createModifyIntent(loan.type, loan, trade)) }
            ) { throwable: Throwable? -> LogUtils.e("getTradeByTradeId failed->", throwable) }
    }

    private fun deleteLoan() {
        // The loading indicator shown here is closed by dismissLoadingDialog on both the success
        // and error paths.
        showDialog()
        BkApp.apiService
            .deleteLoan(Loan.copyFromLoanData(loanData!!))
            .map { apiResult: ApiResult<LoanDeleteData> ->
                if (apiResult.isResultOk) {
                    val data = apiResult.data
                    if (data != null) {
                        //删除本地所有的关于Loan的所有信息
                        BkDb.instance.loanDao().deleteLoan(data.loan!!, data.loanTrades!!.toMutableList())
                        OptionalValue.of<Loan>(data.loan)
                    } else {
                        OptionalValue.empty<Loan>()
                    }
                } else {
                    showActivityToast(apiResult.desc)
                    OptionalValue.empty<Loan>()
                }
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ optionalValue: OptionalValue<Loan> ->
                if (optionalValue.isPresent()) {
                    showActivityToast("删除成功")
                    BkApp.eventBus.post(LoanEvent(optionalValue.get(), 2))
                    finish()
                }
                dismissLoadingDialog()
            }
            ) { throwable: Throwable ->
                showActivityToast("删除失败")
                LogUtils.e("deleteLoan failed->", throwable)
                dismissLoadingDialog()
            }
    }

    companion object {
        private const val PARAM_LOAN_DATA = "PARAM_LOAN_DATA"

        /**
         * Builds the launch Intent with the loan as an extra under PARAM_LOAN_DATA, the key that
         * readIntentData reads back.
         */
        fun createIntent(loanData: LoanData): Intent {
            val intent = Intent(BkApp.appContext, LoanDetailActivity::class.java)
            intent.putExtra(PARAM_LOAN_DATA, loanData)
            return intent
        }
    }
}
