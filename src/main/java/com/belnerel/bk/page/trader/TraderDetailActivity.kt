/*
 * Shows one trader's contact details, a summary header of money totals by trade type, and the
 * trader's trade list, and lets the user edit or delete the trader. onCreate reads the trader from
 * the intent, builds the views, binds the contact fields and calls loadTypeTotals, whose success
 * handler fills the totals lists, rebuilds the header and then calls loadTradeData to fill the
 * list and rebuild the row spacing. The totals lists and headerView are shared between these loads
 * and the tab selection listener. Bus events reload totals and trades on any TradeEvent, and
 * rebind the contact fields on a TraderEvent for the same trader.
 */
package com.belnerel.bk.page.trader

import io.reactivex.Flowable
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ColorUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.bean.db.TotalOutInMoney
import com.belnerel.bk.bean.db.TotalTypeMoney
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.RPTradeUnFinishActivity
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.setGone
import com.belnerel.bk.setVisible
import com.belnerel.bk.utils.AvatarUtil
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.CircleProgressBar
import com.bossbk.tablayout.QMUITabSegment
import com.bossbk.tablayout.SimpleOnTabSelectedListener
import de.hdodenhof.circleimageview.CircleImageView
import app.event.TraderEvent
import app.event.TradeEvent
import java.util.ArrayList

class TraderDetailActivity : BaseActivity() {

    /**
     * Set in onCreate and not null afterwards, because loadTraderFromIntent falls back to a new
     * Trader(); the many !! dereferences below rely on that. onBusEvent replaces it when a
     * matching TraderEvent arrives.
     */
    private var trader: Trader? = null

    private lateinit var tradeList: RecyclerView

    private lateinit var tradeAdapter: TradeListAdapter

    /**
     * Kept so setupItemDecoration can remove the previous decoration before adding a new one;
     * without that, each reload would stack another decoration and its gaps.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * Trade types passed to the per-type totals query; the same four codes get backMoney in
     * loadTradeData and open the multi-payment detail screen on click.
     */
    private val typeFilter = listOf(1, 2, 4, 5)

    /**
     * Built lazily on the first toolbar tap and reused for later taps.
     */
    private var detailDialog: Dialog? = null

    /**
     * Filled by loadTypeTotals and read both by updateSummaryHeader and by the tab listener at
     * each selection, so the listener, though registered once, sees the latest totals.
     */
    private val totalTypeMoneyList = ArrayList<TotalTypeMoney>()

    /**
     * Refilled inside the map step of loadTypeTotals and read by updateSummaryText.
     */
    private val totalOutInMoneyList = ArrayList<TotalOutInMoney>()

    /**
     * Inflated in initViews without a parent and attached to the adapter only after totals load;
     * every lookup uses ?. so calls made while it is null do nothing.
     */
    private var headerView: View? = null

    /**
     * setupTabs runs on every totals reload; this flag keeps the selection listener from being
     * added again, so one tab change runs the handler once.
     */
    private var tabListenerAdded = false

    /**
     * Order matters: the trader must be loaded before bindTraderInfo and loadTypeTotals
     * dereference it, and initViews must create tradeAdapter and headerView before the totals
     * success handler uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trader_detail)

        loadTraderFromIntent()

        initViews()

        bindTraderInfo()

        loadTypeTotals()

        registerEventBus()
    }

    /**
     * The subscription is bound to autoDisposeScope, so events stop being handled when that scope
     * ends.
     */
    private fun registerEventBus() {
        BkApp.eventBus
            .observeEvents()
            .`as`(autoDisposeScope())
            .subscribe { onBusEvent(it) }
    }

    /**
     * A TradeEvent of any trader triggers a reload; loadTypeTotals itself ends by calling
     * loadTradeData after its header update.
     */
    private fun onBusEvent(it: Any) {
        if (it is TradeEvent) {
            loadTypeTotals()
            loadTradeData()
        } else if (it is TraderEvent) {
            // Events for other traders are ignored; matching on traderId lets edited fields of
            // this same trader replace the shown ones.
            if (it.trader?.traderId != trader?.traderId) {
                return
            }
            trader = it.trader
            bindTraderInfo()
        }
    }

    /**
     * Adds a headerHeight gap (12dp) below each row whose data item has itemType 2 and paints that
     * band with a transparent ColorDrawable. Called after every trade data load so it reads the
     * current adapter data.
     */
    private fun setupItemDecoration() {
        itemDecoration?.let {
            tradeList.removeItemDecoration(it)
        }

        itemDecoration = object : RecyclerView.ItemDecoration(){
            private val drawable = ColorDrawable(0)

            private val headerHeight = SizeUtils.dp2px(12F)

            // Read once when the decoration is built; because setupItemDecoration runs after each
            // setGroupedData, it is rebuilt against the data present after that load.
            private val dataList: List<TradeListData<TradeItemData>> = tradeAdapter.data

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val params = view.layoutParams as RecyclerView.LayoutParams
                val pos = params.viewAdapterPosition
                // Converts the adapter position into an index into dataList. Example: with the
                // header attached headerLayoutCount is 1, so adapter position 3 gives position 2
                // and checks dataList[1]; the header row gives -1 and keeps the offsets set by
                // super.
                val position = pos - tradeAdapter.headerLayoutCount
                if (position > -1) {
                    // The first data row never gets a gap, which also keeps dataList[position - 1]
                    // from reading index -1.
                    if (position == 0) {
                        outRect.set(0, 0, 0, 0)
                    } else if (dataList[position - 1].itemType == 2) {
                        outRect.set(0, headerHeight, 0, 0)
                    } else {
                        outRect.set(0, 0, 0, 0)
                    }
                }
            }

            // Walks dataList by index and, for each itemType 2 entry, draws a band headerHeight
            // tall starting at the bottom edge (plus bottom margin) of the child view at that same
            // index, matching the offset set in getItemOffsets.
            override fun onDraw(
                canvas: Canvas,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val left = parent.paddingLeft
                val right = parent.width - parent.paddingRight
                // dataSize is the last valid index; an empty list gives -1 and nothing is drawn.
                val dataSize = dataList.size - 1
                if (dataSize >= 0) {
                    var i = 0
                    // i is post-incremented in the check, so i - 1 is the index just tested; the
                    // loop breaks after the last index, and returns early once no child exists at
                    // that index.
                    while (true) {
                        if (dataList[i++].itemType == 2) {
                            val child = parent.getChildAt(i - 1) ?: return
                            val params = child.layoutParams as RecyclerView.LayoutParams
                            val bottom = child.bottom + params.bottomMargin
                            val top: Int = bottom + headerHeight
                            drawable.setBounds(left, bottom, right, top)
                            drawable.draw(canvas)
                        }
                        if (i > dataSize) {
                            break
                        }
                    }
                }
            }
        }
        tradeList.addItemDecoration(itemDecoration!!)
    }

    /**
     * Collects which of types 1, 2, 4 and 5 have a positive total. Example: totals {1: 200, 4: 0,
     * 5: 50} give ys [1, 5], so tabs are built for the receivable and pre-pay cases only; no
     * positive total hides trans_money_layout. Always returns true, so loadTypeTotals always
     * re-attaches the header.
     */
    private fun updateSummaryHeader(): Boolean {
        val ys = ArrayList<Int>()
        totalTypeMoneyList.forEach {
            if (it.type == 1) {
                if (it.money > 0) {
                    ys.add(1)
                }
            } else if (it.type == 2) {
                if (it.money > 0) {
                    ys.add(2)
                }
            } else if (it.type == 4) {
                if (it.money > 0) {
                    ys.add(4)
                }
            } else if (it.type == 5) {
                if (it.money > 0) {
                    ys.add(5)
                }
            }
        }

        if (ys.isEmpty()) {
            headerView?.findViewById<View>(R.id.trans_money_layout)?.setGone()
        } else {
            headerView?.findViewById<View>(R.id.trans_money_layout)?.setVisible()
            setupTabs(
                ys.contains(1),
                ys.contains(2),
                ys.contains(4),
                ys.contains(5))
        }

        // The in/out balance texts are refreshed whether or not any type tabs are shown.
        updateSummaryText()
        return true
    }

    /**
     * Requires a network connection, then calls the API; on an ok result with data the local
     * trader row is deleted and the trader emitted, otherwise an empty value is emitted and
     * nothing further happens in the subscriber.
     */
    private fun deleteTrader() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        BkApp.apiService
            .deleteTrader(trader!!)
            .map {
                return@map if (it.isResultOk) {
                    if (it.data == null) {
                        OptionalValue.empty()
                    } else {
                        val tDb = BkDb.getInstance().traderDao()
                        tDb.deleteTrader(it.data)
                        OptionalValue.of(it.data)
                    }
                } else {
                    showActivityToast(it.desc
                    )
                    OptionalValue.empty()
                }
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                if (it.isPresent()) {
                    showActivityToast("删除成功"
                    )
                    // Posts the deleted trader on the event bus before closing this screen, so
                    // other bus listeners can react to the removal.
                    BkApp.eventBus.post(TraderEvent(it.get(), 2))
                    finish()
                }
            }, {
                showActivityToast("删除失败"
                )
                LogUtils.e("deleteSupplier failed->", it)
            })

    }

    /**
     * Returns (money, backMoney) of the first entry whose type matches, or null when none does;
     * the tab listener returns early on null and leaves the header texts as they were.
     */
    private fun findTypeMoney(
        types: List<TotalTypeMoney>,
        type: Int
    ): Pair<Double, Double>? {
        types.forEach {
            if (type == it.type) {
                return Pair(it.money, it.backMoney)
            }
        }
        return null
    }

    /**
     * Maps a tab label back to its trade type code; the labels must match the ones setupTabs adds,
     * and any unmatched label, including the fourth one, becomes 5. Both the tab listener and the
     * check_details button depend on this mapping.
     */
    private fun getTypeFromTab(
        tabSegment: QMUITabSegment,
        position: Int
    ): Int {
        val text = tabSegment.getTab(position).text
        return when (text) {
            "应收款"->{
                1
            }
            "应付款"->{
                4
            }
            "预收款"->{
                2
            }
            else->{
                5
            }
        }
    }

    /**
     * A missing extra yields a fresh Trader(), so later !! dereferences do not throw.
     */
    private fun loadTraderFromIntent() {
        trader = intent?.getParcelableExtra(PARAM_TRADER) ?:
                Trader()
    }

    /**
     * Each contact field is hidden when empty. line_1 is shown only when both weixin and phone are
     * present; line_2 only when weixin, phone and birthday are all present.
     */
    private fun bindTraderInfo() {
        val trader = this.trader!!

        findViewById<TextView>(R.id.name).text = trader.name

        findViewById<TextView>(R.id.phone).text = trader.phone
        findViewById<TextView>(R.id.phone).visibility =
            if (TextUtils.isEmpty(trader.phone)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        findViewById<TextView>(R.id.weixin).text = trader.weiXin
        findViewById<TextView>(R.id.weixin).visibility =
            if (TextUtils.isEmpty(trader.weiXin)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        findViewById<View>(R.id.line_1).visibility =
            if (TextUtils.isEmpty(trader.weiXin)) {
                View.GONE
            } else {
                if (TextUtils.isEmpty(trader.phone)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        findViewById<TextView>(R.id.birthday).text =
            trader.birthday
        findViewById<TextView>(R.id.birthday).visibility =
            if (TextUtils.isEmpty(trader.birthday)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        findViewById<View>(R.id.line_2).visibility =
            if (TextUtils.isEmpty(trader.weiXin)) {
                View.GONE
            } else {
                if (TextUtils.isEmpty(trader.phone)) {
                    View.GONE
                } else {
                    if (TextUtils.isEmpty(trader.birthday)) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }

        // The default avatar name is written back into the trader object, so it stays on this
        // instance, including the one later passed to the edit intent.
        if (TextUtils.isEmpty(trader.userAvatar)) {
            trader.userAvatar = AvatarUtil.getDefaultAvatar()
        }
        findViewById<CircleImageView>(R.id.user_avatar).setImageDrawable(
            DrawableUtils.getDrawableByName(
                trader.userAvatar
            )
        )

        if (TextUtils.isEmpty(trader.memo)) {
            findViewById<TextView>(R.id.memo).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.memo).text =
                trader.memo
            findViewById<TextView>(R.id.memo).visibility = View.VISIBLE
        }
    }

    private fun initViews() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("详情")
        ToolbarHelper.showRightText("编辑")
        // The edit action is gated: visitors get the login dialog, members who cannot record get a
        // tip, and only others reach the action dialog.
        ToolbarHelper.setRightActionListener(
            object : ToolbarHelper.ClickListener {
                override fun onClick() {
                    if (BkApp.currUser.userIsVisitor()) {
                        BkUtil.showVisitorLoginDialog(this@TraderDetailActivity)
                        return
                    }
                    if (BkApp.currGroupMemberCantBk()) {
                        BkUtil.showMemberCantBkTip(this@TraderDetailActivity)
                        return
                    }
                    showActionDialog()
                }
            })

        tradeList = findViewById(R.id.trade_list)
        tradeList.layoutManager = LinearLayoutManager(this)
        tradeAdapter = TradeListAdapter()
        tradeList.adapter = tradeAdapter
        tradeAdapter.disableLoadMoreIfNotFullPage(tradeList)
        tradeAdapter.setEmptyView(
            R.layout.trade_empty_layout,
            tradeList
        )
        // Rows with a null item or null data are ignored; types 0, 3 and 6 open the one-time
        // detail screen, 1, 2, 4 and 5 open the multi-payment detail screen, and any other type
        // does nothing.
        tradeAdapter.setOnItemClickListener { adapter, view, position ->
            val data: TradeListData<TradeItemData>? =
                tradeAdapter.getItem(position)
            if (data == null) {
                return@setOnItemClickListener
            }
            val itemData = data.data ?: return@setOnItemClickListener

            when(itemData.type){
                0,
                3,
                6 -> {
                    startActivity(
                        TradeOneTimeDetailActivity.createTradeIntent(
                            itemData
                        ))
                }
                1,
                2,
                4,
                5 -> {
                    startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(
                        itemData
                    ))
                }
            }

        }
        // Inflated with a null parent so it is not attached here; loadTypeTotals adds it to the
        // adapter once the totals are known.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.trader_detail_header, null)
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadTradeData() {
        val tDb = BkDb.getInstance().tradeDao()
        val iDb = BkDb.getInstance().imageDao()
        val stockRecordDao = BkDb.getInstance().inventoryRecordDao()
        val goodsDao = BkDb.getInstance().commodityDao()
        BkDb.getInstance().traderDao()
        val goodsUnitDao = BkDb.getInstance().commodityUnitDao()
        tDb.getTradeInTrader(trader!!.groupId,
            trader!!.traderId)
            .toFlowable()
            .flatMap {
                return@flatMap Flowable.fromIterable(it)
            }
            .filter {
                return@filter BkApp.isAdmin() || BkApp.canQueryOtherMemberTrade() || it.userId == BkApp.currUserId()
            }
            .map {
                // The image list and back-money lookups use blockingGet and plain DAO calls inside
                // the stream, so each trade is fully enriched before toList completes.
                it.imageList = iDb.getImageByForeignId(it.tradeId).blockingGet()
                if (it.type == 1 ||
                    it.type == 2 ||
                    it.type == 5 ||
                    it.type == 4){
                    // Only the payment-tracked types 1, 2, 4 and 5 get a back-money total; a null
                    // typeId is passed as an empty string.
                    it.backMoney = tDb.getTradeTotalBackMoney(
                        trader!!.groupId,
                        it.tradeId, it.type, it.typeId?:""
                    )
                }

                // Each inventory record becomes a pair of goods name and formatted amount followed
                // by its unit name; records whose commodity is not found are skipped, and
                // inventoryRecordData is left unset when the trade has no records.
                val list = stockRecordDao
                    .queryInventoryRecordByTradeId(
                        trader!!.groupId,
                        it.tradeId)
                    .blockingGet()
                if (list.isNotEmpty()) {
                    val result = ArrayList<Pair<String, String>>()
                    for (record in list) {
                        val goods = goodsDao.queryForId(
                            record.groupId,
                            record.commodityId)
                            ?: continue
                        val unit = goodsUnitDao.queryUnitNameById(
                            goods.unitId
                        )
                        result.add(Pair(goods.name,
                            BkUtil.formatAmount(
                                record.amount
                            ) + unit
                        ))
                    }
                    it.inventoryRecordData = result
                }
                return@map it
            }
            .toList()
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({

                // The old rows are cleared before the grouped data is set, and the decoration is
                // rebuilt afterwards so its captured data list matches the new rows.
                tradeAdapter.clearAll()
                tradeAdapter.setGroupedData(it)

                setupItemDecoration()

            }, {
                showActivityToast("读取失败"
                )
                LogUtils.e("loadTradeData failed->", it)
            })
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadTypeTotals() {
        val tDb = BkDb.getInstance().tradeDao()
        val groupId = BkApp.currGroupId()

        tDb.getTotalTypeMoneyInTrader(groupId, trader!!.traderId, typeFilter)
            .map {
                totalOutInMoneyList.clear()
                totalOutInMoneyList.addAll(tDb.getTotalMoneyInTrader(groupId, trader!!.traderId))
                return@map it
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                totalTypeMoneyList.clear()
                totalTypeMoneyList.addAll(it)
                val header = updateSummaryHeader()
                // Removing all header views before adding headerView keeps repeated reloads from
                // stacking several copies of the header.
                tradeAdapter.removeAllHeaderView()
                if (header) {
                    headerView?.let { view->tradeAdapter.addHeaderView(view) }
                }
                // Trades are loaded only after the totals succeed; on failure a toast is shown and
                // the list is not reloaded through this path.
                loadTradeData()
            }, {
                showActivityToast("读取失败"
                )
                LogUtils.e("loadTypeTotalMoneyData failed->", it)
            })
    }

    @SuppressLint("SetTextI18n")
    private fun updateProgressBar(
        pair: Pair<Double, Double>,
        i: Int
    ) {
        val view = headerView
        val progressBar = view?.findViewById<CircleProgressBar>(R.id.bar)
        progressBar?.setColor(BkUtil.getTradeTypeColor(i))
        progressBar?.setProgress(
            BkUtil.keepDecimalPlaces(1,
                pair.second / pair.first * 100).toFloat())
        val text = view?.findViewById<TextView>(R.id.progress_value)
        text?.text = "${progressBar?.progress ?: 0}" + "%"
    }

    /**
     * Entries with tradeType 0 count as income and all others as expense; a later entry on the
     * same side overwrites the earlier one rather than adding to it. Example: in 500 and out 120
     * give an account of 380, and the out text is shown with a leading minus.
     */
    private fun updateSummaryText() {
        var in1 = 0.0
        var out1 = 0.0
        totalOutInMoneyList.forEach {
            if (it.tradeType == 0) {
                in1 = it.money
            } else {
                out1 = it.money
            }
        }
        val account = in1 - out1
        headerView?.findViewById<TextView>(R.id.account)?.text = BkUtil.formatMoney( account)

        headerView?.findViewById<TextView>(R.id.account_in)?.text = BkUtil.formatMoney( in1)
        headerView?.findViewById<TextView>(R.id.account_out)?.text = "-" + BkUtil.formatMoney( out1)
    }

    /**
     * Rebuilds the tabs from scratch in the fixed order receivable (1), payable (4), pre-receive
     * (2), pre-pay (5), regardless of parameter order, so tab index 0 is the first type present in
     * that order.
     */
    private fun setupTabs(
        hasReceivable: Boolean,
        hasPreReceive: Boolean,
        hasPayable: Boolean,
        hasPrePay: Boolean
    ) {
        val tabSegment = headerView?.findViewById<QMUITabSegment>(R.id.qmuiTabSegment)

        // Reassigned on every call; at click time it reads the currently selected tab, maps it to
        // a type and opens the unfinished-trade list for this trader and type.
        headerView?.findViewById<View>(R.id.check_details)?.setOnClickListener {
            val type = getTypeFromTab(tabSegment!!, tabSegment.selectedIndex)
            startActivity(RPTradeUnFinishActivity.createTraderIntent(
                trader!!.traderId, type))
        }

        if (tabSegment != null) {
            tabSegment.reset()
            if (hasReceivable) {
                tabSegment.addTab(QMUITabSegment.Tab("应收款"))
            }
            if (hasPayable) {
                tabSegment.addTab(QMUITabSegment.Tab("应付款"))
            }

            if (hasPreReceive) {
                tabSegment.addTab(QMUITabSegment.Tab("预收款"))
            }
            if (hasPrePay) {
                tabSegment.addTab(QMUITabSegment.Tab("预付款"))
            }

            val a1 = ColorUtils.getColor(
                if (BkUtil.isDarkMode()) R.color.text_cyan else
                    R.color.custom_attr_blue)
            val a2 = ColorUtils.getColor(
                if (BkUtil.isDarkMode()) R.color.text_sub else
                    R.color.custom_attr_gray)
            tabSegment.setDefaultSelectedColor(a1)
            tabSegment.setDefaultNormalColor(a2)

            tabSegment.setTabTextSize(tabSegment.resources.getDimension(
                R.dimen.font_sub_title_size).toInt())
            tabSegment.setIndicatorDrawable(tabSegment.context.resources.getDrawable(
                R.drawable.trade_tab_top_bg))
            // Registered once; it reads headerView and totalTypeMoneyList when a tab is selected,
            // so it stays correct across reloads.
            if (!tabListenerAdded) {
            tabListenerAdded = true
            tabSegment.addOnTabSelectedListener(object : SimpleOnTabSelectedListener() {
                @SuppressLint("SetTextI18n")
                override fun onTabSelected(index: Int) {
                    val tradeType = getTypeFromTab(tabSegment, index)
                    val typeMoney =
                        findTypeMoney(totalTypeMoneyList, tradeType) ?: return
                    val total = BkUtil.formatMoney( typeMoney.first)
                    val backMoney = BkUtil.formatMoney( typeMoney.second)
                    val restMoney = BkUtil.formatMoney(
                        typeMoney.first - typeMoney.second)
                    val view = headerView
                    // i is the colour index passed to updateProgressBar: 0 for types 1 and 2, 1
                    // for types 4 and 5. The title prefix default matches type 1.
                    var i = 0
                    var titleName = "剩余应收款："
                    when (tradeType) {
                        1 -> {
                            updateProgressBar(
                                typeMoney,
                                i
                            )
                            titleName = "剩余应收款："
                        }
                        2 -> {
                            updateProgressBar(
                                typeMoney,
                                i
                            )
                            titleName = "剩余预收款："
                        }
                        4 -> {
                            i = 1
                            updateProgressBar(
                                typeMoney,
                                i
                            )
                            titleName = "剩余应付款："
                        }
                        5 -> {
                            i = 1
                            updateProgressBar(
                                typeMoney,
                                i
                            )
                            titleName = "剩余预付款："
                        }
                    }
                    // The remaining amount is money minus backMoney. Example: money 200 and
                    // backMoney 50 show 150 remaining, 200 total and 50 already entered.
                    view?.findViewById<TextView>(R.id.rest_money_title)?.text = titleName + restMoney

                    view?.findViewById<TextView>(R.id.total)?.text = "总款：" + total

                    view?.findViewById<TextView>(R.id.wash)?.text = "已入账：" + backMoney
                }
            })
            }

            // Selecting tab 0 after rebuilding fires the listener, so the header shows the first
            // present type's figures straight away.
            tabSegment.selectTab(0)
            tabSegment.notifyDataChanged()
        }
    }

    /**
     * Deletion starts only from the positive button; the negative button just closes the dialog.
     */
    private fun showDeleteConfirm() {
        AlertDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage("删除该交易方，交易方信息将被删除，相关消费记录会保留，确定删除吗?")
            .setPositiveButton("删除") { dialogInterface, i ->
                dialogInterface.dismiss()
                deleteTrader()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The dialog is built once and sized to 80% of the display width, e.g. 864 px on a 1080 px
     * wide display. The edit click reads the trader field at click time, so it uses the latest
     * trader set by onBusEvent.
     */
    private fun showActionDialog() {
        if (detailDialog == null) {
            detailDialog = Dialog(this@TraderDetailActivity, R.style.dialog)
            detailDialog?.setContentView(R.layout.business_type_select_dialog)
            val display = windowManager.defaultDisplay
            val window = detailDialog!!.window
            if (window != null) {
                val lp = window.attributes
                lp.width = (display.width * 0.8).toInt()
                window.attributes = lp
            }
            detailDialog!!.findViewById<View>(R.id.edit).setOnClickListener {
                startActivity(TraderAddActivity.createEditIntent(
                    trader!!))
                detailDialog?.dismiss()
            }
            detailDialog!!.findViewById<View>(R.id.delete).setOnClickListener {
                showDeleteConfirm()
                detailDialog?.dismiss()
            }
        }
        detailDialog?.show()
    }

    companion object {
        private const val PARAM_TRADER = "PARAM_TRADER"

        /**
         * Builds the intent with the application context and puts the trader under the private key
         * that loadTraderFromIntent reads.
         */
        fun createIntent(trader: Trader): Intent {
            val intent = Intent(
                BkApp.appContext,
                TraderDetailActivity::class.java)
            intent.putExtra(
                PARAM_TRADER,
                trader)
            return intent
        }
    }
}
