/*
 * Records a settlement against an existing receivable, payable or advance trade: a partial
 * payment, a final payoff, or, for any other type value, a page titled as bad debt. The original
 * trade and, when editing, the existing settlement arrive in the launch intent. initView builds
 * the form, and either initSettlementView fills it from the stored settlement or initNewSettlement
 * creates a new one. loadSettledTrades then sums earlier settlements to show the remaining amount.
 * On save, confirmSettlement and validateMoney check the amount, then the data goes to the local
 * database for visitors or to the API for other users; a successful API result is written back to
 * the database, events are posted, images are uploaded and the screen closes.
 */
package com.belnerel.bk.page

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SpanUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.ImageSelectAdapter
import com.belnerel.bk.bean.net.TradeAddModifyResult
import com.belnerel.bk.bean.net.TradeData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.commodity.InventoryRecordAddActivity
import com.belnerel.bk.page.vip.VipActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ImageUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import app.event.TradeEvent
import app.event.InventoryRecordEvent
import app.dialog.VerifyCodeDialog
import app.dialog.DatePickerDialogFragment
import app.dialog.AccountSelectDialog
import io.reactivex.Flowable
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_trade_settlement.*
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import kotlin.Pair
import kotlin.math.abs

class TradeSettlementActivity : BaseActivity(), View.OnClickListener,
    DatePickerDialogFragment.OnDateSetListener {

    /**
     * The trade being settled; an empty Trade stands in when the extra is absent. Its state, and
     * for tail payoffs its money, are changed here before saving.
     */
    private lateinit var trade: Trade
    /**
     * The settlement record edited on this screen; readIntentExtras assigns it when modifying and
     * buildSettlementTrade when adding. It must exist before onDateSet runs, because onDateSet
     * writes its date.
     */
    private lateinit var tradeSettlement: Trade
    private var imageAdapter: ImageSelectAdapter? = null
    /**
     * True only when the op-type extra equals RP_OP_TYPE_MODIFY; a missing extra reads as -1, so
     * it is false.
     */
    private var isModify: Boolean = false
    /**
     * RP_TYPE_PART (0) or RP_TYPE_TAIL (1); a missing extra gives -1, which only passes the
     * zero-amount check in validateMoney and follows the non-partial branch in submitTrade.
     */
    private var settlementType: Int = 0

    private val inventoryRecordListAdapter = InventoryRecordListAdapter()

    /**
     * Stays null until the goods selector returns or the stored records load in modify mode; it is
     * sent with the settlement.
     */
    private var inventoryRecords: ArrayList<InventoryRecord>? = null

    private lateinit var datePickerDialog: DatePickerDialogFragment

    private var accountSelectDialog: AccountSelectDialog? = null

    /**
     * Images attached to the settlement. imageAdapter keeps its own copy, so adds and deletes
     * update both.
     */
    private var images: MutableList<Image> = ArrayList<Image>(4)

    /**
     * Set during loadSettledTrades; when true, submitTrade asks the server about unverified trades
     * before submitting.
     */
    private var groupNeedVerify = false

    // 已结算的交易列表
    private var settledTrades: ArrayList<Trade> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_trade_settlement)

        // Must run before initView, which reads trade.type and settlementType.
        readIntentExtras(intent)

        initView()
        // The modify path fills the form from the stored settlement; the add path builds a new one
        // and defaults the date to today.
        if (isModify) initSettlementView() else initNewSettlement()

        // Runs after either branch because updateRemainingMoney reads tradeSettlement.money in
        // modify mode.
        loadSettledTrades()
    }

    private fun initSettlementView() {
        money.setText(BkUtil.formatMoney(tradeSettlement.money))
        money.setSelection(money.length())

        val calendar = DateUtils.getZeroTimeCalendar()
        calendar.time = DateUtils.parseDate(tradeSettlement.date)
        // Goes through onDateSet so the same range checks and label update apply; if the stored
        // date fails them, only a toast shows, the time label stays empty and tradeSettlement.date
        // keeps its stored value.
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        memo.setText(tradeSettlement.memo)

        // 显示付款账户
        loadPayAccount()

        loadImages()

        loadInventoryRecords()
    }

    private fun initView() {
        setupToolbar(toolbar)
        when (settlementType) {
            RP_TYPE_PART -> ToolbarHelper.setTitleText("部分结款")
            RP_TYPE_TAIL -> ToolbarHelper.setTitleText("尾款结清")
            else -> ToolbarHelper.setTitleText("坏账")
        }
        BkUtil.setMoneyInputFilter(money)
        BkUtil.setMaxInputLength(memo, 50)
        // The goods section is hidden for types 1 and 4; for other types it shows only when the
        // user's useCommodity flag equals 1.
        if (trade.type != 1 && trade.type != 4)
            goods_layout.isVisible = BkApp.currUser.userExtra.useCommodity == 1
        else
            goods_layout.isVisible = false

        val spacing = SizeUtils.dp2px(5f)
        imageAdapter = ImageSelectAdapter(
            this,
            spacing,
            5
        ).apply {
            setListener(object : ImageSelectAdapter.OnImageActionListener<Image> {
                override fun onAddClick() {
                    val currUser = BkApp.currUser
                    // 是否是游客
                    if (currUser.userIsVisitor()) {
                        BkUtil.showVisitorLoginDialog(this@TradeSettlementActivity)
                        return
                    }

                    // The first image needs no VIP; once one image exists, non-VIP users get the
                    // VIP dialog instead of the picker. For example, size 0 opens the picker and
                    // size 1 shows the dialog.
                    if (this@TradeSettlementActivity.images.size > 0) {
                        // 是否是vip
                        val currUserVip = currUser.isUserVip()
                        if (!currUserVip) {
                            showVipDialog()
                            return
                        }
                    }

                    BkUtil.selectImages(this@TradeSettlementActivity, this@TradeSettlementActivity.images.size)
                }

                override fun onImageClick(clickImage: Image) {
                    // Collects all image names and finds the clicked image by name; with duplicate
                    // names the last match wins, and with no match the viewer opens at index 0.
                    val adapterImages = imageAdapter?.getImages() as ArrayList<Image>
                    val images = ArrayList<String>()
                    var index = 0
                    adapterImages.forEachIndexed { idx, image ->
                        images.add(image.imageName)
                        if (clickImage.imageName == image.imageName) {
                            index = idx
                        }
                    }
                    startActivity(ImageActivity.newIntent(images, index))
                }

                // Removes the image from both the activity list and the adapter so they stay in
                // step.
                override fun onDeleteImage(image: Image) {
                    this@TradeSettlementActivity.images.remove(image)
                    imageAdapter?.removeImage(image)
                }
            })
        }
        goods_list.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        goods_list.adapter = inventoryRecordListAdapter
        // Tapping any goods item acts like tapping goods_desc and reopens the selector.
        inventoryRecordListAdapter.setOnItemClickListener { adapter, view, position ->
            goods_desc.performClick()
        }

        imageRv.layoutManager = GridLayoutManager(this, 5)
        imageRv.addItemDecoration(SpacingItemDecoration(spacing))
        imageRv.adapter = imageAdapter

        save.setOnClickListener(this)
        time_layout.setOnClickListener(this)
        pay_type_layout.setOnClickListener(this)
        goods_desc.setOnClickListener(this)

        // The pay-account row is hidden for the advance types 2 and 5.
        when (trade.type) {
            // 预收款/预付款
            2, 5 -> {
                pay_type_layout.isVisible = false
            }
            else -> {
                pay_type_layout.isVisible = true
            }
        }
    }

    /**
     * Loads the settlements already recorded for this trade; trade.typeId must be non-null here.
     * The verify-member lookup is a blocking call inside map, so it runs on the same thread as the
     * query result.
     */
    private fun loadSettledTrades() {
        BkDb.getInstance().tradeDao().getSettlementTradeList(BkApp.currGroupId(), trade.tradeId, trade.typeId!!)
            .map {
                val bkVerifyGroupMemberList = BkDb.getInstance().groupMemberNewDao()
                    .getBkVerifyGroupMemberList(BkApp.currGroupId())
                    .blockingGet()
                groupNeedVerify = bkVerifyGroupMemberList.isNotEmpty()
                it
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // Replaces rather than appends, so reloading never double-counts a settlement.
                settledTrades.clear()
                settledTrades.addAll(it)

                updateRemainingMoney()
            }) {
                showActivityToast("读取失败")
                LogUtils.e("loadHasSettlementTrade failed->", it)
            }
    }

    /**
     * Creates a new settlement with a fresh id and state 1, copying the group, type, book and
     * project fields from the trade.
     */
    private fun buildSettlementTrade() {
        tradeSettlement = Trade(
            tradeId = UuidUtil.generateUuid(),
            groupId = BkApp.currGroupId(),
            userId = BkApp.currUserId(),
            type = trade.type,
            typeId = trade.typeId,
            bookId = trade.bookId,
            state = 1,
            projectId = trade.projectId
        )
        // Maps the trade type to tradeType and billTypeId: 1 gives 0/"1", 2 gives 1/"2", 4 gives
        // 1/"3", 5 gives 0/"4"; any other type leaves both at their defaults.
        when (trade.type) {
            // 应收
            1 -> {
                tradeSettlement.tradeType = 0
                tradeSettlement.billTypeId = "1"
            }
            // 预收
            2 -> {
                tradeSettlement.tradeType = 1
                tradeSettlement.billTypeId = "2"
            }
            // 应付
            4 -> {
                tradeSettlement.tradeType = 1
                tradeSettlement.billTypeId = "3"
            }
            // 预付
            5 -> {
                tradeSettlement.tradeType = 0
                tradeSettlement.billTypeId = "4"
            }
        }

    }

    /**
     * Defaults to today at midnight through onDateSet, so it is rejected if the trade date is
     * later than today.
     */
    private fun initSettlementDate() {
        val calendar = DateUtils.getZeroTimeCalendar()
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * The remaining amount is trade.money minus the sum of the settled trades. No rounding happens
     * here, unlike in validateMoney.
     */
    private fun updateRemainingMoney() {
        var remainingMoney: Double
        if (settledTrades.isNotEmpty()) {
            var settlementMoney = 0.0
            settledTrades.forEach {
                settlementMoney += it.money
            }
            // The settlement being edited is already in settledTrades, so its own amount is taken
            // out. For example, a trade of 1000 with settlements of 300 and 200, editing the 200,
            // gives 500 - 200 = 300 settled and 700 remaining.
            if (isModify) {
                settlementMoney -= tradeSettlement.money
            }
            remainingMoney = trade.money - settlementMoney
        } else {
            remainingMoney = trade.money
        }

        val remainingMoneyTv = findViewById<TextView>(R.id.remain_money)
        var prefix = ""
        // Types outside 1, 2, 4 and 5 get no prefix.
        when (trade.type) {
            1 -> {
                prefix = "剩余应收款"
            }
            2 -> {
                prefix = "剩余发货款"
            }
            4 -> {
                prefix = "剩余应付款"
            }
            5 -> {
                prefix = "剩余收货款"
            }
        }
        SpanUtils.with(remainingMoneyTv)
            .append(prefix)
            .append(BkUtil.formatMoney(remainingMoney))
            .setForegroundColor(ColorUtils.getColor(R.color.balance_zero))
            .create()

        // Tail payoffs prefill the amount with the remaining money, overwriting any typed value,
        // in modify mode too.
        if (settlementType == 1) {
            money.setText(BkUtil.formatMoney(remainingMoney))
            money.setSelection(money.length())
        }
    }

    private fun showDatePicker() {
        if (!this::datePickerDialog.isInitialized) {
            datePickerDialog = DatePickerDialogFragment()
                .apply {
                    setShowAnimation(true)
                }
            datePickerDialog.setOnDateSetListener(this)
        }

        val calendar = DateUtils.getZeroTimeCalendar()
        // The picker always opens on the original trade's date, not on the currently chosen
        // settlement date.
        calendar.time = DateUtils.parseDate(trade.date)
        datePickerDialog.setDate(
            calendar[Calendar.YEAR], calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )

        datePickerDialog.show(supportFragmentManager, "DatePickerDialog")
    }

    /**
     * Shown when a partial payment equals the remaining amount. On confirm, the save becomes a
     * tail payoff without running validateMoney again.
     */
    private fun showFinalPartDialog(settlementMoney: Double) {
        val tip = "温馨提示"
        val content =
            "结款金额等于剩余结清金额，请检查金额是否正确，如果正确，该笔${getSettlementTypeLabel()}将被结清"
        val confirm = "结清"
        val cancel = "取消"
        BkUtil.showConfirmDialog(
            this,
            tip,
            content,
            confirm,
            cancel,
            {
                // Switching settlementType makes submitTrade use the settlementTrade endpoint and
                // onSubmitResult use the settlementTrade DAO call.
                settlementType = 1
                tradeSettlement.money = settlementMoney
                // 交易设为已结清
                trade.state = 1
                if (BkApp.currUser.userIsVisitor()) {
                    saveVisitorTrade()
                } else {
                    submitTrade()
                }
            }
        )
    }

    private fun showVipDialog() {
        AlertDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage("开通会员最多可添加4张图片哦")
            .setPositiveButton("立即开通") { dialog, _ ->
                startActivity(Intent(this, VipActivity::class.java))
                dialog.dismiss()
            }
            .setNegativeButton("暂不开通") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The dialog is built once with the initial selection passed in its arguments; later openings
     * only update the selection. Choosing an account sets payTypeId and the label.
     */
    private fun showAccountSelector() {
        if (accountSelectDialog == null) {
            accountSelectDialog = AccountSelectDialog()
            accountSelectDialog?.arguments = Bundle().apply {
                putString("SEL_ACCOUNT_ID", tradeSettlement.payTypeId)
            }
            accountSelectDialog?.setOnAccountSelectListener(object : AccountSelectDialog.AccountSelectListener {
                override fun onAccountSelected(account: Account) {
                    tradeSettlement.payTypeId = account.accountId
                    findViewById<TextView>(R.id.pay_type).text = account.name
                }
            })
        } else {
            accountSelectDialog?.setSelectedAccountId(tradeSettlement.payTypeId)
        }
        accountSelectDialog?.show(supportFragmentManager, "AccountSelDialog")
    }

    /**
     * Handles the API result. On success it writes the returned data locally, posts events,
     * uploads images and finishes; otherwise it shows the server's description.
     */
    private fun onSubmitResult(it: ApiResult<TradeAddModifyResult>) {
        if (it.isResultOk) {
            // A success with no data returns silently: no toast, no local write, and the screen
            // stays open.
            val data = it.data ?: return
            showActivityToast(if (isModify) "修改成功" else "添加成功")
            // Partial settlements store only the returned trade; other types store the updated
            // original trade and the settlement together.
            if (settlementType == 0) {
                BkDb.getInstance().tradeDao()
                    .addModifyTrade(
                        data.trade, imageList = data.imageList, inventoryRecords = data.inventoryRecordList,
                        isModify = isModify
                    )
            } else {
                BkDb.getInstance().tradeDao().settlementTrade(
                    data.trade, data.settlementTrade, data.imageList,
                    data.inventoryRecordList, isModify
                )
            }

            // The event carries the original trade, with 1 for modify and 0 for add.
            BkApp.eventBus.post(TradeEvent(trade, if (isModify) 1 else 0))
            // 发送出入库事件
            if (data.inventoryRecordList != null) {
                BkApp.eventBus.post(InventoryRecordEvent())
            }

            // Uploads only after the local write, using the image list the server returned.
            BkApp.ossService.uploadImages(data.imageList)

            finish()
        } else {
            showActivityToast(it.desc)
        }
    }

    /**
     * Turns the selected records into (commodity name, amount+unit) pairs; records whose commodity
     * is not found are skipped.
     */
    private fun loadGoodsList() {
        Single.create<List<Pair<String, String>>> {
            val data = arrayListOf<Pair<String, String>>()
            val commodityDao = BkDb.getInstance().commodityDao()
            val commodityUnitDao = BkDb.getInstance().commodityUnitDao()
            inventoryRecords?.forEach {
                val commodity = commodityDao.queryForId(it.groupId, it.commodityId) ?: return@forEach
                val unit = commodityUnitDao.queryUnitNameById(commodity.unitId)
                data.add(commodity.name to "${BkUtil.formatAmount(it.amount)}$unit")
            }

            it.onSuccess(data)
        }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // An empty result hides the list and leaves the adapter's previous items in place.
                if (it.isEmpty()) {
                    goods_list.isVisible = false
                    sel_goods.isVisible = true
                } else {
                    goods_list.isVisible = true
                    sel_goods.isVisible = false
                    inventoryRecordListAdapter.setNewData(it)
                }
            }) {
                showActivityToast("读取数据失败")
            }
    }

    /**
     * Each URI is compressed under a new UUID and wrapped in an Image linked to the settlement's
     * tradeId. toList collects the whole batch, so one failure drops every image in it.
     */
    @SuppressLint("CheckResult", "AutoDispose")
    private fun saveImages(imageUris: List<Uri>?) {
        if (imageUris.isNullOrEmpty()) return

        showActivityToast("图片存储中，请稍后...")
        Flowable.fromIterable(imageUris)
            .map {
                val imgId = UuidUtil.generateUuid()

                ImageUtils.compressImage(application, it, imgId)

                val image =
                    Image(imgId, tradeSettlement.tradeId, 0, BkApp.currUserId(), BkApp.currGroupId())
                image
            }
            .toList()
            .applySingleSchedulers()
            .subscribe({
                images.addAll(it)
                imageAdapter?.addImages(it, true)
            }) {
                showActivityToast("保存图片出错")
                LogUtils.e("addImages failed!", it)
            }
    }

    /**
     * Picks the request by settlementType and isModify, then runs it directly or behind the
     * pending-verification check.
     */
    private fun submitTrade() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }

        val action: Single<ApiResult<TradeAddModifyResult>>
        // Partial payments send the settlement alone. When modifying, both partial and tail
        // payoffs send only tradeSettlement through updateTrade.
        if (settlementType == 0) {
            action = if (isModify) {
                BkApp.apiService.updateTrade(TradeData(tradeSettlement, images, inventoryRecords))
            } else {
                BkApp.apiService.addTrade(TradeData(tradeSettlement, images, inventoryRecords))
            }
        } else {
            // Marks the original trade settled before it is sent with the settlement on the add
            // path.
            trade.state = 1
            action = if (isModify) {
                BkApp.apiService.updateTrade(TradeData(tradeSettlement, images, inventoryRecords))
            } else {
                BkApp.apiService.settlementTrade(
                    TradeData(
                        trade, tradeSettlement, images,
                        inventoryRecords
                    )
                )
            }
        }

        // Runs only when the group has members whose entries need verification and the trade has a
        // typeId.
        if (groupNeedVerify && trade.typeId.isNullOrEmpty().not()) {
            BkApp.apiService
                .checkHasNotVerifyTrade(BkApp.currGroupId(), tradeSettlement.tradeId, trade.typeId!!)
                .flatMap {
                    if (it.isResultOk && it.data == true) {
                        action
                    }
                    else {
                        // Puts a default ApiResult in place of the submission, so the trade is not
                        // sent.
                        Single.just(ApiResult<TradeAddModifyResult>())
                    }
                }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    // Any not-ok result, whether from the check or from the submission, shows the
                    // pending-approval dialog instead of onSubmitResult's message.
                    if (it.isResultOk) {
                        onSubmitResult(it)
                    } else {
                        val tip = "温馨提示"
                        val content = "该笔交易有待审批的记账数据，为了保证数据的正确性，请先处理待审批数据"
                        val confirm = "知道了"
                        BkUtil.showConfirmDialog(this, tip, content, confirm)
                    }
                }) {
                    showActivityToast(if (isModify) "修改失败" else "添加失败")
                    LogUtils.e("addModifyTrade failed->", it)
                }
        } else {
            action.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    onSubmitResult(it)
                }) {
                    showActivityToast(if (isModify) "修改失败" else "添加失败")
                    LogUtils.e("addModifyTrade failed->", it)
                }
        }
    }

    /**
     * Visitors save only to the local database: partial payments pass a null trade, and tail
     * payoffs pass the original trade marked settled.
     */
    private fun saveVisitorTrade() {
        val action: Single<Trade>
        if (settlementType == 0) {
            action = BkDb.getInstance().tradeDao()
                .addVisitorUserSettleTrade(null, tradeSettlement)
        } else {
            trade.state = 1
            action = BkDb.getInstance().tradeDao()
                .addVisitorUserSettleTrade(trade, tradeSettlement)
        }

        action.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                showActivityToast("添加成功")
                BkApp.eventBus.post(TradeEvent(trade, if (isModify) 1 else 0))
                finish()
            }) {
                showActivityToast("添加失败")
                LogUtils.e("addVisitorUserSettleTrade failed->", it)
                dismissLoadingDialog()
            }
    }

    /**
     * The order of steps matters: check the date, stamp the goods records, copy the memo, parse
     * and validate the amount, and only then set the money and save.
     */
    private fun confirmSettlement() {
        if (tradeSettlement.date.isNullOrEmpty()) {
            showActivityToast("请选择时间")
            return
        }
        // Goods records take the settlement's date and tradeId so they stay linked to it.
        inventoryRecords?.forEach {
            it.date = tradeSettlement.date
            it.tradeId = tradeSettlement.tradeId
        }
        tradeSettlement.memo = memo.text.toString()
        val s = money.text.toString().trim { it <= ' ' }
        if (s.isEmpty()) {
            showActivityToast("金额不能为空哦")
            return
        }

        // Non-numeric text parses to 0.0, which validateMoney rejects as zero.
        val settlementMoney = s.toDoubleOrNull() ?: 0.0
        // Members whose entries need verification mark the settlement and its goods records with
        // verifyState 1 before validation.
        if (BkApp.currGroupMemberBkNeedVerify()) {
            tradeSettlement.verifyState = 1
            inventoryRecords?.forEach { it.verifyState = 1 }
        }
        // false also covers the cases where validateMoney opened a dialog that saves later from
        // its own callback.
        if (!validateMoney(settlementMoney)) return

        tradeSettlement.money = settlementMoney

        if (BkApp.currUser.userIsVisitor()) {
            saveVisitorTrade()
        } else {
            submitTrade()
        }
    }

    /**
     * Returns true only when the caller may save directly. false means the amount was rejected, or
     * a dialog took over the save.
     */
    private fun validateMoney(settlementMoney: Double): Boolean {
        if (settlementMoney == 0.0) {
            showActivityToast("金额不能为0哦")
            return false
        }

        // With no earlier settlements, the remaining amount is the full trade money, unrounded.
        var remainingMoney: Double = trade.money
        var settlementMoney1 = 0.0
        if (settledTrades.isNotEmpty()) {
            settledTrades.forEach {
                settlementMoney1 += it.money
            }
            if (isModify) {
                settlementMoney1 -= tradeSettlement.money
            }
            // Rounded to two decimals; for example, 100 - (33.33 + 33.33) gives 33.34.
            remainingMoney = Math.round((trade.money - settlementMoney1) * 100) / 100.0
        }

        // Partial edits may not change whether the trade is settled. With 1000 total and 600
        // settled elsewhere, 400 remains: an unsettled trade rejects exactly 400 and accepts 350,
        // while a settled trade accepts only 400.
        if (settlementType == 0) {
            // 修改
            if (isModify) {
                // 修改超出
                if (settlementMoney > remainingMoney) {
                    showActivityToast("金额超出限制")
                    return false
                }

                // 是否是完全结清
                if (trade.state == 1) {
                    // 修改使得交易状态变成未结清
                    if (settlementMoney < remainingMoney) {
                        showActivityToast("修改使得初始款结清状态变化，不可修改")
                        return false
                    }
                } else {
                    if (settlementMoney == remainingMoney) {
                        showActivityToast("修改使得初始款结清状态变化，不可修改")
                        return false
                    }
                }
            } else {
                // 新增超出
                if (settlementMoney > remainingMoney) {
                    showActivityToast("金额超出限制")
                    return false
                }

                // A new partial payment equal to the remainder becomes an offer to settle the
                // trade in full.
                if (settlementMoney == remainingMoney) {
                    showFinalPartDialog(settlementMoney)
                    return false
                }
            }
        } else if (settlementType == 1) {
            // 不是完全结清提示修改初始款
            if (settlementMoney != remainingMoney) {
                // Advance types 2 and 5 require the exact remaining amount.
                if (trade.type == 2 || trade.type == 5) {
                    showActivityToast("请输入正确的金额")
                    return false
                }

                // The difference is shown to two decimals, and the user must enter a verification
                // code to go on.
                val diffMoney = BkUtil.keepDecimalPlaces(2, abs(settlementMoney - remainingMoney))
                VerifyCodeDialog(this).setTitleText("温馨提示")
                    .setMessage("结清金额与剩余金额相差$diffMoney，请检查是否输入错误，如果没有，初始款金额将会被修改以保证数据正确，继续结清，请输入以下验证码")
                    .setDeleteAction("确认") {
                        // Rewrites the trade total so the remainder becomes exactly zero. For
                        // example, with 600 settled and 450 entered, trade.money becomes 1050;
                        // with no earlier settlements it becomes the entered amount.
                        trade.money = settlementMoney1 + settlementMoney
                        tradeSettlement.money = settlementMoney
                        if (BkApp.currUser.userIsVisitor()) {
                            saveVisitorTrade()
                        } else {
                            submitTrade()
                        }
                    }
                    .show()
                return false
            }
        }
        // Other settlementType values pass once the amount is non-zero.
        return true
    }

    private fun getSettlementTypeLabel(): String {
        return when (trade.type) {
            1 -> "应收款"
            2 -> "预收款"
            4 -> "应付款"
            5 -> "预付款"
            else -> ""
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.time_layout -> showDatePicker()
            R.id.goods_desc -> {
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this)
                } else {
                    val intent = if (inventoryRecords == null) {
                        InventoryRecordAddActivity.getSelectIntent(
                            null,
                            true,
                            trade.tradeType
                        )
                    } else {
                        InventoryRecordAddActivity.getSelectIntentWithRecords(
                            inventoryRecords!!,
                            true,
                            trade.tradeType
                        )
                    }
                    // Request code 257 is handled in onActivityResult. The selector opens empty
                    // the first time and with the current records afterwards.
                    startActivityForResult(intent, 257)
                }
            }
            R.id.save -> confirmSettlement()
            R.id.pay_type_layout -> showAccountSelector()
            else -> null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results leave the records and images unchanged.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // 选择商品
            257 -> {
                // Replaces the records; a missing extra sets null, and the list then shows the
                // select prompt.
                inventoryRecords = data?.extras?.getParcelableArrayList("PARAM_INVENTORY_RECORD_LIST")
                loadGoodsList()
            }
            // 拍照
            528 -> {
                // The camera writes to a path kept by ImageUtils; a null path ends handling here.
                val path = ImageUtils.getPhotoPath() ?: return
                if (!TextUtils.isEmpty(path)) {
                    saveImages(listOf(ImageUtils.getFileUri(File(path))))
                }
            }
            // 相册选图
            529 -> {
                // A null gallery result is ignored by saveImages.
                saveImages(data?.getParcelableArrayListExtra<Uri>("selector_results_uri"))
            }
        }
    }

    private fun readIntentExtras(intent: Intent) {
        trade = intent.getParcelableExtra(PARAM_TRADE) ?: Trade()
        settlementType = intent.getIntExtra(PARAM_TYPE, -1)
        isModify = intent.getIntExtra(PARAM_OP_TYPE, -1) == RP_OP_TYPE_MODIFY
        if (isModify) {
            // Only the modify path reads a settlement here; the add path builds one in
            // buildSettlementTrade.
            tradeSettlement = intent.getParcelableExtra(PARAM_TRADE_SETTLEMENT) ?: Trade()
        }
    }

    /**
     * Runs only when a pay account id is set. An account that is not found leaves the label
     * unchanged.
     */
    private fun loadPayAccount() {
        tradeSettlement.payTypeId?.run {
            // OptionalValue wraps a missing account because an RxJava Single cannot emit null.
            Single.create<OptionalValue<Account>> {
                val account = BkDb.getInstance().accountDao()
                    .getAccountById(BkApp.currGroupId(), this)
                if (account == null)
                    it.onSuccess(OptionalValue.empty())
                else
                    it.onSuccess(OptionalValue.of(account))
            }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    if (it.isPresent()) {
                        findViewById<TextView>(R.id.pay_type).text = it.get().name
                    }
                }) {
                    showActivityToast("读取失败")
                    LogUtils.e("initAccount failed->", it)
                }
        }
    }

    /**
     * Loads the goods records linked to the settlement being edited and shows their name and
     * amount pairs.
     */
    private fun loadInventoryRecords() {
        BkDb.getInstance().inventoryRecordDao()
            .queryInventoryRecordByTradeId(BkApp.currGroupId(), tradeSettlement.tradeId)
            .map {
                val data = arrayListOf<Pair<String, String>>()
                // Only a non-empty result replaces inventoryRecords, so it stays null when the
                // settlement has no goods.
                if (it.isNotEmpty()) {
                    inventoryRecords = it as java.util.ArrayList<InventoryRecord>
                    val dao = BkDb.getInstance().commodityDao()
                    val unitDao = BkDb.getInstance().commodityUnitDao()
                    it.forEach {
                        val commodity = dao.queryForId(it.groupId, it.commodityId) ?: return@forEach
                        val unit = unitDao.queryUnitNameById(commodity.unitId)
                        data.add(commodity.name to "${BkUtil.formatAmount(it.amount)}$unit")
                    }
                }
                return@map data
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                if (it.isEmpty()) {
                    goods_list.isVisible = false
                    sel_goods.isVisible = true
                } else {
                    goods_list.isVisible = true
                    sel_goods.isVisible = false
                }
                inventoryRecordListAdapter.setNewData(it)
            }) {
                showActivityToast("读取数据失败")
            }
    }

    private fun loadImages() {
        BkDb.getInstance().imageDao()
            .getImageByForeignId(tradeSettlement.tradeId)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // Replaces the image list with the stored images; load errors are only logged.
                images = it as MutableList<Image>
                imageAdapter?.addImages(it, true)
            }) {
                LogUtils.e("initImages failed->", it)
            }
    }

    /**
     * The settlement must exist before the date is set, since onDateSet writes its date.
     */
    private fun initNewSettlement() {
        buildSettlementTrade()
        initSettlementDate()
    }

    override fun onDateSet(
        year: Int,
        month: Int,
        dayOfMonth: Int
    ) {
        // The month is zero-based, as in Calendar.
        val calendar = DateUtils.getZeroTimeCalendar()
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = month
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth

        // 结算时间不能早于交易时间
        val tradeDate = DateUtils.parseDate(trade.date)
        // Rejects dates before the trade date and dates after today's midnight, so today itself is
        // allowed. A rejected date leaves tradeSettlement.date unchanged.
        if (calendar.time.before(tradeDate)) {
            showActivityToast("不能小于开始时间")
            return
        }

        // 结算时间不能是未来时间
        if (calendar.after(DateUtils.getZeroTimeCalendar())) {
            showActivityToast("不能选择未来时间")
            return
        }

        tradeSettlement.date = DateUtils.formatDate(calendar.time)
        findViewById<TextView>(R.id.time).text =
            DateUtils.formatDate(calendar.time)
    }

    companion object {
        /**
         * type is RP_TYPE_PART or RP_TYPE_TAIL; the op type marks the launch as an add.
         */
        fun getAddIntent(trade: Trade, type: Int) = Intent(BkApp.appContext,
            TradeSettlementActivity::class.java).apply {
            putExtra(PARAM_TRADE, trade)
            putExtra(PARAM_TYPE, type)
            putExtra(PARAM_OP_TYPE, RP_OP_TYPE_ADD)
        }

        /**
         * Carries the stored settlement as well, which readIntentExtras reads only in modify mode.
         */
        fun getModifyIntent(
            trade: Trade,
            tradeSettlement: Trade,
            type: Int
        ) =
            Intent(BkApp.appContext,
                TradeSettlementActivity::class.java).apply {
                putExtra(PARAM_TRADE, trade)
                putExtra(PARAM_TRADE_SETTLEMENT, tradeSettlement)
                putExtra(PARAM_TYPE, type)
                putExtra(PARAM_OP_TYPE, RP_OP_TYPE_MODIFY)
            }

        const val PARAM_OP_TYPE = "PARAM_OP_TYPE"
        // 是否是修改
        const val RP_OP_TYPE_MODIFY = 1
        // 否则为添加
        const val RP_OP_TYPE_ADD = 0
        // 结算类型
        const val PARAM_TYPE = "PARAM_TYPE"
        // 原交易
        const val PARAM_TRADE = "PARAM_TRADE"
        // 结算交易
        const val PARAM_TRADE_SETTLEMENT = "PARAM_TRADE_SETTLEMENT"
        // 部分结款
        const val RP_TYPE_PART = 0
        // 尾款结清
        const val RP_TYPE_TAIL = 1
    }

    /**
     * Adds right and bottom gaps only, so the last column also gets a right inset and the first
     * row no top gap.
     */
    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.right = spacing
            outRect.top = 0
            outRect.bottom = spacing
        }
    }

    class InventoryRecordListAdapter : BaseQuickAdapter<Pair<String, String>, BaseViewHolder>(
        R.layout.item_trade_add_goods_list) {
        override fun convert(helper: BaseViewHolder, item: Pair<String, String>) {
            // Name and amount are joined with no separator between them.
            helper.setText(R.id.name, "${item.first}${item.second}")
        }
    }
}
