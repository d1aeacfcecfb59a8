/*
 * Shows the details of a single trade record and lets the user edit or delete it. The record
 * arrives as a parcelable extra, and the intent also records whether the screen was opened from an
 * account book, a project or a loan. renderTradeData fills the static rows from tradeData, and its
 * async queries fill the trader name, member row and inventory list. An event-bus subscription
 * reloads the trade when another screen posts a change. Edit and delete branch on the opening
 * source and on the bill id. The companion object holds most callbacks and receives the activity
 * as an explicit argument.
 */
package com.belnerel.bk.page

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.net.TradeDeleteResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.loan.LoanSettlementActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BillTypeUtil
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ImageLayout
import com.google.android.flexbox.FlexboxLayoutManager

import app.event.TradeEvent

import io.reactivex.Single
import io.reactivex.SingleEmitter

class TradeOneTimeDetailActivity : BaseActivity() {

    /**
     * Holds the callback bodies used by the activity's Rx subscriptions and listeners, each taking
     * the activity explicitly, plus the public intent factories that set the extras
     * readIntentExtras expects.
     */
    companion object Companion {

        /**
         * Runs the chosen action first and then dismisses the cached option dialog, so the same
         * dialog can be shown again later by showOptionDialog.
         */
        private fun onEditClick(activity: TradeOneTimeDetailActivity, dialog: Dialog, view: View) {
            activity.onEdit()
            dialog.dismiss()
        }

        private fun onDeleteClick(activity: TradeOneTimeDetailActivity, dialog: Dialog, view: View) {
            activity.showDeleteConfirm()
            dialog.dismiss()
        }

        private fun getTradeData(activity: TradeOneTimeDetailActivity): TradeItemData {
            return activity.tradeData
        }

        private fun onDeleteRequested(activity: TradeOneTimeDetailActivity) {
            activity.showDeleteConfirm()
        }

        private fun onEditRequested(activity: TradeOneTimeDetailActivity) {
            activity.showOptionDialog()
        }

        /**
         * Reloads on every TradeEvent except position 2; onDeleteResult posts position 2 just
         * before finishing, so this screen ignores its own delete event. A TradeEvent with a null
         * trade and another position throws here.
         */
        private fun onTradeEvent(activity: TradeOneTimeDetailActivity, o: Any?) {
            if (o is TradeEvent && o.position != 2) {
                activity.loadTradeData(o.trade!!)
            }
        }

        private fun onEditError(activity: TradeOneTimeDetailActivity, it: Throwable) {
            activity.showActivityToast("数据出错")
            LogUtils.e(it)
        }

        /**
         * Runs inside the map of onEdit's chain, so the blockingGet lookups finish before
         * onDetailLoaded sees the result. Account mode fetches only the book, project mode fetches
         * the book and the project, and every other fromType fetches the loan by typeId. A null
         * projectId or typeId throws and the error reaches onEditError.
         */
        private fun buildDetailData(
            activity: TradeOneTimeDetailActivity,
            it: Trade
        ): TradeDetail {
            val detail = if (activity.isFromAccount()){
                val book = BkDb.instance.bookDao().queryForBookId(it.bookId).blockingGet()
                TradeOneTimeDetailActivity.TradeDetail(it, book)
            }else if (activity.isFromProject()){
                val book = BkDb.instance.bookDao().queryForBookId(it.bookId).blockingGet()
                val project = BkDb.instance.projectDao().queryForProjectId(it.projectId!!).blockingGet()
                TradeOneTimeDetailActivity.TradeDetail(it, book, project)
            }else{
                val loan = BkDb.instance.loanDao().queryForLoanId(it.typeId!!).blockingGet()
                TradeOneTimeDetailActivity.TradeDetail(it, loan = loan)
            }
            return detail
        }

        private fun onDetailLoaded(
            activity: TradeOneTimeDetailActivity, tradeDetail: TradeDetail
        ) {
            activity.openTradeEditor(
                tradeDetail.trade, tradeDetail.book, tradeDetail.project, tradeDetail.loan
            )
        }

        /**
         * Records whose commodity can't be found are skipped, so the list can be shorter than the
         * input. The unit name is appended with no separator: if formatAmount gives "2" and the
         * unit is "kg", the pair is (commodity name, "2kg").
         */
        private fun mapInventoryItems(inventoryRecordList: List<InventoryRecord>): List<Pair<String, String>> {
            val items = mutableListOf<Pair<String, String>>()
            val db = BkDb.instance
            val commodityDao = db.commodityDao()
            val commodityUnitDao = db.commodityUnitDao()

            inventoryRecordList.forEach { record ->
                val commodity =
                    commodityDao.queryForId(record.groupId, record.commodityId) ?: return@forEach
                val unitName = commodityUnitDao.queryUnitNameById(commodity.unitId)
                items.add(commodity.name to "${BkUtil.formatAmount(record.amount)}$unitName")
            }
            return items
        }

        /**
         * An empty list hides the whole goods section. Otherwise the adapter's data is replaced,
         * and openTradeEditor later reads that data to decide hasInventoryRecord.
         */
        private fun showInventoryItems(
            activity: TradeOneTimeDetailActivity, items: List<Pair<String, String>>
        ) {
            if (items.isEmpty()) {
                activity.findViewById<LinearLayout>(R.id.goods_layout).visibility = View.GONE
            } else {
                activity.findViewById<LinearLayout>(R.id.goods_layout).visibility = View.VISIBLE
                activity.goodsAdapter.setNewData(items)
            }
        }

        private fun onInventoryError(activity: TradeOneTimeDetailActivity, e: Throwable) {
            activity.showActivityToast("读取数据失败")
        }

        /**
         * Replaces the image list and re-renders the whole screen, which also starts the trader,
         * member and inventory queries again.
         */
        private fun onImagesLoaded(activity: TradeOneTimeDetailActivity, images: List<Image>) {
            activity.tradeData.imageList = images
            activity.renderTradeData()
        }

        private fun onImagesError(it: Throwable) {
            LogUtils.e("initImages failed->", it)
        }

        /**
         * Emits true only when the current group has more than one member. With one member or
         * none, the member row stays hidden.
         */
        private fun queryMemberCount(it: SingleEmitter<Boolean>) {
            val result = if (BkDb.instance.groupMemberNewDao()
                    .getGroupMemberList(BkApp.currGroupId()).size > 1
                ) {
                true
            } else {
                false
            }
            it.onSuccess(result)
        }

        /**
         * The member text is filled whatever the flag is; the flag only toggles the row's
         * visibility.
         */
        private fun showMemberInfo(activity: TradeOneTimeDetailActivity, it: Boolean) {
            val isMe = (BkApp.currUserId() == activity.tradeData.memberId)
            activity.findViewById<TextView>(R.id.member).text = if (isMe) {
                "我"
            } else {
                activity.tradeData.memberName
            }
            val visibility = if (it) {
                View.VISIBLE
            } else {
                View.GONE
            }
            activity.findViewById<LinearLayout>(R.id.member_layout).visibility = visibility
        }

        /**
         * Runs inside the map of deleteTrade's chain and blocks on the server call. Loan mode uses
         * the part-settle endpoint, and every other source uses the normal trade delete.
         */
        private fun deleteTrade(
            activity: TradeOneTimeDetailActivity, trade: Trade
        ): ApiResult<TradeDeleteResult> {
            return if (activity.isFromLoan()) {
                BkApp.apiService.deletePartSettleLoan(trade).blockingGet()
            } else {
                BkApp.apiService.deleteTrade(trade).blockingGet()
            }
        }

        /**
         * After a successful server delete, the local database deletes the trade returned by the
         * server together with its recycle-bin entry, inventory records and rpTrade, then posts
         * position 2 and closes. An OK result with null data does nothing: no toast and the screen
         * stays open. A failed result shows the server's desc.
         */
        private fun onDeleteResult(
            activity: TradeOneTimeDetailActivity, result: ApiResult<TradeDeleteResult>
        ) {
            if (result.isResultOk) {
                val data = result.data
                data?.let {
                    val db = BkDb.instance
                    db.tradeDao().deleteTrade(
                        it.trade, recycleBin = it.recycleBin,
                        inventoryRecordList = it.inventoryRecordList, rpTrade = it.rpTrade
                    )
                    activity.showActivityToast("删除成功")
                    BkApp.eventBus.post(TradeEvent(it.trade, 2))
                    activity.finish()
                }
            } else {
                activity.showActivityToast(result.desc)
            }
        }

        private fun onDeleteError(activity: TradeOneTimeDetailActivity, it: Throwable) {
            activity.showActivityToast("删除失败")
            LogUtils.e("deleteOneTimeTradeById failed->", it)
        }

        /**
         * original is the trade being edited and trade is the related trade found by typeId. The
         * related trade is passed first to getModifyIntent. For example, a related 50.00 against
         * an original 100.00 gives settleType 0.
         */
        private fun openSettlement(
            original: Trade, activity: TradeOneTimeDetailActivity, trade: Trade
        ) {
            // 1 when the related trade's money equals this trade's money, else 0
            val settleType = if (BkUtil.keepDecimalPlaces(2, trade.money) == BkUtil.keepDecimalPlaces(2, original.money)) 1 else 0
            activity.startActivity(
                TradeSettlementActivity.getModifyIntent(
                    trade, original, settleType
                )
            )
        }

        private fun onTypeTradeError(activity: TradeOneTimeDetailActivity, it: Throwable) {
            activity.showActivityToast("数据异常")
            LogUtils.e("getTradeByTypeId failed->", it)
        }

        /**
         * Types 0, 3, 6, 7 and 8 stay on this screen and reload their images, which triggers a
         * re-render. Types 1, 2, 4 and 5 hand over to the multi-item detail screen and close this
         * one. Any other type leaves the screen unchanged.
         */
        private fun onTradeDataLoaded(activity: TradeOneTimeDetailActivity, it: TradeItemData) {
            when (it.type) {
                0, 3, 6, 7, 8 -> {
                    activity.tradeData = it
                    activity.loadImages()
                }

                1, 2, 4, 5 -> {
                    activity.startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(it))
                    activity.finish()
                }
            }
        }

        private fun onLoadTradeError(activity: TradeOneTimeDetailActivity, it: Throwable) {
            activity.showActivityToast("读取数据失败")
            LogUtils.e("loadTradeDataByTradeId failed->", it)
        }

        private fun setTraderName(person: TextView, trader: Trader) {
            person.text = trader.name
        }

        private fun onTraderError(activity: TradeOneTimeDetailActivity, it: Throwable) {
            activity.showActivityToast("数据异常")
            LogUtils.e("getTraderByTraderIdIgnoreDelete failed->", it)
        }

        /**
         * Dismisses the confirm dialog before starting the network delete, so the dialog doesn't
         * stay open while the request runs.
         */
        private fun onDeleteConfirmed(
            activity: TradeOneTimeDetailActivity, dialog: DialogInterface, which: Int
        ) {
            dialog.dismiss()
            activity.deleteTrade()
        }

        /**
         * Opens the screen in account mode (from type 0).
         */
        fun createTradeIntent(tradeItemData: TradeItemData): Intent {
            val intent = Intent(BkApp.appContext, TradeOneTimeDetailActivity::class.java)
            intent.putExtra("PARAM_TRADE_ITEM", tradeItemData)
            intent.putExtra("PARAM_BK_FROM_TYPE", 0)
            return intent
        }

        /**
         * Opens the screen in project mode (from type 1).
         */
        fun createProjectIntent(tradeItemData: TradeItemData): Intent {
            val intent = Intent(BkApp.appContext, TradeOneTimeDetailActivity::class.java)
            intent.putExtra("PARAM_TRADE_ITEM", tradeItemData)
            intent.putExtra("PARAM_BK_FROM_TYPE", 1)
            return intent
        }

        /**
         * Opens the screen in loan mode (from type -1). A loanState of 1 makes setupToolbar show
         * no right-hand action.
         */
        fun createLoanIntent(tradeItemData: TradeItemData, loanState: Int): Intent {
            val intent = Intent(BkApp.appContext, TradeOneTimeDetailActivity::class.java)
            intent.putExtra("PARAM_TRADE_ITEM", tradeItemData)
            intent.putExtra("PARAM_BK_FROM_TYPE", -1)
            intent.putExtra("PARAM_LOAN_STATE", loanState)
            return intent
        }
    }

    /**
     * Created on first use by showOptionDialog and reused after that.
     */
    private var optionDialog: Dialog? = null
    // 0: opened from an account book, 1: from a project, -1: from a loan
    private var fromType = 0
    /**
     * Assigned in readIntentExtras before anything reads it, and replaced by onTradeDataLoaded
     * when a TradeEvent reload arrives.
     */
    private lateinit var tradeData: TradeItemData
    /**
     * Also serves as the inventory flag for editing: hasInventoryRecord is true only if
     * loadInventoryRecords has already filled it.
     */
    private var goodsAdapter = InventoryRecordListAdapter()

    /**
     * Builds the dialog once and sets its width to 80% of the display width, so 1080 px gives 864
     * px. Later calls only show it again.
     */
    private fun showOptionDialog() {
        if (optionDialog == null) {
            optionDialog = Dialog(this, R.style.OptionDialog)
            optionDialog?.setContentView(R.layout.dialog_option)
            val manager = windowManager
            val display = manager.defaultDisplay
            val window = optionDialog?.window
            val lp = window?.attributes
            if (lp != null) {
                lp.width = (display.width * 0.8).toInt()
                window.attributes = lp
            }
            optionDialog?.findViewById<View>(R.id.dialog_option_update)
                ?.setOnClickListener { view -> onEditClick(this, optionDialog!!, view) }
            optionDialog?.findViewById<View>(R.id.dialog_option_delete)
                ?.setOnClickListener { view -> onDeleteClick(this, optionDialog!!, view) }
        }
        optionDialog?.show()
    }

    /**
     * readIntentExtras must run first, because setupToolbar reads fromType and billId and
     * renderTradeData reads the lateinit tradeData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade_one_time_detail)
        readIntentExtras(intent)
        setupToolbar()
        renderTradeData()
        subscribeEvents()
    }

    private fun subscribeEvents() {
        // autoDisposeScope ends the subscription with the activity's scope, so events never reach
        // a destroyed activity.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe {
            onTradeEvent(this, it)
        }
    }

    private fun isFromAccount(): Boolean {
        return fromType == 0
    }

    private fun isFromProject(): Boolean {
        return fromType == 1
    }

    private fun isFromLoan(): Boolean {
        return fromType == -1
    }

    private fun isOneTimeBill(): Boolean {
        // Short bill ids count as one-time bills. For example, "10" (two characters) is true and
        // "1001" is false.
        return tradeData.billId.length < 4
    }

    /**
     * Bill ids "11" and "12" show a toast and stop before any query. Otherwise the trade is read
     * again from the database, and the matching book, project or loan is added before the editor
     * opens.
     */
    private fun onEdit() {
        if (tradeData.billId == "11"
            || tradeData.billId == "12"
        ) {
            showActivityToast("不支持修改定金")
            return
        }
        BkDb.instance.tradeDao().getTradeByTradeId(tradeData.tradeId)
            .map {
                buildDetailData(this, it)
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                {
                    onDetailLoaded(this, it)
                },
                {
                    onEditError(this, it)
                }
            )
    }

    private fun readIntentExtras(intent: Intent) {
        // A missing parcelable falls back to an empty TradeItemData. A missing from-type falls
        // back to -1, which is loan mode, not the field's initial value of 0.
        tradeData = intent.getParcelableExtra<TradeItemData>("PARAM_TRADE_ITEM") ?: TradeItemData()
        fromType = intent.getIntExtra("PARAM_BK_FROM_TYPE", -1)
    }

    private fun renderTradeData() {
        // One-time bills take their name from BillTypeUtil using the bill id and trade type. Other
        // bills show the stored name.
        findViewById<TextView>(R.id.bill_name).text = if (isOneTimeBill()) {
            BillTypeUtil.getBillTypeName(tradeData.billId, tradeData.tradeType)
        } else {
            tradeData.name
        }
        // Trade type 0 shows the money as it is, and any other type shows it negated.
        if (tradeData.tradeType == 0) {
            findViewById<TextView>(R.id.money).text =
                BkUtil.formatMoney(tradeData.money)
        } else {
            findViewById<TextView>(R.id.money)
                .text = BkUtil.formatMoney(-tradeData.money)
        }
        findViewById<TextView>(R.id.time).text = tradeData.date
        val personId = tradeData.traderId
        // The trader is only looked up when the id isn't null. An empty id is still looked up, but
        // its row is hidden by the check below.
        if (personId != null) {
            val person = findViewById<TextView>(R.id.person)
            loadTraderName(person, personId)
        }
        findViewById<LinearLayout>(R.id.person_layout).visibility =
            if (TextUtils.isEmpty(personId)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        findViewById<TextView>(R.id.pay_type).text = tradeData.accountName
        findViewById<LinearLayout>(R.id.pay_type_layout).visibility =
            if (TextUtils.isEmpty(tradeData.accountName)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        val projectId = tradeData.projectId
        findViewById<TextView>(R.id.project).text = tradeData.projectName
        findViewById<LinearLayout>(R.id.project_layout).visibility =
            if (TextUtils.isEmpty(projectId)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        checkShowMember()
        val memo = tradeData.memo
        findViewById<TextView>(R.id.memo).text = memo
        findViewById<LinearLayout>(R.id.memo_layout).visibility = if (TextUtils.isEmpty(memo)) {
            View.GONE
        } else {
            View.VISIBLE
        }
        val images = tradeData.imageList
        // Leaves room for 64 dp and 27 dp of margins, splits the rest into four columns and
        // converts back to dp. A 1080 px screen at density 3 gives 807 px, then 201.75 px per
        // image, then about 67 dp.
        val allWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(64F) - SizeUtils.dp2px(27F)
        val imageWidth = SizeUtils.px2dp(allWidth / 4F)
        findViewById<ImageLayout>(R.id.image_layout).setImages(images, imageWidth.toFloat())
        findViewById<ImageLayout>(R.id.image_layout).visibility = if (images.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Called at the end of every render, so the goods list is re-queried each time the screen
        // is redrawn.
        loadInventoryRecords()
    }

    private fun loadInventoryRecords() {
        val db = BkDb.instance
        db.inventoryRecordDao().queryInventoryRecordByTradeId(
            BkApp.currGroupId(), tradeData.tradeId
        ).map {
            mapInventoryItems(it)
        }.applySingleSchedulers().`as`(autoDisposeScope())
            .subscribe({
                showInventoryItems(this, it)
            }, {
                onInventoryError(this, it)
            })
    }

    /**
     * Only called after a TradeEvent reload. The first render uses the image list that came with
     * the intent.
     */
    private fun loadImages() {
        val imageDao = BkDb.instance.imageDao()
        imageDao.getImageByForeignId(tradeData.tradeId)
            .applySingleSchedulers()
            .`as`(autoDisposeScope()).subscribe(
                {
                    onImagesLoaded(this, it)
                }, {
                    onImagesError(it)
                }
            )
    }

    /**
     * The goods list is set up here, before renderTradeData can fill its adapter. In loan mode, a
     * loan state of 1 or bill id "7" leaves the right text blank and sets no listener. Bill id
     * "10" offers delete only, and every other bill gets edit, which opens the option dialog.
     */
    private fun setupToolbar() {
        setupToolbar(findViewById(R.id.toolbar))
        ToolbarHelper.setTitleText("详情")
        findViewById<RecyclerView>(R.id.goods_list).layoutManager = createFlexLayoutManager()
        findViewById<RecyclerView>(R.id.goods_list).adapter = goodsAdapter
        if (isFromLoan()) {
            if (intent.getIntExtra("PARAM_LOAN_STATE", -1) == 1) {
                ToolbarHelper.showRightText("")
                return
            }
            if (tradeData.billId == "7") {
                ToolbarHelper.showRightText("")
                return
            }
        }
        if (tradeData.billId == "10") {
            ToolbarHelper.showRightText("删除")
            ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
                override fun onClick() {
                    // Visitors and members who can't keep books are stopped before any delete
                    // confirmation appears.
                    if (BkApp.currUser.userIsVisitor()) {
                        BkUtil.showVisitorLoginDialog(this@TradeOneTimeDetailActivity)
                    } else if (BkApp.currGroupMemberCantBk()) {
                        BkUtil.showMemberCantBkTip(this@TradeOneTimeDetailActivity)
                    } else {
                        onDeleteRequested(this@TradeOneTimeDetailActivity)
                    }
                }
            })
            return
        } else {
            ToolbarHelper.showRightText("编辑")
            ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
                override fun onClick() {
                    if (BkApp.currUser.userIsVisitor()) {
                        BkUtil.showVisitorLoginDialog(this@TradeOneTimeDetailActivity)
                    } else if (BkApp.currGroupMemberCantBk()) {
                        BkUtil.showMemberCantBkTip(this@TradeOneTimeDetailActivity)
                    } else if (!BkApp.isAdmin()
                        && !BkUtil.isCurrUser(getTradeData(this@TradeOneTimeDetailActivity).userId)
                        && !BkApp.canUpdateOtherMemberTrade()
                    ) {
                        BkUtil.showNoEditPermissionTip(this@TradeOneTimeDetailActivity)
                    } else if (BkApp.currGroupMemberBkNeedVerify()) {
                        BkUtil.showBkNeedVerifyTip(this@TradeOneTimeDetailActivity)
                    } else {
                        onEditRequested(this@TradeOneTimeDetailActivity)
                    }
                }
            })
        }
    }

    /**
     * Loan mode maps bill type "8" to a settlement trade (type 0), "9" to a repayment (type 1) and
     * "13" to a settlement (type 4). Any other bill type opens the settlement screen with both
     * trades null and type -1. Outside loan mode, one-time bills open the settlement editor with
     * their related trade, and other bills open the account editor in book or project mode.
     */
    private fun openTradeEditor(
        trade: Trade, book: Book?, project: Project?, loan: Loan?
    ) {
        if (isFromLoan()) {
            var settlementTrade: Trade? = null
            var repayTrade: Trade? = null
            var settlementType = -1
            when (trade.billTypeId) {
                "8" -> {
                    settlementTrade = trade
                    settlementType = 0
                }

                "9" -> {
                    repayTrade = trade
                    settlementType = 1
                }

                "13" -> {
                    settlementTrade = trade
                    settlementType = 4
                }
            }
            startActivity(
                LoanSettlementActivity.createModifyIntent(
                    loan!!, settlementTrade, repayTrade, settlementType
                )
            )
        } else {
            if (isOneTimeBill()) {
                // One-time bills without a typeId can't find their related trade, so nothing
                // opens.
                val typeId = tradeData.typeId ?: return
                BkDb.instance.tradeDao().getTradeByTypeId(tradeData.groupId, typeId)
                    .applySingleSchedulers()
                    .`as`(autoDisposeScope())
                    .subscribe(
                        {
                            openSettlement(trade, this, it)
                        },
                        {
                            onTypeTradeError(this, it)
                        }
                    )
            } else if (isFromAccount()) {
                startActivity(
                    TakeAccountActivity.createModifyBookTradeIntent(
                        trade, book!!, hasInventoryRecord = goodsAdapter.data.size > 0
                    )
                )
            } else {
                project ?: return
                startActivity(
                    TakeAccountActivity.createModifyProjectTradeIntent(
                        trade, project, hasInventoryRecord = goodsAdapter.data.size > 0
                    )
                )
            }
        }
    }

    private fun createFlexLayoutManager(): FlexboxLayoutManager {
        val layoutManager = FlexboxLayoutManager(this)
        // FlexboxLayoutManager values: direction row, wrapping on, items packed at the start, so
        // goods tags flow left to right across lines.
        layoutManager.flexDirection = 0
        layoutManager.flexWrap = 1
        layoutManager.justifyContent = 0
        return layoutManager
    }

    /**
     * Uses the ignore-delete lookup, so a trader who has since been deleted still shows by name.
     */
    private fun loadTraderName(person: TextView, s: String) {
        val traderDao = BkDb.instance.traderDao()
        traderDao.getTraderByTraderIdIgnoreDelete(s)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                {
                    setTraderName(person, it)
                },
                {
                    onTraderError(this, it)
                }
            )
    }

    private fun showDeleteConfirm() {
        AlertDialog.Builder(this).setTitle("温馨提示")
            .setMessage(
                "确定删除该条记录吗?"
            ).setPositiveButton("删除") { dialog, which ->
                onDeleteConfirmed(this, dialog, which)
            }.setNegativeButton(
                "取消", null
            ).show()
    }


    /**
     * Checks connectivity before any query. It then reads the trade fresh from the database, so
     * the server receives the stored record and not the parceled copy.
     */
    private fun deleteTrade() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        val tradeDao = BkDb.instance.tradeDao()
        tradeDao.getTradeByTradeId(tradeData.tradeId)
            .map {
                deleteTrade(this, it)
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                {
                    onDeleteResult(this, it)
                },
                {
                    onDeleteError(this, it)
                }
            )
    }

    private fun loadTradeData(trade: Trade) {
        // Type 8 trades are read through the loan-specific query. All other types use the general
        // trade-data query, and both results go to onTradeDataLoaded.
        if (trade.type == 8) {
            BkDb.instance.tradeDao().getLoanTradeDataByTradeId(trade.tradeId)
        } else {
            BkDb.instance.tradeDao().getTradeDataByTradeId(trade.tradeId)
        }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                {
                    onTradeDataLoaded(this, it)
                },
                {
                    onLoadTradeError(this, it)
                }
            )
    }

    private fun checkShowMember() {
        // Counts group members inside Single.create, so the DAO call runs within the chain that
        // applySingleSchedulers sets up.
        Single.create<Boolean> {
            queryMemberCount(it)
        }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                {
                    showMemberInfo(this, it)
                },
                {
                    ignoreError(it)
                }
            )
    }

    /**
     * Errors from the member check are dropped, and the member row keeps whatever visibility it
     * already had.
     */
    private fun ignoreError(it: Throwable?) {
    }

    /**
     * Carries the rows buildDetailData fetched: book in account mode, book and project in project
     * mode, loan otherwise. The unused fields stay null.
     */
    data class TradeDetail(
        val trade: Trade,
        val book: Book? = null,
        val project: Project? = null,
        val loan: Loan? = null
    )
}
