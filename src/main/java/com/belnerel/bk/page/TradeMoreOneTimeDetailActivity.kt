/*
 * Shows one multi-settlement trade record (types 1, 2, 4 and 5) and lets the user change its
 * amount, open the full edit screen, delete it, or start a partial or final settlement. onCreate
 * reads the intent, sets up the toolbar and lists, binds the views from the passed TradeItemData
 * and then loads the related settlement trades. Database reads and network calls run as Rx streams
 * through applySingleSchedulers, and most are tied to the screen with autoDisposeScope. mTradeData
 * is the shared state: each TradeEvent from the event bus leads to loadTradeById, which replaces
 * it, reloads images, rebinds every view and refills the related list. Edits and deletions go to
 * the server first and write the local database only from the server's reply.
 */
package com.belnerel.bk.page

import io.reactivex.Flowable
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TradeDetailListAdapter
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.net.TradeAddModifyResult
import com.belnerel.bk.bean.net.TradeData
import com.belnerel.bk.bean.net.TradeDeleteResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayoutManager
import app.event.TradeEvent
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_more_one_time_detail_layout.*
import com.blankj.utilcode.util.ToastUtils

// 收款、发货、付款、收货 详情/编辑
class TradeMoreOneTimeDetailActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Builds the intent for book mode, from type 0, which isDetailMode treats as true.
         */
        fun newDetailIntent(tradeItemData: TradeItemData) =
            Intent(BkApp.appContext, TradeMoreOneTimeDetailActivity::class.java).apply {
                putExtra("PARAM_TRADE_ITEM", tradeItemData)
                putExtra("PARAM_BK_FROM_TYPE", 0)
            }

        /**
         * Builds the intent for project mode, from type 1. In this mode related trades open with
         * createProjectIntent, and editing needs the trade's projectId to load its project.
         */
        fun newEditIntent(tradeItemData: TradeItemData) =
            Intent(BkApp.appContext, TradeMoreOneTimeDetailActivity::class.java).apply {
                putExtra("PARAM_TRADE_ITEM", tradeItemData)
                putExtra("PARAM_BK_FROM_TYPE", 1)
            }
    }

    /**
     * Holds the rows that checkAndModifyTrade loads off the main thread and passes to
     * startTakeAccount. earnestTrade is set only when the single related trade has billId "11" or
     * "12". project is set only in project mode.
     */
    data class Data(
        val trade: Trade,
        val earnestTrade: Trade?,
        val book: Book,
        val project: Project?
    )

    /**
     * Starts as the passed TradeItemData and is replaced by loadTradeById. Every view and query on
     * this screen reads it.
     */
    private lateinit var mTradeData: TradeItemData
    /**
     * 0 means book mode and 1 means project mode. -1 marks an intent that lacks the extra.
     */
    private var mFromType = 0

    /**
     * Set by loadRelatedTrades. checkAndModifyTrade reads it to decide whether the related list
     * must be checked before a full edit is allowed.
     */
    private var mHasRelatedTrades = false
    private lateinit var mAdapter: TradeDetailListAdapter
    /**
     * Created on the first tap of the edit action and reused on later taps.
     */
    private var mOptionDialog: Dialog? = null

    private fun readIntentParams(intent: Intent) {
        // A missing extra falls back to an empty TradeItemData, so the lateinit field is set
        // before any other method reads it.
        mTradeData = intent.getParcelableExtra("PARAM_TRADE_ITEM") ?: TradeItemData()
        mFromType = intent.getIntExtra("PARAM_BK_FROM_TYPE", -1)
        if (mFromType == -1) {
            showActivityToast("数据异常")
            finish()
        }
    }

    /**
     * Each item is a commodity name joined directly to its formatted amount and unit. Its size
     * also tells TakeAccountActivity whether the trade has inventory records.
     */
    private var mInventoryRecordListAdapter = object :
        BaseQuickAdapter<Pair<String, String>, BaseViewHolder>(R.layout.item_show_goods_layout) {
        override fun convert(holder: BaseViewHolder, item: Pair<String, String>) {
            holder.setText(R.id.goods_text, item.first + item.second)
        }
    }

    /**
     * Rebinds every field view from mTradeData. It is called from onCreate and again from
     * loadImages after a reload, and it also starts the trader, member and inventory queries each
     * time.
     */
    private fun bindTradeInfo() {
        bill_name.text = mTradeData.name
        updateTradeLabel(mTradeData)
        // tradeType 0 shows the amount as stored, and any other tradeType shows it negated. For
        // example, money 100 with tradeType 1 is formatted from -100.
        if (mTradeData.tradeType == 0) {
            money.text = BkUtil.formatMoney(
                mTradeData.money
            )
        } else {
            money.text = BkUtil.formatMoney(
                -mTradeData.money
            )
        }
        updateBackMoneyView(mTradeData)

        time.text = mTradeData.date
        val traderId = mTradeData.traderId
        // The trader name is looked up asynchronously. The row is hidden when the id is null or
        // empty, so no lookup result is shown there.
        traderId?.apply {
            showTraderName(person, traderId)
        }
        person_layout.visibility = if (TextUtils.isEmpty(traderId)) View.GONE else View.VISIBLE

        pay_type.text = mTradeData.accountName
        pay_type_layout.visibility =
            if (TextUtils.isEmpty(mTradeData.accountName)) View.GONE else View.VISIBLE

        val projectId = mTradeData.projectId
        project.text = mTradeData.projectName
        project_layout.visibility = if (TextUtils.isEmpty(projectId)) View.GONE else View.VISIBLE

        loadMemberCount()

        val memo = mTradeData.memo
        findViewById<TextView>(R.id.memo).text = memo
        memo_layout.visibility = if (TextUtils.isEmpty(memo)) View.GONE else View.VISIBLE

        //"单据图片"
        val imageList = mTradeData.imageList
        // Width of one image cell: screen width minus 64dp and 27dp, split four ways. On a 1080px
        // screen at density 3 this is (1080 - 192 - 81) / 4 = 201.75px, about 67dp after px2dp.
        val maxWidth =
            (ScreenUtils.getScreenWidth().toFloat() - SizeUtils.dp2px(64f) - SizeUtils.dp2px(27f)) / 4
        val size = SizeUtils.px2dp(maxWidth)
        image_layout.setImages(
            imageList, size.toFloat()
        )
        image_layout.visibility =
            if (imageList != null && !imageList.isEmpty()) View.VISIBLE else View.GONE

        // Runs on every bind, so the goods section follows the current mTradeData.
        loadInventoryRecords()
    }

    private fun initToolbarAndList() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.apply {
            setTitleText("详情")
            showRightText("编辑")
            setRightActionListener(object : ToolbarHelper.ClickListener {
                // The checks run in order: visitor, member not allowed to keep books, another
                // member's trade without admin or edit-others rights, then books needing
                // verification. The option dialog opens only when none of them matches.
                override fun onClick() {
                    val currUser = BkApp.currUser
                    if (currUser.userIsVisitor()) {
                        BkUtil.showVisitorLoginDialog(this@TradeMoreOneTimeDetailActivity)
                    } else if (BkApp.currGroupMemberCantBk()) {
                        BkUtil.showMemberCantBkTip(this@TradeMoreOneTimeDetailActivity)
                    } else if (!BkApp.isAdmin() && !BkUtil.isCurrUser(mTradeData.userId) && !BkApp.canUpdateOtherMemberTrade()) {
                        BkUtil.showNoEditPermissionTip(this@TradeMoreOneTimeDetailActivity)
                    } else if (BkApp.currGroupMemberBkNeedVerify()) {
                        BkUtil.showBkNeedVerifyTip(this@TradeMoreOneTimeDetailActivity)
                    } else {
                        showOptionDialog()
                    }
                }
            })
        }

        // The related settlement trades are shown in this list. loadRelatedTrades appends to it,
        // so any reload must clear it first.
        mAdapter = TradeDetailListAdapter(R.layout.item_trade_home_list_layout)
        val list = findViewById<RecyclerView>(R.id.trade_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = mAdapter
        list.isNestedScrollingEnabled = false
        mAdapter.setEmptyView(R.layout.view_empty_layout, list)
        // The inner empty_view is hidden, so no placeholder appears when there are no related
        // trades.
        mAdapter.emptyView.findViewById<View>(R.id.empty_view).visibility = View.GONE
        mAdapter.setOnItemClickListener { adapter, view, position ->

            val tradeItemData = mAdapter.getItem(position) as TradeItemData? ?: return@setOnItemClickListener
            if (isDetailMode()) {
                startActivity(TradeOneTimeDetailActivity.createTradeIntent(tradeItemData))
            } else {
                startActivity(TradeOneTimeDetailActivity.createProjectIntent(tradeItemData))
            }
        }

        setTitleByType()
        // The settled state comes from the database row rather than the TradeItemData, and it
        // decides which bottom controls are visible.
        loadTradeState(mTradeData.tradeId)

        part_settlement.setOnClickListener(this)
        final_settlement.setOnClickListener(this)

        goods_list.layoutManager = createGoodsLayoutManager()
        goods_list.adapter = mInventoryRecordListAdapter
    }

    private fun isDetailMode(): Boolean {
        return mFromType == 0
    }

    /**
     * Rereads the trade and fills backMoney with the settled total for its type and typeId. A null
     * typeId is passed as an empty string, and the group id comes from the current mTradeData.
     */
    private fun loadTradeById(tradeId: String) {
        val tradeDao = BkDb.instance.tradeDao()
        val tradeObservable =
            tradeDao
                .getTradeDataByTradeId(tradeId)
                .map { tradeItemData ->
                    tradeItemData.backMoney = tradeDao.getTradeTotalBackMoney(
                        mTradeData.groupId,
                        tradeItemData.tradeId,
                        tradeItemData.type,
                        tradeItemData.typeId ?: ""
                    )
                    tradeItemData
                }

        tradeObservable.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ t ->
                when (t.type) {
                    // Types 0, 3 and 6 belong to the single-trade screen, so the trade is
                    // forwarded there and this screen closes.
                    0, 3, 6 -> {
                        startActivity(TradeOneTimeDetailActivity.createTradeIntent(t))
                        finish()
                    }

                    // Multi-settlement types replace mTradeData. loadImages then rebinds every
                    // view and refills the related list. Any other type is ignored.
                    1, 2, 4, 5 -> {
                        mTradeData = t
                        loadImages()
                        loadTradeState(mTradeData.tradeId)
                    }
                    else -> {
                    }
                }

            }, { t ->
                showActivityToast("读取数据失败")
                LogUtils.e("loadTradeDataByTradeId failed->", t)
            })
    }

    /**
     * Loads the related trades by this record's type, typeId and tradeId, then attaches each one's
     * images. The flatMap and toList split the list and collect it again, so the images are read
     * one trade at a time with blocking calls on the stream's scheduler.
     */
    private fun loadRelatedTrades() {
        val tradeType = mTradeData.type
        val tradeDao = BkDb.instance.tradeDao()
        val tradeObservable =
            tradeDao.getTradeRelatedList(tradeType, mTradeData.typeId!!, mTradeData.tradeId)
                .toFlowable()
                .flatMap { tradeItemDataList ->
                    Flowable.fromIterable(
                        tradeItemDataList
                    )
                }
                .map { tradeItemData ->
                    tradeItemData.imageList =
                        BkDb.instance.imageDao().getImageByForeignId(tradeItemData.tradeId).blockingGet()
                    tradeItemData
                }
                .toList()

        tradeObservable.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ tradeItemDataList ->
                mHasRelatedTrades = tradeItemDataList.size > 0
                mAdapter.appendItems(tradeItemDataList)
            }, { t ->
                showActivityToast("读取失败")
                LogUtils.e("loadTradeList failed->", t)
            })
    }

    private fun createGoodsLayoutManager(): FlexboxLayoutManager {
        val flexboxLayoutManager = FlexboxLayoutManager(this)
        // Using FlexboxLayoutManager constants, 0 is a row direction, 1 turns wrapping on and
        // justifyContent 0 packs items at the start. Goods tags therefore flow left to right and
        // wrap onto new lines.
        flexboxLayoutManager.flexDirection = 0
        flexboxLayoutManager.flexWrap = 1
        flexboxLayoutManager.justifyContent = 0
        return flexboxLayoutManager
    }

    /**
     * Fills the given TextView with the trader's name. A failed lookup shows a toast and leaves
     * the text unchanged.
     */
    private fun showTraderName(
        person: TextView,
        traderId: String
    ) {
        BkDb.instance.traderDao()
            .getTraderByTraderIdIgnoreDelete(traderId)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ trader ->
                person.text = trader.name
            }, { t ->
                showActivityToast("数据异常")
                LogUtils.e("getTraderByTraderIdIgnoreDelete failed->", t)
            })
    }

    private fun setTitleByType() {
        // The summary title follows the trade type. Any type other than 1, 2, 4 or 5 gives an
        // empty title.
        val typeString = when (mTradeData.type) {
            1 -> "收款记录"
            2 -> "发货记录"
            4 -> "付款记录"
            5 -> "收货记录"

            else -> ""
        }
        findViewById<TextView>(R.id.total_money_title).text = typeString
    }

    private fun updateBackMoneyView(tradeItemData: TradeItemData) {
        // The settled amount is hidden for type 0 or when backMoney is exactly 0.0.
        if (tradeItemData.type == 0 || tradeItemData.backMoney == 0.0) {
            back_money.visibility = View.GONE
            divider_line.visibility = View.GONE
            return
        }

        back_money.visibility = View.VISIBLE
        divider_line.visibility = View.VISIBLE
        // Only tradeType 1 moves the divider 4dp from the left. Types 1 and 2 show the settled
        // amount as formatted, and types 4 and 5 put a "-" in front. For example, backMoney 30 on
        // type 4 shows "-" followed by the formatted 30.
        if (tradeItemData.tradeType == 1) {
            val layoutParams = divider_line.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.leftMargin = SizeUtils.dp2px(4f)
            divider_line.layoutParams = layoutParams
        }
        when (tradeItemData.type) {
            1, 2
            -> back_money.text = BkUtil.formatMoney(
                tradeItemData.backMoney
            )

            4, 5
            -> back_money.text = "-" + BkUtil.formatMoney(
                tradeItemData.backMoney
            )

            else -> {

            }
        }
    }

    private fun updateTradeLabel(tradeItemData: TradeItemData) {
        when (tradeItemData.type) {
            // Type 1 sets the text without touching visibility, so the label layout keeps whatever
            // visibility it already had. Types outside 1, 2, 4 and 5 hide the layout.
            1 -> trade_label.text = "应收款"

            2 -> {
                trade_label_layout.visibility = View.VISIBLE
                trade_label.text = "预收款"
            }
            4 -> {
                trade_label_layout.visibility = View.VISIBLE
                trade_label.text = "应付款"
            }
            5 -> {
                trade_label_layout.visibility = View.VISIBLE
                trade_label.text = "预付款"
            }

            else -> {
                trade_label_layout.visibility = View.GONE
            }
        }
    }

    /**
     * Order matters here. readIntentParams must run before anything reads the lateinit mTradeData,
     * and initToolbarAndList creates mAdapter before loadRelatedTrades appends to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_more_one_time_detail_layout)
        readIntentParams(intent)
        initToolbarAndList()

        bindTradeInfo()

        loadRelatedTrades()

        registerEventBus()
    }

    /**
     * Deletion starts only from the positive button, and the dialog is dismissed before
     * deleteTrade runs.
     */
    private fun showDeleteConfirm() {
        val b = AlertDialog.Builder(this)
        b.setTitle("温馨提示").setMessage(
            "确定删除该条记录吗?"
        )
        b.setPositiveButton("删除") { dialog, _ ->
            dialog.dismiss()
            //删除交易
            deleteTrade()
        }.setNegativeButton("取消", null)
        b.show()
    }

    /**
     * The amount field is prefilled with the current money and the cursor is placed at the end.
     * The soft keyboard is requested 200ms after the dialog is shown.
     */
    private fun showModifyMoneyDialog() {
        val dialog = BkUtil.createDialog(
            this,
            layoutId = R.layout.dialog_modify_trade_best_asset_layout
        )
        //订单金额
        val moneyEdit = dialog.findViewById<EditText>(R.id.item_input)
        moneyEdit.requestFocus()
        BkUtil.setMoneyInputFilter(moneyEdit)
        moneyEdit.setText(mTradeData.money.toString())
        moneyEdit.setSelection(moneyEdit.length())
        dialog.findViewById<TextView>(R.id.item_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.item_confirm)
            .setOnClickListener {
                val amount = moneyEdit.text.toString()
                onModifyMoneyConfirm(amount, dialog)
            }
        dialog.show()

        BkApp.mainHandler.postDelayed({
            KeyboardUtils.showSoftInput(
                moneyEdit
            )
        }, 200)
    }

    /**
     * Checks run in order: blank input, money format, then the settled-total rule. The dialog
     * closes only after every check passes, and the update itself runs asynchronously.
     */
    private fun onModifyMoneyConfirm(moneyString: String, dialog: Dialog) {
        val trimMoneyString = moneyString.trim()
        if (trimMoneyString.isEmpty()) {
            showActivityToast("金额不能为空哦")
            return
        }
        if (!BkUtil.isMoneyValid(trimMoneyString)) {
            showActivityToast("请输入正确的金额")
            return
        }

        val money = trimMoneyString.toDouble()
        // Absolute values are compared and the new amount must be strictly larger. With backMoney
        // 50, an input of 50 is rejected, while 50.01 or -80 passes.
        if (Math.abs(money) <= Math.abs(mTradeData.backMoney)) {
            showActivityToast("修改后金额不能小于已结款总额")
            return
        }
        //修改单据
        updateTradeMoney(money, mTradeData.backMoney)

        dialog.dismiss()
    }

    /**
     * Sends the changed trade to the server and, on success, stores the returned trade locally and
     * announces it.
     */
    private fun updateTradeMoney(
        newMoney: Double,
        backMoney: Double
    ) {
        val tradeDao = BkDb.instance.tradeDao()
        tradeDao
            .getTradeByTradeId(mTradeData.tradeId)
            .map { tradeData ->
                // 状态为1且修改后金额绝对值大于已结款总额时，状态重置为0
                if (tradeData.state == 1 && Math.abs(newMoney) > Math.abs(
                        backMoney
                    )
                ) {
                    tradeData.state = 0
                }
                tradeData.money = newMoney
                // The server is updated first. The local row is written only from the trade the
                // server returns, with isModify = true, so a failed request leaves local data
                // unchanged.
                BkApp.apiService.updateTrade(TradeData(tradeData)).blockingGet()
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ apiResult ->
                if (apiResult.isResultOk) {
                    // A null result data does nothing, so there is no toast and no event. The
                    // posted TradeEvent with position 1 reaches registerEventBus, which reloads
                    // this trade.
                    val tradeData = apiResult.data as TradeAddModifyResult?
                    tradeData?.apply {
                        BkDb.instance.tradeDao()
                            .addModifyTrade(
                                tradeData.trade,
                                isModify = true
                            )
                        showActivityToast("修改成功")
                        BkApp.eventBus.post(
                            TradeEvent(
                                tradeData.trade,
                                1
                            )
                        )
                    }
                } else {
                    showActivityToast(apiResult.desc)
                }
            }, { t ->
                showActivityToast("修改失败")
                LogUtils.e("updateTradeMoney failed->", t)
            })
    }

    /**
     * Full editing is allowed when there are no related trades, or when there is exactly one
     * related trade and it has billId "11" or "12". Any other count or bill sends the user to the
     * amount-only dialog through showModifyHint.
     */
    private fun checkAndModifyTrade() {
        var onlyOneEarnestTrade = false
        if (mHasRelatedTrades) {
            if (mAdapter.data.size != 1) {
                // 不是0也不是1,提示
                showModifyHint()
                return
            } else {
                val earnestTrade = mAdapter.getItem(0)
                if (earnestTrade == null) {
                    return
                }
                if (earnestTrade.billId == "11" ||
                    earnestTrade.billId == "12"
                ) {
                    onlyOneEarnestTrade = true
                } else {
                    showModifyHint()
                    return
                }
            }
        }

        if (mTradeData.type == 5 ||/*预付款*/
            mTradeData.type == 2/*预收款*/
        ) {
            // A key that was never written reads as false, so prepayment trades stay blocked until
            // the setting is saved as true.
            if (!SPStaticUtils.getBoolean("SP_KEY_USE_PREPAYMENT")) {
                showActivityToast("预收预付账款功能已停用，不支持修改哦")
                return
            }
        }
        val tradeDao = BkDb.instance.tradeDao()
        tradeDao.getTradeByTradeId(mTradeData.tradeId)
            .map { trade ->
                val result: Data
                // Both modes load the book. Project mode also loads the project by the trade's
                // projectId, and both attach the single earnest trade when one was found.
                if (isDetailMode()) {
                    val bookData = BkDb.instance.bookDao().queryForBookId(trade.bookId).blockingGet()
                    //关联的预收款
                    var earnestTrade: Trade? = null
                    if (onlyOneEarnestTrade) {
                        earnestTrade = tradeDao.getTradeByTradeId(mAdapter.data[0].tradeId).blockingGet()
                    }

                    result = Data(trade, earnestTrade, bookData, null)
                } else {
                    val bookData = BkDb.instance.bookDao().queryForBookId(trade.bookId).blockingGet()
                    val projectData = BkDb.instance.projectDao()
                        .queryForProjectId(trade.projectId!!).blockingGet()
                    //关联的预收款
                    var earnestTrade: Trade? = null
                    if (onlyOneEarnestTrade) {
                        earnestTrade = tradeDao.getTradeByTradeId(mAdapter.data[0].tradeId).blockingGet()
                    }

                    result = Data(trade, earnestTrade, bookData, projectData)
                }

                result
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ b ->
                startTakeAccount(
                    b.trade,
                    b.earnestTrade,
                    b.book,
                    b.project
                )
            }, { t ->
                showActivityToast("数据出错")
                LogUtils.e("checkAndModifyTrade failed->" + t)
            })
    }

    /**
     * In project mode a null project opens nothing. The last argument is true when the goods list
     * has at least one record.
     */
    private fun startTakeAccount(trade: Trade, earnestTrade: Trade?, book: Book, project: Project?) {
        if (isDetailMode()) {
            startActivity(
                TakeAccountActivity.createBookTradeIntent(
                    trade,
                    book,
                    earnestTrade,
                    mInventoryRecordListAdapter.data.size > 0
                )
            )
        } else {
            if (project == null) {
                return
            }
            startActivity(
                TakeAccountActivity.createProjectTradeIntent(
                    trade,
                    project,
                    earnestTrade,
                    mInventoryRecordListAdapter.data.size > 0
                )
            )
        }
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadTradeAndOpenSettlement(type: Int) {
        val tradeDao = BkDb.instance.tradeDao()
        tradeDao.getTradeByTradeId(mTradeData.tradeId)
            .applySingleSchedulers()
            .subscribe({ tradeData ->
                openSettlement(type, tradeData)
            }, { t ->
                ToastUtils.showShort("数据异常")
                LogUtils.e("getTradeByTradeId failed->", t)
            })
    }

    /**
     * The member row is shown only when the current group has more than one member, and it shows
     * "我" when the trade's memberId is the current user. Errors are ignored and leave the row as
     * it was.
     */
    private fun loadMemberCount() {
        Single.create<Boolean> { emitter ->

            val membersCount = BkDb.instance.groupMemberNewDao().getGroupMemberList(
                BkApp.currGroupId()
            ).size
            if (membersCount > 1) {
                emitter.onSuccess(true)
            } else {
                emitter.onSuccess(false)
            }
        }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ showMember ->
                val userId = BkApp.currUserId()
                val isMine = userId == mTradeData.memberId
                member.text = if (isMine) "我" else mTradeData.memberName
                member_layout.visibility = if (showMember) View.VISIBLE else View.GONE

            }, { t ->
            })
    }

    /**
     * Deletion needs the network because the server is asked first.
     */
    private fun deleteTrade() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        val tradeDao = BkDb.instance.tradeDao()
        tradeDao
            .getTradeByTradeId(mTradeData.tradeId)
            .map { tradeData -> BkApp.apiService.deleteTrade(tradeData).blockingGet() }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ apiResult ->
                if (apiResult.isResultOk) {
                    val tradeData = apiResult.data as TradeDeleteResult?
                    tradeData?.apply {
                        BkDb.instance.tradeDao()
                            .deleteTrade(
                                tradeData.trade,
                                tradeData.relatedTradeList,
                                tradeData.recycleBin,
                                tradeData.inventoryRecordList
                            )
                        showActivityToast("删除成功")
                        // Position 2 marks a deletion, and registerEventBus skips reloading for
                        // this trade, so finish is the last step for this screen.
                        BkApp.eventBus.post(
                            TradeEvent(
                                tradeData.trade,
                                2
                            )
                        )
                        finish()
                    }
                } else {
                    showActivityToast(apiResult.desc)
                }
            }, { t ->
                showActivityToast("删除失败")
                LogUtils.e("deleteMoreOneTimeTradeById failed->", t)
            })
    }

    private fun showOptionDialog() {

        // The dialog is built only once. Its width is 80% of the display width, so a 1080px
        // display gives 864px. Each button runs its action and then dismisses the dialog.
        if (mOptionDialog == null) {
            mOptionDialog = Dialog(
                this,
                R.style.BottomDialog
            )
            mOptionDialog?.setContentView(R.layout.item_modify_layout)
            val display = windowManager.defaultDisplay
            val lp = mOptionDialog?.window?.attributes
            lp?.width = (display.width * 0.8).toInt()
            mOptionDialog?.window?.attributes = lp

            mOptionDialog?.findViewById<View>(R.id.modify_now)?.setOnClickListener {
                checkAndModifyTrade()
                mOptionDialog?.dismiss()
            }

            mOptionDialog?.findViewById<View>(R.id.delete)?.setOnClickListener {
                showDeleteConfirm()
                mOptionDialog?.dismiss()
            }

        }
        mOptionDialog?.show()
    }

    private fun openSettlement(type: Int, it: Trade) {
        startActivity(TradeSettlementActivity.getAddIntent(it, type))
    }

    /**
     * Each settlement button first loads the current trade, then opens the settlement screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.final_settlement -> {
                loadTradeAndOpenSettlement(1)
            }

            R.id.part_settlement -> {
                loadTradeAndOpenSettlement(0)
            }
        }
    }

    /**
     * Records whose commodity is no longer found are skipped. Each remaining record becomes a name
     * paired with formatAmount of its amount followed directly by the unit name.
     */
    private fun loadInventoryRecords() {
        val inventoryRecordDao = BkDb.instance.inventoryRecordDao()
        inventoryRecordDao.queryInventoryRecordByTradeId(
            BkApp.currGroupId(),
            mTradeData.tradeId
        )
            .map { list ->
                val ret = mutableListOf<Pair<String, String>>()
                val commodityDao = BkDb.instance.commodityDao()
                val commodityUnitDao = BkDb.instance.commodityUnitDao()
                list.forEach {
                    val commodityEntity =
                        commodityDao.queryForId(
                            it.groupId,
                            it.commodityId
                        )
                            ?: return@forEach
                    val commodityUnitName = commodityUnitDao.queryUnitNameById(commodityEntity.unitId)
                    val money = Pair(
                        commodityEntity.name,
                        "${BkUtil.formatAmount(it.amount)}${commodityUnitName}"
                    )
                    ret.add(money)
                }
                ret
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // An empty result hides the goods section and clears the adapter, so its data
                // always matches the loaded records.
                if (it.isEmpty()) {
                    goods_layout.visibility = View.GONE
                    mInventoryRecordListAdapter.setNewData(it)
                } else {
                    goods_layout.visibility = View.VISIBLE
                    mInventoryRecordListAdapter.setNewData(it)
                }
            }, {
                showActivityToast("读取数据失败")
            })
    }

    /**
     * The message counts the related settlement trades in mAdapter. Confirming opens only the
     * amount dialog, not the full edit screen.
     */
    private fun showModifyHint() {
        BkUtil.showConfirmDialog(
            this,
            "温馨提示",
            "该款项已有" + mAdapter.data.size + "条结款记录，只支持修改原始金额，确定修改吗？", "修改",
            "取消",
            {
                showModifyMoneyDialog()
            }
        )
    }

    /**
     * Stores the loaded images on mTradeData, rebinds every view, then clears and reloads the
     * related list. The clear is needed because loadRelatedTrades appends.
     */
    private fun loadImages() {
        val imageDao = BkDb.instance.imageDao()
        imageDao.getImageByForeignId(mTradeData.tradeId)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ list ->
                mTradeData.imageList = list
                bindTradeInfo()
                mAdapter.clearAll()
                loadRelatedTrades()
            }, { t ->

                LogUtils.e("initImages failed->", t)
            })
    }

    /**
     * Reads the trade row only to refresh the bottom controls. A failed read shows a toast and
     * keeps the current controls.
     */
    private fun loadTradeState(tradeId: String) {
        BkDb.instance.tradeDao().getTradeByTradeId(tradeId)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ trade -> updateStateViews(trade) }, { t ->
                showActivityToast("读取失败")
                LogUtils.e("getTradeByTradeId failed->", t)
            })
    }

    private fun updateStateViews(trade: Trade) {
        // State 1 means settled: the settle buttons are hidden and the settled marker is shown.
        // Any other state shows the buttons instead.
        if (trade.state == 1) {
            findViewById<View>(R.id.bottom_layout).visibility = View.GONE
            findViewById<View>(R.id.has_settled_layout).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.bottom_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.has_settled_layout).visibility = View.GONE
        }
    }

    private fun registerEventBus() {
        // The subscription ends with the screen through autoDisposeScope, and any event that is
        // not a TradeEvent is ignored.
        BkApp.eventBus.observeEvents()
            .`as`(autoDisposeScope())
            .subscribe { event ->
                if (event is TradeEvent) {
                    // A deletion event for this trade (position 2) is skipped because the row is
                    // gone and deleteTrade already finishes the screen. Every other TradeEvent,
                    // including events for other trades and the position 1 event posted by
                    // updateTradeMoney, reloads this trade.
                    if (event.trade?.tradeId == mTradeData.tradeId)
                        if (event.position == 2) {
                            return@subscribe
                        }

                    loadTradeById(mTradeData.tradeId)
                }
            }
    }
}
