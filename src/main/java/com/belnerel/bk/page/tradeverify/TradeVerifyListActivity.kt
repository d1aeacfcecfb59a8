/*
 * Shows the trades to be approved in three tabs and reloads them from the local database whenever
 * the selected tab changes or a TradeEvent or SyncDataEvent arrives. The tabs map to verify states
 * 1, 3 and 2 in that order. loadTradeData queries the trades for the current group and state,
 * drops the ones that fail BkUtil.isCurrUser for non-admin users, and fills each one through
 * enrichTradeItem. The finished list is then handed to the pager adapter. Tapping a trade opens
 * TradeVerifyActivity with the verify state that is current at the time of the tap.
 */
package com.belnerel.bk.page.tradeverify

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ColorUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TradeVerifyPagerAdapter
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.dao.CommodityDao
import com.belnerel.bk.db.dao.CommodityUnitDao
import com.belnerel.bk.db.dao.ImageDao
import com.belnerel.bk.db.dao.InventoryRecordDao
import com.belnerel.bk.db.dao.TradeDao
import com.belnerel.bk.db.dao.TraderDao
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.bossbk.tablayout.QMUITabSegment
import com.bossbk.tablayout.SimpleOnTabSelectedListener
import app.event.SyncDataEvent
import app.event.TradeEvent
import io.reactivex.Flowable

class TradeVerifyListActivity : BaseActivity() {
    /**
     * Verify state of the selected tab. It starts at 1, so the first tab opens, and the tab
     * listener changes it. loadTradeData and the item click both read it.
     */
    private var verifyState = 1

    /**
     * Null until initView runs, which is why the callers use safe calls.
     */
    private var pagerAdapter: TradeVerifyPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade_verify_list)
        initView()
        registerEventBus()
    }

    private fun showTradeList(tidList: List<TradeItemData>) {
        // The state is passed with the list so the adapter can fill the matching page.
        pagerAdapter?.setPageData(verifyState, tidList)
    }

    private fun showLoadError(throwable: Throwable) {
        showActivityToast("读取失败")
        LogUtils.e("loadTradeData failed->", throwable)
    }

    private fun registerEventBus() {
        // The subscription is bound to autoDisposeScope, so it ends with that scope.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe { event ->
            onBusEvent(event)
        }
    }

    /**
     * Both event types reload only the currently selected state.
     */
    private fun onBusEvent(event: Any?) {
        if (event is TradeEvent) {
            loadTradeData()
        } else if (event is SyncDataEvent) {
            loadTradeData()
        }
    }

    private fun initView() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("我的审批")
        val tabTitle = findViewById<QMUITabSegment>(R.id.tab_title)
        tabTitle.addTab(QMUITabSegment.Tab("审批中"))
        tabTitle.addTab(QMUITabSegment.Tab("审批不通过"))
        tabTitle.addTab(QMUITabSegment.Tab("审批通过"))
        val defaultSelectColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_selected_alt else R.color.tab_selected)
        val defaultNormalColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_normal_alt else R.color.tab_normal)
        tabTitle.setDefaultSelectedColor(defaultSelectColor)
        tabTitle.setDefaultNormalColor(defaultNormalColor)
        tabTitle.setIndicatorDrawable(tabTitle.context.resources.getDrawable(R.drawable.tab_indicator_line))
        tabTitle.setTabTextSize(tabTitle.resources.getDimension(R.dimen.sub_title_text_size).toInt())
        tabTitle.setItemSpaceInScrollMode(100)
        // The lambda reads verifyState when the item is clicked, not when the adapter is built.
        pagerAdapter = TradeVerifyPagerAdapter(this) { tradeItem ->
            startActivity(TradeVerifyActivity.createIntent(tradeItem, verifyState))
        }
        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = pagerAdapter
        tabTitle.setupWithViewPager(pager, false)
        // verify state -> tab index: 1 -> 0, 3 -> 1, otherwise 2
        val tabIndex = when (verifyState) {
            1 -> 0
            3 -> 1
            else -> 2
        }
        // This runs before the listener is added, so the first selection does not trigger a load.
        // The loadTradeData call at the end of initView does the first load.
        tabTitle.selectTab(tabIndex)
        tabTitle.addOnTabSelectedListener(object : SimpleOnTabSelectedListener() {
            override fun onTabSelected(index: Int) {
                // Inverse of the mapping above: tab 0 gives state 1, tab 1 gives state 3, and tab
                // 2 gives state 2.
                verifyState = when (index) {
                    0 -> 1
                    1 -> 3
                    else -> 2
                }
                loadTradeData()
            }
        })
        loadTradeData()
    }

    private fun loadTradeData() {
        val tradeDao = BkDb.instance.tradeDao()
        val imageDao = BkDb.instance.imageDao()
        val invRecordDao = BkDb.instance.inventoryRecordDao()
        val commodityDao = BkDb.instance.commodityDao()
        val traderDao = BkDb.instance.traderDao()
        val unitDao = BkDb.instance.commodityUnitDao()
        val groupId = BkApp.currGroupId()
        // The state is captured so a late result can be matched. If a load for state 1 is running
        // and the user switches to tab 1 (state 3), that result is dropped when it arrives.
        val state = verifyState
        // The list is flattened into items, each item is enriched, and toList collects them back
        // into one list in query order.
        BkDb.instance
            .tradeDao()
            .getTradeDataByVerifyState(groupId, state)
            .toFlowable()
            .flatMap { list -> Flowable.fromIterable(list) }
            // non-admins only see trades that pass the user check
            .filter { tid -> if (!BkApp.isAdmin()) BkUtil.isCurrUser(tid.userId) else true }
            .map { tid ->
                val result = enrichTradeItem(imageDao, tradeDao, groupId, invRecordDao, traderDao, commodityDao, unitDao, tid)
                result
            }
            .toList()
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ tidList ->
                if (state == verifyState) showTradeList(tidList)
            }, { throwable ->
                showLoadError(throwable)
            })
    }

    companion object {
        /**
         * No extras are added, so the activity always opens on verify state 1 (the first tab).
         */
        fun createIntent(): Intent {
            return Intent(BkApp.appContext, TradeVerifyListActivity::class.java)
        }

        /**
         * Changes tid in place and returns the same object. The blockingGet calls block the
         * calling thread until each query completes.
         */
        private fun enrichTradeItem(
            imageDao: ImageDao,
            tradeDao: TradeDao,
            groupId: String,
            invRecordDao: InventoryRecordDao,
            traderDao: TraderDao,
            commodityDao: CommodityDao,
            unitDao: CommodityUnitDao,
            tid: TradeItemData
        ): TradeItemData {
            tid.imageList = imageDao.getImageByForeignId(tid.tradeId).blockingGet()
            // Back money is only computed for types 1, 2, 4 and 5. A null typeId is passed as an
            // empty string.
            if (tid.type == 1 || tid.type == 2 ||
                tid.type == 5 || tid.type == 4
            ) {
                tid.backMoney = tradeDao.getTradeTotalBackMoney(groupId, tid.tradeId, tid.type, tid.typeId ?: "")
            }
            val invRecords = invRecordDao.queryInventoryRecordByTradeId(groupId, tid.tradeId).blockingGet()
            // When a trade has no inventory records, inventoryRecordData keeps its previous value.
            if (!invRecords.isEmpty()) {
                val nameWithAmountList = mutableListOf<Pair<String, String>>()
                invRecords.forEach { record ->
                    val commodity = commodityDao.queryForId(record.groupId, record.commodityId)
                    // Records whose commodity is not found are skipped, so the list can be shorter
                    // than invRecords. Each pair holds the commodity name and the formatted amount
                    // with the unit name appended directly, with no separator.
                    commodity?.also {
                        val unitName = unitDao.queryUnitNameById(commodity.unitId)
                        nameWithAmountList.add(Pair(commodity.name, BkUtil.formatAmount(record.amount) + unitName))
                    }
                }
                tid.inventoryRecordData = nameWithAmountList
            }
            // This check ensures traderId is non-null for the non-null assertion below.
            if (!tid.traderId.isNullOrEmpty()) {
                tid.traderName = traderDao.queryTraderNameById(tid.traderId!!)
            }
            return tid
        }
    }
}
