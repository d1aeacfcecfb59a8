/*
 * Shows the trades passed in the launching intent, lets the user set a settlement date and account
 * for each row or for all rows at once, and settles them all in one request. Data enters through
 * the "PARAM_RP_TRADE_LIST" extra, goes into the adapter, and is edited by the shared date and
 * account dialogs. Each dialog is created once and gets a new listener every time it opens. On
 * confirm, settleAll builds one new trade per row, sends it to the API with the originals, saves
 * the returned data locally, posts a TradeEvent and closes the screen.
 */
package com.belnerel.bk.page

import android.content.Intent
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import android.os.Bundle
import android.view.View
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.RpTradeSettleListAdapter
import com.belnerel.bk.bean.db.RpTradeSettlementListData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.net.MultiRpTradeSettleData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import decoration.SpacingItemDecoration
import app.dialog.AccountSelectDialog
import app.dialog.DatePickerDialogFragment
import app.dialog.VerifyCodeDialog
import app.event.TradeEvent
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_multi_rp_trade_settlement.*
import java.util.Calendar

class MultiRPTradeSettlementActivity : BaseActivity() {

    private var adapter: RpTradeSettleListAdapter? = null
    /**
     * Created lazily on first use and then reused, so the listener has to be replaced on every
     * show to route the result to the current caller.
     */
    private var accountDialog: AccountSelectDialog? = null
    private var datePickerDialog: DatePickerDialogFragment? = null
    /**
     * The batch date shown in trade_time; changing it also overwrites every row's date through
     * adapter.updateDate.
     */
    private var tradeDate: String = DateUtils.formatToday()
    /**
     * Null until the batch account picker returns; it is then passed back to the picker as the
     * preselection.
     */
    private var accountId: String? = null

    private fun initView() {
        setupToolbar(findViewById(R.id.toolbar))
        ToolbarHelper.setTitleText("一键结清")
        ToolbarHelper.showRightText("确定")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                // settleAll only runs after the user confirms in the verify-code dialog.
                VerifyCodeDialog(this@MultiRPTradeSettlementActivity)
                    .setTitleText("温馨提示")
                    .setMessage("你正在进行批量结清操作，容易出错，请仔细核对信息正确性，如确认无误，请输入以下验证码")
                    .setDeleteAction("确认") {
                        settleAll()
                    }
                    .show()
            }
        })
        adapter = RpTradeSettleListAdapter(R.layout.item_rp_trade_settle_list)
        rp_trade_list.adapter = adapter
        val decoration = SpacingItemDecoration(color = resources.getColor(R.color.divider))
        decoration.setMargin(SizeUtils.dp2px(9f), 0, SizeUtils.dp2px(9f), 0)
        rp_trade_list.addItemDecoration(decoration)
        // Row-level edits pass the row position, so the date check uses that row's own original
        // trade date as the lower limit.
        adapter?.setOnItemChildClickListener { _, view, position ->
            val trade: RpTradeSettlementListData<TradeItemData> = adapter?.getItem(position) ?: return@setOnItemChildClickListener
            when (view.id) {
                R.id.tvSelDate -> {
                    showDatePicker(position, trade.date) { date ->
                        adapter?.updateDateAt(position, date)
                    }
                }
                R.id.tvSelAccount -> {
                    showAccountPicker(trade.accountId) { accountId, accountName ->
                        adapter?.updateAccountAt(position, accountId, accountName)
                    }
                }
            }
        }
        trade_time_layout.setOnClickListener {
            // Position -1 tells DateCallback that the date is for all rows, so the limit is the
            // latest original date in the list.
            showDatePicker(-1, tradeDate) { date ->
                tradeDate = date
                trade_time.setText(tradeDate)
                adapter?.updateDate(date)
            }
        }
        pay_type_layout.setOnClickListener {
            showAccountPicker(accountId) { accountId, accountName ->
                pay_type.setText(accountName)
                this@MultiRPTradeSettlementActivity.accountId = accountId
                adapter?.updateAccount(accountId, accountName)
            }
        }
    }

    private fun showDatePicker(position: Int, date: String, callback: (String) -> Unit) {
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialogFragment().apply {
                setShowAnimation(true)
                setOnDateSetListener(DateCallback(position, callback))
            }
        } else {
            datePickerDialog?.setOnDateSetListener(DateCallback(position, callback))
        }
        // Calendar months are 0-based, and that value is passed unchanged to setDate and comes
        // back unchanged in onDateSet.
        val calendar = DateUtils.zeroTimeCalendar
        calendar.time = DateUtils.parseDate(date)
        datePickerDialog?.setDate(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE])
        datePickerDialog?.show(supportFragmentManager, "DatePickerDialog")
    }

    /**
     * On the first call the preselected id goes in through the arguments bundle; later calls on
     * the reused dialog use setSelectedAccountId.
     */
    private fun showAccountPicker(accountId: String?, callback: (String, String) -> Unit) {
        if (accountDialog == null) {
            accountDialog = AccountSelectDialog()
            val accountBundle = Bundle()
            accountBundle.putString("SEL_ACCOUNT_ID", accountId)
            accountDialog?.arguments = accountBundle
            accountDialog?.setOnAccountSelectListener(AccountCallback(callback))
        } else {
            accountDialog?.setSelectedAccountId(accountId)
            accountDialog?.setOnAccountSelectListener(AccountCallback(callback))
        }
        accountDialog?.show(supportFragmentManager, "AccountSelDialog")
    }

    private inner class DateCallback(private val position: Int, private val callback: (String) -> Unit) :
        DatePickerDialogFragment.OnDateSetListener {

        /**
         * Rebuilds the picked day on a zero-time calendar and rejects it with a toast if it is
         * before the limit date or after today; otherwise it passes the formatted date to the
         * callback.
         */
        override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
            val calendar = DateUtils.zeroTimeCalendar
            calendar[Calendar.YEAR] = year
            calendar[Calendar.MONTH] = month
            calendar[Calendar.DATE] = dayOfMonth
            // Position -1 means the date applies to all items: the limit comes from the last item after sorting
            val min: String?
            min = if (position == -1) {
                // A sorted copy of the rows' original trade dates is used, so the rows keep their
                // order. The limit is the latest original trade date.
                val list = adapter?.data
                list?.mapNotNull { it.data?.date }?.sortedBy { DateUtils.parseDate(it) }?.lastOrNull()
            } else {
                adapter?.getItem(position)?.data?.date
            }
            // Example: if the limiting original date is the 10th and the user picks the 9th, the
            // toast shows and the callback is not called.
            if (calendar.time.before(DateUtils.parseDate(min))) {
                showActivityToast("不能小于开始时间")
                return
            }
            val currDate = DateUtils.zeroTimeCalendar
            // Only dates strictly after currDate are rejected.
            if (calendar.after(currDate)) {
                showActivityToast("不能选择未来时间")
                return
            }
            callback(DateUtils.formatDate(calendar.time))
        }
    }

    private inner class AccountCallback(private val callback: (String, String) -> Unit) :
        AccountSelectDialog.AccountSelectListener {
        override fun onAccountSelected(account: Account) {
            callback(account.accountId, account.name)
        }
    }

    private fun loadTradeList() {
        // A missing extra becomes an empty list, and an empty list returns early, so the adapter
        // stays empty.
        var tradeList: ArrayList<TradeItemData>? = intent?.getParcelableArrayListExtra("PARAM_RP_TRADE_LIST")
        if (null == tradeList)
            tradeList = ArrayList()
        if (tradeList.isEmpty())
            return
        var isNoAccount = false
        // The first item's type decides for the whole list. Types 1 and 4 set isNoAccount, which
        // shows pay_type_layout; any other type hides it.
        val type = tradeList[0].type
        if (type == 4 || type == 1) {
            isNoAccount = true
        }
        // Every row starts with today's date, which matches the initial tradeDate.
        adapter?.loadTrades(tradeList, DateUtils.formatToday(), isNoAccount)
        trade_time.text = tradeDate
        pay_type_layout.visibility = if (!isNoAccount) View.GONE else View.VISIBLE
    }

    private fun settleAll() {
        // The database read, the blocking network call and the database write all run inside the
        // Single, so the threads are those chosen by applySingleSchedulers.
        val observable = Single.create<Boolean> { source ->
            val dataArray = adapter?.data ?: return@create
            val tradeArray = ArrayList<Trade>(dataArray.size)
            val settleIds = ArrayList<String>()
            val settleMoneys = ArrayList<Double>()
            val settleDates = ArrayList<String>(dataArray.size)
            val accountIds = ArrayList<String>(dataArray.size)
            // Builds four parallel lists in which index i holds row i's values. A missing trade id
            // becomes "", a missing backMoney 0.0 and a missing account "".
            for (trade in dataArray) {
                settleIds.add(trade.data?.tradeId ?: "")
                settleMoneys.add(trade.data?.backMoney ?: 0.0)
                settleDates.add(trade.date)
                accountIds.add(trade.accountId ?: "")
            }
            // The returned trades may come back in a different order, so each one is matched to
            // its row by tradeId below.
            val settleTradeList = BkDb.getInstance().tradeDao().getTradesByTradeIds(settleIds)
            for (settleTrade in settleTradeList) {
                // indexOf returns the first match, so if two rows share a tradeId, both
                // settlements use the first row's money, date and account.
                val index = settleIds.indexOf(settleTrade.tradeId)
                if (index < 0 || index > settleIds.size - 1) {
                    continue
                }
                // The original trade is marked with state 1 and sent in settleTradeList next to
                // its new settlement trade.
                settleTrade.state = 1
                tradeArray.add(createSettleTrade(settleTrade, settleMoneys[index], settleDates[index], accountIds[index]))
            }
            val netResult = BkApp.apiService.multiRpTradeSettle(MultiRpTradeSettleData(settleTradeList, tradeArray))
                .blockingGet()
            // The local database is updated only with the server's returned data. A non-OK result
            // or null data emits false, and an exception thrown here reaches the error handler
            // below.
            if (netResult.isResultOk && netResult.data != null) {
                BkDb.getInstance().tradeDao().multiRpTradeSettle(netResult.data)
                source.onSuccess(true)
            } else {
                source.onSuccess(false)
            }
        }

        // autoDisposeScope ties the subscription to this screen's lifecycle.
        observable.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // A false result shows the failure toast and keeps the screen open.
                if (it) {
                    showActivityToast("一键结清成功")
                    // Notifies subscribers with position 2, then closes the screen, but only on
                    // success.
                    BkApp.eventBus.post(TradeEvent(position = 2))
                    finish()
                } else {
                    showActivityToast("一键结清失败")
                }
            }, { e ->
                showActivityToast("一键结清失败")
                LogUtils.e("multiRpTradeSettle failed->", e)
            })
    }

    /**
     * Builds the settlement trade for one row with a new UUID. Its money is the settled trade's
     * money minus billMoney, rounded to 2 places (100.0 - 30.5 gives 69.5). It also copies the
     * book, type, category and project from the settled trade and uses the current group and user.
     */
    private fun createSettleTrade(
        settle: Trade,
        billMoney: Double,
        date: String,
        accountId: String
    ): Trade {
        val newTrade = Trade(
            UuidUtil.generateUuid(),
            BkUtil.keepDecimalPlaces(2, settle.money - billMoney),
            payTypeId = accountId,
            date = date,
            bookId = settle.bookId,
            groupId = BkApp.currGroupId(),
            userId = BkApp.currUserId(),
            type = settle.type,
            typeId = settle.typeId,
            state = 1,
            projectId = settle.projectId
        )
        // Trade direction and bill type of the settlement depend on the settled trade's type
        when (settle.type) {
            // Type 1 gives tradeType 0 and bill type "1", 2 gives 1 and "2", 4 gives 1 and "3", 5
            // gives 0 and "4". Any other type keeps the values the Trade constructor set.
            1 -> {
                newTrade.tradeType = 0
                newTrade.billTypeId = "1"
            }
            2 -> {
                newTrade.tradeType = 1
                newTrade.billTypeId = "2"
            }
            4 -> {
                newTrade.tradeType = 1
                newTrade.billTypeId = "3"
            }
            5 -> {
                newTrade.tradeType = 0
                newTrade.billTypeId = "4"
            }
        }
        return newTrade
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_rp_trade_settlement)
        // initView must run before loadTradeList because it creates the adapter. Otherwise the
        // adapter?. calls in loadTradeList would do nothing.
        initView()
        loadTradeList()
    }

    companion object {
        /**
         * The extra key must match the one read in loadTradeList. The intent is built from the
         * application context.
         */
        fun createIntent(rpTradeList: ArrayList<TradeItemData>): Intent {
            val intent = Intent(BkApp.appContext, MultiRPTradeSettlementActivity::class.java)
            intent.putParcelableArrayListExtra("PARAM_RP_TRADE_LIST", rpTradeList)
            return intent
        }
    }
}
