/*
 * Shows one trade awaiting group approval, passed in by intent as a TradeItemData plus a verify
 * state, and lets the group admin approve or reject it, or a member revoke or edit it. onCreate
 * reads the extras before building views, because initViews and every loader read tradeItem and
 * verifyState. initViews fills the fixed fields and starts separate async database loads for the
 * trader name, group members, earnest trade and inventory records. Approve, reject and revoke send
 * the new state to the server, save the returned data locally and post a TradeEvent; edit reloads
 * the trade and opens another page.
 */
package com.belnerel.bk.page.tradeverify

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.event.SyncDataEvent
import app.event.TradeEvent
import app.sync.VipRepository
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.net.TradeVerifyData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.page.TradeSettlementActivity
import com.belnerel.bk.setGone
import com.belnerel.bk.setVisible
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BillTypeUtil
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ImageLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import io.reactivex.Single

class TradeVerifyActivity : BaseActivity(), View.OnClickListener {

    /**
     * Comes from the intent and defaults to 0. Values 1 to 3 pick the state icon; 1 shows admin
     * buttons to the admin, and 1 or 3 shows member buttons to members.
     */
    private var verifyState = 0
    private lateinit var tradeItem: TradeItemData

    /**
     * Set by loadEarnestTrade only when a matching trade exists, then handed to
     * TakeAccountActivity; it stays null if nothing matched or the query has not finished yet.
     */
    private var earnestTrade: Trade? = null

    /**
     * Each pair is shown as first and second joined with no separator, so a commodity name and its
     * formatted amount with unit read as one label.
     */
    private var inventoryRecordAdapter =
        object : BaseQuickAdapter<Pair<String, String>, BaseViewHolder>(R.layout.item_inventory_record) {
            override fun convert(helper: BaseViewHolder, item: Pair<String, String>) {
                helper.setText(R.id.name, item.first + item.second)
            }

        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade_verify)
        // Must run first: initViews dereferences the lateinit tradeItem and would throw if it were
        // not yet assigned.
        readIntentExtras()
        initViews()
        registerEventBus()
    }

    //注册eventBus，订阅同步事件
    private fun registerEventBus() {
        // Either event closes this screen. Because a successful updateVerifyState posts a
        // TradeEvent itself, the screen closes right after its own approval or revoke succeeds.
        BkApp.eventBus.observeEvents()
            .`as`(autoDisposeScope())
            .subscribe {
                if (it is SyncDataEvent) {
                    finish()
                }

                if (it is TradeEvent) {
                    finish()
                }
            }
    }

    //加载最新的账单数据
    private fun loadTrade() {
        // Reloads the trade from the database rather than using the intent copy. The book is
        // fetched with blockingGet inside map so the subscriber receives trade and book together
        // as one pair.
        BkDb.instance.tradeDao().getTradeByTradeId(tradeItem.tradeId)
            .map { trade ->
                val book = BkDb.instance.bookDao()
                    .queryForBookId(trade.bookId)
                    .blockingGet()
                Pair(trade, book)
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                openNextPage(it.first, it.second)
            }, {
                showActivityToast("数据出错")
                LogUtils.e(it)
            })
    }

    //加载定金信息
    private fun loadEarnestTrade() {
        // With an empty or null typeId no query runs and the earnest layout keeps its XML
        // visibility.
        if (!TextUtils.isEmpty(tradeItem.typeId)) {
            BkDb.instance.tradeDao().getTradeEarnestTrade(tradeItem.type, tradeItem.typeId!!, tradeItem.tradeId)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    if (it.isNotEmpty()) {
                        // Only the first matching trade is used when the query returns several.
                        earnestTrade = it[0]
                        findViewById<LinearLayout>(R.id.earnest_trade_layout).setVisible()
                        findViewById<TextView>(R.id.earnest_trade_money).text =
                            BkUtil.formatMoney(earnestTrade!!.money)
                    } else {
                        findViewById<LinearLayout>(R.id.earnest_trade_layout).setGone()
                    }
                }, {
                    // On failure the earnest row is hidden, so no stale amount is shown.
                    findViewById<LinearLayout>(R.id.earnest_trade_layout).setGone()
                    showActivityToast("读取失败")
                    LogUtils.e("checkEarnestTrade--->", it)
                })
        }
    }

    /**
     * Records are filtered by the current group id and this trade id, then turned into display
     * pairs off the subscriber.
     */
    private fun loadInventoryRecords() {
        BkDb.instance.inventoryRecordDao()
            .queryInventoryRecordByTradeId(BkApp.currGroupId(), tradeItem.tradeId)
            .map { list ->
                buildGoodsList(list)
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // An empty result hides the goods section; openNextPage later uses the adapter
                // size to tell TakeAccountActivity whether goods exist.
                if (it.isEmpty()) {
                    findViewById<LinearLayout>(R.id.goods_layout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.goods_layout).visibility = View.VISIBLE
                    inventoryRecordAdapter.setNewData(it)
                }
            }, {
                showActivityToast("读取数据失败")
            })
    }

    /**
     * Builds one pair per record: commodity name, and the formatted amount with the unit name
     * appended directly. Records whose commodity cannot be found are dropped, so the result can be
     * shorter than the input.
     */
    private fun buildGoodsList(it: List<InventoryRecord>): List<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        val commodityDao = BkDb.instance.commodityDao()
        val commodityUnitDao = BkDb.instance.commodityUnitDao()
        it.forEach {
            // return@forEach skips only this record and continues with the next one.
            val commodity = commodityDao.queryForId(it.groupId, it.commodityId) ?: return@forEach
            val unitName = commodityUnitDao.queryUnitNameById(commodity.unitId)
            val stockName = BkUtil.formatAmount(it.amount) + unitName
            list.add(Pair(commodity.name, stockName))
        }
        return list
    }

    //检查当前加载的账本是否是群组账本，如果是群，则需要显示提交人的信息
    private fun checkGroupMembers() {
        // More than one member counts as a shared group; a group with one or zero members hides
        // the submitter row.
        Single.create<Boolean> {
            val memberList = BkDb.instance.groupMemberNewDao().getGroupMemberList(BkApp.currGroupId())
            if (memberList.size > 1) {
                it.onSuccess(true)
            } else {
                it.onSuccess(false)
            }
        }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ needShowMember ->
                val isSelf = BkApp.currUserId() == tradeItem.memberId
                findViewById<TextView>(R.id.member).text =
                    if (isSelf) {
                        "我"
                    } else {
                        tradeItem.memberName
                    }
                findViewById<LinearLayout>(R.id.member_layout).visibility = if (needShowMember) View.VISIBLE else View.GONE
            }, {
            })
    }

    /**
     * Short bill ids take a settlement path: the related trade is looked up by typeId in the
     * trade's group, and the modify intent gets flag 1 when both amounts match at two decimals,
     * else 0. Other bills open TakeAccountActivity with the book, the earnest trade and whether
     * goods rows were loaded.
     */
    private fun openNextPage(trade: Trade, book: Book?) {
        if (isShortBillId()) {
            // A null typeId ends here silently, so no page opens.
            val typeId = tradeItem.typeId ?: return
            BkDb.instance.tradeDao().getTradeByTypeId(tradeItem.groupId, typeId)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    val amountEquals = BkUtil.keepDecimalPlaces(2, it.money) == BkUtil.keepDecimalPlaces(2, trade.money)
                    startActivity(TradeSettlementActivity.getModifyIntent(it, trade, if (amountEquals) 1 else 0))
                }, {
                    showActivityToast("数据异常")
                    LogUtils.e("getTradeByTypeId failed->", it)
                })
        } else {
            startActivity(
                TakeAccountActivity.newIntent(trade, book!!, earnestTrade, inventoryRecordAdapter.data.size > 0)
            )
        }
    }

    private fun readIntentExtras() {
        // A missing extra falls back to an empty TradeItemData so the screen still opens; the
        // verify state falls back to 0.
        tradeItem = intent.getParcelableExtra(PARAM_TRADE_ITEM) ?: TradeItemData()
        verifyState = intent.getIntExtra(PARAM_VERIFY_STATE, 0)
    }

    private fun initViews() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("详情")
        findViewById<RecyclerView>(R.id.goods_list).layoutManager = createLayoutManager()
        findViewById<RecyclerView>(R.id.goods_list).adapter = inventoryRecordAdapter
        // Short bill ids are turned into a type name instead of showing the stored name.
        findViewById<TextView>(R.id.bill_name).text = if (isShortBillId()) {
            BillTypeUtil.getBillTypeName(tradeItem.billId, tradeItem.tradeType)
        } else {
            tradeItem.name
        }
        // tradeType 0 shows the amount as stored; any other type shows it negated, so 50 appears
        // as -50.
        if (tradeItem.tradeType == 0) {
            findViewById<TextView>(R.id.money).text = BkUtil.formatMoney(tradeItem.money)
        } else {
            findViewById<TextView>(R.id.money).text = BkUtil.formatMoney(-tradeItem.money)
        }
        findViewById<TextView>(R.id.time).text = tradeItem.date

        val traderId = tradeItem.traderId
        // The trader lookup runs only for a non-null id, while the row is hidden for both null and
        // empty ids.
        traderId?.apply {
            val target = findViewById<TextView>(R.id.person)
            loadTraderName(target, traderId)
        }
        findViewById<LinearLayout>(R.id.person_layout).visibility =
            if (TextUtils.isEmpty(traderId)) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.pay_type).text = tradeItem.accountName
        findViewById<LinearLayout>(R.id.pay_type_layout).visibility =
            if (TextUtils.isEmpty(tradeItem.accountName)) View.GONE else View.VISIBLE

        val projectId = tradeItem.projectId
        findViewById<TextView>(R.id.project).text = tradeItem.projectName
        // Visibility follows projectId, not projectName, so a set id with an empty name still
        // shows an empty row.
        findViewById<LinearLayout>(R.id.project_layout).visibility =
            if (TextUtils.isEmpty(projectId)) View.GONE else View.VISIBLE

        checkGroupMembers()

        loadEarnestTrade()

        val memo = tradeItem.memo
        findViewById<TextView>(R.id.memo).text = memo
        findViewById<LinearLayout>(R.id.memo_layout).visibility = if (TextUtils.isEmpty(memo)) View.GONE else View.VISIBLE

        val images = tradeItem.imageList
        findViewById<ImageLayout>(R.id.image_layout).setImages(images)
        findViewById<ImageLayout>(R.id.image_layout).visibility =
            if (images.isNullOrEmpty()) View.GONE else View.VISIBLE

        loadInventoryRecords()

        // States outside 1 to 3, including the default 0, leave the icon as the layout defines it.
        when (verifyState) {
            1 -> {
                findViewById<ImageView>(R.id.verify_state).setImageResource(R.drawable.ic_verify_state_1)
            }
            2 -> {
                findViewById<ImageView>(R.id.verify_state).setImageResource(R.drawable.ic_verify_state_2)
            }
            3 -> {
                findViewById<ImageView>(R.id.verify_state).setImageResource(R.drawable.ic_verify_state_3)
            }
        }

        // The admin check compares the current user to the current group's adminId, not the
        // trade's group.
        if (BkApp.currUserId() == BkApp.currGroup.adminId) {
            //当前是管理员
            if (verifyState == 1) {
                findViewById<LinearLayout>(R.id.group_admin_op).setVisible()
            } else {
                findViewById<LinearLayout>(R.id.group_admin_op).setGone()
            }
            findViewById<LinearLayout>(R.id.group_member_op).setGone()
        } else {
            //当前是成员
            findViewById<LinearLayout>(R.id.group_admin_op).setGone()
            // Members get their buttons in state 1 or 3; admins only in state 1.
            if (verifyState == 1 || verifyState == 3) {
                findViewById<LinearLayout>(R.id.group_member_op).setVisible()
            } else {
                findViewById<LinearLayout>(R.id.group_member_op).setGone()
            }
        }


        // All four buttons share onClick, which dispatches on the view id.
        findViewById<TextView>(R.id.verify_pass_not).setOnClickListener(this)
        findViewById<TextView>(R.id.verify_pass_yes).setOnClickListener(this)
        findViewById<TextView>(R.id.cancel_verify).setOnClickListener(this)
        findViewById<TextView>(R.id.update_verify).setOnClickListener(this)
    }

    /**
     * True for bill ids shorter than four characters, e.g. "12"; this picks both the title and the
     * edit path.
     */
    private fun isShortBillId(): Boolean {
        return tradeItem.billId.length < 4
    }

    /**
     * Wraps goods labels left to right onto new rows, left-aligned.
     */
    private fun createLayoutManager(): FlexboxLayoutManager {
        val manager = FlexboxLayoutManager(this)
        manager.flexDirection = FlexDirection.ROW
        manager.flexWrap = FlexWrap.WRAP
        manager.justifyContent = JustifyContent.FLEX_START
        return manager
    }

    /**
     * Uses the query that also returns deleted traders, so names of removed traders still appear.
     */
    private fun loadTraderName(nameView: TextView, traderId: String) {
        BkDb.instance.traderDao().getTraderByTraderIdIgnoreDelete(traderId)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                nameView.text = it.name
            }, {
                showActivityToast("数据异常")
                LogUtils.e("getTraderByTraderIdIgnoreDelete failed->", it)
            })
    }

    //显示撤销审批的二次确认界面
    private fun showRevokeDialog() {
        // Confirming calls updateVerifyState(4), the revoke code; cancel only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage("撤销后，数据将被删除，确定撤销吗?")
            .setPositiveButton("撤销") { dialog, which ->
                dialog.dismiss()
                updateVerifyState(4)
            }
            .setNegativeButton("取消", null)
            .show()
    }


    /**
     * Called with 2 to approve, 3 to reject and 4 to revoke. Reads the latest local trade, sends
     * it through requestVerifyUpdate and reacts to the returned code.
     */
    private fun updateVerifyState(verifyState: Int) {
        val revoke = verifyState == 4

        BkDb.instance.tradeDao().getTradeByTradeId(tradeItem.tradeId)
            .map {
                requestVerifyUpdate(verifyState, it)
            }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                val trade = it.first
                val result = it.second
                // 1 means the server accepted and local data is saved, 0 means the trade was
                // already handled, and any other value is a failure.
                when (result) {
                    1 -> {
                        //服务器处理成功，并且本地数据已经保存
                        val hint = if (revoke) "撤销成功" else "审批成功"
                        // The TradeEvent posted next also reaches registerEventBus, which finishes
                        // this activity.
                        showActivityToast(hint)
                        //发布账单事件
                        BkApp.eventBus.post(
                            TradeEvent(
                                trade,
                                2
                            )
                        )
                    }
                    0 -> {
                        val hint = if (revoke) "该审批已经被处理，不能撤销" else "该审批已经被撤销，无需审批"
                        showActivityToast(hint)
                        // Besides the toast, refreshVip is called with the current user and the
                        // trade's group.
                        VipRepository.refreshVip(BkApp.currUserId(), tradeItem.groupId)
                    }
                    else -> {
                        val hint = if (revoke) "撤销失败" else "审批失败"
                        showActivityToast(hint)
                    }
                }
            },
                {
                    // Also covers exceptions from the blocking network call and the local write
                    // inside map.
                    val hint = if (revoke) "撤销失败" else "审批失败"
                    showActivityToast(hint)
                    LogUtils.e("updateTradeVerify failed->", it)
                })
    }

    /**
     * Makes the server call blocking inside the caller's map. Returns 0 when the server reports
     * the trade already closed or verified, and 1 after the trade, earnest trade and inventory
     * records from the response are written locally. An error result or null data gives 2.
     */
    private fun requestVerifyUpdate(verifyState: Int, it: Trade): Pair<Trade?, Int> {
        val result =
            BkApp.apiService.updateTradeVerifyState(TradeVerifyData(it, verifyState))
                .blockingGet()
        if (result.isResultOk && result.data != null) {
            if (result.data.hasClosedOrVerified) {
                //该审批单已经被处理，不能撤销
                return Pair(null, 0)
            } else {
                //服务器处理成功后，更新本地数据
                BkDb.instance.tradeDao()
                    .verifyTrade(
                        result.data.trade,
                        result.data.earnestTrade,
                        result.data.inventoryRecordList
                    )
                return Pair(result.data.trade, 1)
            }
        }
        return Pair(null, 2)
    }

    /**
     * Edit reloads the trade and opens an editor; approve and reject send states 2 and 3; revoke
     * first asks for confirmation.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.update_verify -> {
                loadTrade()
            }
            R.id.verify_pass_yes -> {
                updateVerifyState(2)
            }
            R.id.verify_pass_not -> {
                updateVerifyState(3)
            }
            R.id.cancel_verify -> {
                showRevokeDialog()
            }
        }
    }

    companion object {
        private const val PARAM_TRADE_ITEM = "PARAM_TRADE_ITEM"
        private const val PARAM_VERIFY_STATE = "PARAM_VERIFY_STATE"

        /**
         * Builds the intent with the application context and puts the trade item and verify state
         * under the keys readIntentExtras reads.
         */
        fun createIntent(tradeItemData: TradeItemData, verifyState: Int): Intent {
            val intent = Intent(BkApp.appContext, TradeVerifyActivity::class.java)
            intent.putExtra(PARAM_TRADE_ITEM, tradeItemData)
            intent.putExtra(PARAM_VERIFY_STATE, verifyState)
            return intent
        }
    }
}
