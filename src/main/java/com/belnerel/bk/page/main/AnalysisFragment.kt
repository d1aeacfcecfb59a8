/*
 * Drives an analysis screen that turns trade records into pie, curve and ranked-bar views for an
 * overview page and for income and expense pages inside a ViewPager. State fields (timeMode,
 * displayMode, flowType, subType, plus year/month or a date range) decide what loadData(Boolean)
 * dispatches to. Each loader reads the filter selections of the parent FilterFragment, runs
 * TradeDao queries inside a Single, merges the rows and fills the adapters and chart views of the
 * page bound by bindPage. bindPage must run before any loader, because the list, adapters and
 * header are lateinit fields bound per page. Page swipes, chart-tab clicks, the date picker, the
 * type popup, host filter callbacks and app events all change state and then call loadData again.
 */
package com.belnerel.bk.page.main

import android.annotation.SuppressLint
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.ThemeChangedFragmentManager
import com.belnerel.bk.adapter.BarViewListAdapter
import com.belnerel.bk.adapter.BarViewListItem
import com.belnerel.bk.adapter.ChartPagerAdapter
import com.belnerel.bk.adapter.CurveViewDataListAdapter
import com.belnerel.bk.adapter.PieViewDataListAdapter
import com.belnerel.bk.adapter.RPTradeListAdapter
import com.belnerel.bk.bean.db.BarViewListData
import com.belnerel.bk.bean.db.PieViewListData
import com.belnerel.bk.bean.db.RPTradeItemData
import com.belnerel.bk.bean.db.TotalData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TraderItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.dao.TradeDao
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.BvdTradeActivity
import com.belnerel.bk.page.CvdTradeActivity
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.page.PvdTradeActivity
import com.belnerel.bk.page.RPTradeUnFinishActivity
import com.belnerel.bk.page.SharePreviewActivity
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ShareImageHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.curveView.CurveUtil
import com.belnerel.bk.view.curveView.CurveView
import com.belnerel.bk.view.pieview.PieView
import com.belnerel.bk.bean.db.CurvePoint
import app.dialog.DatePickerFragment
import drawable.PopupBackgroundDrawable
import app.event.RefreshEvent
import app.event.SyncDataEvent
import app.event.TradeBatchEvent
import app.event.TradeDeleteEvent
import app.event.TradeEditEvent
import app.event.TradeEvent
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.Consumer
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener
import listener.RefreshCallback
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * All click handlers of the screen route to onClick by view id, including the share button in each
 * page header; chart data itself is only reloaded through loadData(Boolean).
 */
class AnalysisFragment : LazyFragment(), View.OnClickListener {
    /**
     * Set in onRootViewCreated; the UI helpers reach views through it with ?. so a call before
     * that point does nothing instead of throwing.
     */
    private var rootView: View? = null
    /**
     * Null when the parent is not a FilterFragment; the selection getters below then return empty
     * lists, no TradeDao query branch runs and every loader produces empty data.
     */
    private var hostFragment: FilterFragment? = null
    /**
     * Both point into the header of the currently bound page and are replaced by bindPage on each
     * page change, so chart updates only reach the visible page.
     */
    private var pieView: PieView? = null
    private var curveView: CurveView? = null

    /**
     * Supplies a RecyclerView per page; the list's tag string is the key for that page's pie,
     * curve, trade and bar adapters and its header view.
     */
    private lateinit var pagerAdapter: ChartPagerAdapter
    /**
     * Built on first use by showDatePicker and kept, so its three listeners are set once and later
     * calls only preload its state.
     */
    private var yearMonthPicker: DatePickerFragment? = null
    /**
     * Together with month, defines the period for timeMode 0 and 1; month is a zero-based Calendar
     * month and is set to -1 after a whole year is picked.
     */
    var year: Int = 0
    var month: Int = 0
    /**
     * Bounds of a custom range, read only when timeMode is 2; both start from
     * DateUtils.getDayZeroDate().
     */
    var startDate: Date = DateUtils.getDayZeroDate()
    var endDate: Date = DateUtils.getDayZeroDate()
    // 时间条件 0：按月查看， 1：按年查看， 2：区间
    var timeMode: Int = 0
    // 视图类型 0：饼图，1：曲线图，2：排行
    var displayMode: Int = 0
        /**
         * Readable from outside but changed only by the chart-tab clicks in onClick, each of which
         * is followed by loadData(false).
         */
        private set
    // 页面类型 0：总览，1：收入，2：支出
    var flowType: Int = 0
    // 子类型 1：全部收入，2：应收款，3：预收款，4：全部支出，5：应付款，6：预付款
    var subType = 0
    /**
     * These four adapters, pvdList and headView are lateinit and assigned in bindPage; touching
     * them before bindPage(0) has run throws UninitializedPropertyAccessException.
     */
    private lateinit var curveAdapter: CurveViewDataListAdapter
    private lateinit var pieAdapter: PieViewDataListAdapter
    private lateinit var rpTradeAdapter: RPTradeListAdapter
    private lateinit var barAdapter: BarViewListAdapter
    /**
     * The current page's list; the switchTo* helpers swap which of the four adapters it shows.
     */
    private lateinit var pvdList: RecyclerView
    /**
     * Header holding the pie and curve chart layouts and the share button; the pie, curve and
     * rp-trade views attach it as a list header, while the bar view does not.
     */
    private lateinit var headView: View
    /**
     * Cached type popup; its labels depend on flowType at the moment it is built, so page changes
     * clear it and showTypePopup builds a new one.
     */
    private var popupWindow: PopupWindow? = null

    override fun getLayoutRes(): Int = R.layout.fragment_analysis

    /**
     * Read from the host on every access. An entry beginning with "_noProject" makes the query
     * methods call their ProjectNull variants; the remaining entries are passed on as project ids.
     */
    private val selectedProjectIds: ArrayList<String>
        get() = hostFragment?.selectedProjectIds ?: ArrayList()

    /**
     * Used only by getTraderName to turn a trader id into a display name for the
     * receivable/prepaid ranking.
     */
    private val traderList: ArrayList<TraderItem>
        get() = hostFragment?.traderItems ?: ArrayList()

    /**
     * An entry beginning with "_noTrader" switches the queries to their TraderNull variants, the
     * same way the project prefix does.
     */
    private val selectedTraderIds: ArrayList<String>
        get() = hostFragment?.selectedTraderIds ?: ArrayList()

    /**
     * Passed unchanged to every TradeDao query and to the detail activities opened from list
     * items.
     */
    private val selectedBookIds: ArrayList<String>
        get() = hostFragment?.selectedBookIds ?: ArrayList()


    /**
     * Sync events and any trade add, batch, delete or edit event reload the current view with
     * totals; a RefreshEvent of type 1 goes through the dataReady polling instead.
     */
    override fun initListeners() {
        super.initListeners()
        BkApp.eventBus.observeEvents().`as`(createScope()).subscribe(Consumer {
            if (it is SyncDataEvent) {
                beforeRefresh()
                loadData(true)
            } else if (it is TradeEvent || it is TradeBatchEvent || it is TradeDeleteEvent || it is TradeEditEvent) {
                beforeRefresh()
                loadData(true)
            } else if (it is RefreshEvent && it.type == 1) {
                // Waits for the host's dataReady flag before reloading; RefreshEvent types other
                // than 1 are ignored here.
                waitForDataReadyAndRefresh()
            }
        })
    }

    /**
     * Sets up the pager, page listener and click targets. hostFragment is read before anything
     * loads, since the selection getters depend on it.
     */
    override fun onRootViewCreated(rootView: View) {
        this.rootView = rootView
        hostFragment = parentFragment as? FilterFragment
        pagerAdapter = ChartPagerAdapter(requireContext())
        rootView.findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        // Each page change rebinds that page's adapters, resets flowType and subType to the page
        // defaults (0/0, 1/1, 2/4) and reloads with totals; displayMode carries over between
        // pages.
        rootView.findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object :
            SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // bindPage runs before the state reset, so the loadData call below fills the newly
                // shown page's adapters rather than the previous page's.
                bindPage(position)
                when (position) {
                    0 -> {
                        flowType = 0
                        subType = 0
                        // The overview page has no receivable/prepaid split, so its type selector
                        // stays locked with the plain amount label.
                        disableTypeSelect()
                        rootView.findViewById<TextView>(R.id.sel_curve)?.visibility =
                            View.VISIBLE
                        // Dropping the cached popup makes the next showTypePopup build one whose
                        // labels match the new flowType.
                        popupWindow = null
                        loadData(true)
                    }
                    1 -> {
                        flowType = 1
                        subType = 1
                        // The type popup only applies to the pie and bar views; the curve view
                        // always loads every trade of the flow type.
                        if (displayMode == 0 || displayMode == 2) {
                            enableTypeSelect()
                        } else {
                            disableTypeSelect()
                        }
                        rootView.findViewById<TextView>(R.id.sel_curve)?.visibility =
                            View.VISIBLE
                        popupWindow = null
                        loadData(true)
                    }
                    2 -> {
                        flowType = 2
                        subType = 4
                        if (displayMode == 0 || displayMode == 2) {
                            enableTypeSelect()
                        } else {
                            disableTypeSelect()
                        }
                        rootView.findViewById<TextView>(R.id.sel_curve)?.visibility =
                            View.VISIBLE
                        popupWindow = null
                        loadData(true)
                    }
                    3 -> {
                        onFourthPageSelected()
                    }
                }
            }
        })
        // Binds page 0 before anything can call loadData, because the lateinit adapters are set
        // only here and in onPageSelected.
        bindPage(0)
        disableTypeSelect()
        hostFragment?.pagerTitle?.setupWithViewPager(
            rootView.findViewById(R.id.view_pager),
            false
        )
        rootView.findViewById<LinearLayout>(R.id.month_layout).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.sel_pie).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.sel_curve).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.sel_bar).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.total_money_desc_layout).setOnClickListener(this)
        // When ThemeChangedFragmentManager reports this fragment as changed, loading waits for the
        // host's filter data through waitForDataReady. The mark is then cleared, so later view
        // creations skip this path.
        if (ThemeChangedFragmentManager.isFragmentChanged("AnalysisFragment")) {
            waitForDataReady()
            ThemeChangedFragmentManager.markFragmentUnchanged("AnalysisFragment")
        }
    }

    /**
     * First load: sets the period to the current month, loads with totals and registers a host
     * filter callback, so each filter change reloads the current view with totals.
     */
    override fun loadData() {
        initCurrentMonth()
        loadData(true)
        hostFragment?.addFilterListener(object : RefreshCallback {
            override fun onRefresh() {
                loadData(true)
            }
        })
    }

    /**
     * month comes straight from Calendar, so it is zero-based, the same convention getDateRange
     * and the date picker use.
     */
    private fun initCurrentMonth() {
        val calendar = DateUtils.getZeroTimeCalendar()
        year = calendar.get(Calendar.YEAR)
        month = calendar.get(Calendar.MONTH)
        updateDateText()
    }

    // 切换到指定页面时，绑定该页面的列表、适配器与头部视图
    private fun bindPage(position: Int) {
        // Looks up the page's list and its adapters by the list's tag and installs the item click
        // listeners. The pie adapter becomes the list adapter at once, so a freshly bound page
        // shows the pie list until a loader switches it.
        pvdList = pagerAdapter.getRecyclerViews()[position]
        val tag = pvdList.tag as String
        // Each lookup returns early when the tag has no entry, which leaves the remaining fields
        // bound to the previous page.
        pieAdapter = pagerAdapter.getPieAdapters()[tag] ?: return
        pieAdapter.setOnItemClickListener { _, _, index -> onPieItemClick(index) }
        pvdList.adapter = pieAdapter
        curveAdapter = pagerAdapter.getCurveAdapters()[tag] ?: return
        curveAdapter.setOnItemClickListener { _, _, index -> onCurveItemClick(index) }
        rpTradeAdapter = pagerAdapter.getTradeAdapters()[tag] ?: return
        rpTradeAdapter.setOnItemClickListener { _, _, index -> onRpTradeItemClick(index) }
        barAdapter = pagerAdapter.getBarAdapters()[tag] ?: return
        barAdapter.setOnItemClickListener { _, _, index -> onBarItemClick(index) }
        headView = pagerAdapter.getHeaderViews()[tag] ?: return
        // The share button in every page header routes to onClick, which shares the list of the
        // bound page.
        headView.findViewById<View>(R.id.share_view).setOnClickListener(this)
        pieView = headView.findViewById(R.id.pie_view)
        curveView = headView.findViewById(R.id.curve_view)
    }

    /**
     * Opens the trade list behind one pie slice for the current period and filters. On the
     * overview page the two slices come from showTotalData, so their names decide the trade type.
     */
    private fun onPieItemClick(position: Int) {
        val item = pieAdapter.getItem(position)
        if (item != null) {
            val startTime = getDateRange()[0]
            val endTime = getDateRange()[1]
            // pageType separates the overview (0) from the income and expense pages (1). tradeType
            // is 0 for income and 1 for expense, so flowType 1 maps to 0 and flowType 2 maps to 1.
            val pageType = if (flowType == 0) 0 else 1
            val tradeType = when (flowType) {
                0 -> {
                    // These names match the two slices built in showTotalData; any other name on
                    // the overview page throws.
                    when (item.name) {
                        "总收入" -> 0
                        "总支出" -> 1
                        else -> throw IllegalArgumentException("unKnown type")
                    }
                }
                1 -> 0
                else -> 1
            }
            startActivity(
                PvdTradeActivity.buildIntent(
                    item, selectedBookIds, selectedProjectIds, selectedTraderIds,
                    startTime, endTime, pageType, tradeType
                )
            )
        }
    }

    /**
     * Opens the trades of one curve point; item.date is the point's start date, and item.timeType
     * is stamped on it by showCurveData.
     */
    private fun onCurveItemClick(position: Int) {
        val item = curveAdapter.getItem(position) ?: return
        val timeType = item.timeType
        val startTime = item.date
        // A day point (timeType 3) covers that single day. Otherwise the point is a month: the 1st
        // of a 30-day month plus one month lands on the 1st of the next month, and minus one day
        // gives the 30th as the end.
        val endTime = if (timeType == 3) {
            startTime
        } else {
            val calendar = DateUtils.getZeroTimeCalendar()
            calendar.time = DateUtils.parseDate(startTime)
            calendar.add(Calendar.MONTH, 1)
            calendar.add(Calendar.DAY_OF_MONTH, -1)
            DateUtils.formatDate(calendar.time)
        }
        // Overview points cover both income (0) and expense (1), the same tradeTypes loadData
        // passes to loadCurveViewData.
        val tradeTypes = when (flowType) {
            0 -> arrayListOf(0, 1)
            1 -> arrayListOf(0)
            else -> arrayListOf(1)
        }
        startActivity(
            CvdTradeActivity.createIntent(
                selectedBookIds, selectedProjectIds, selectedTraderIds,
                startTime, endTime, tradeTypes
            )
        )
    }

    /**
     * Rows of the receivable/prepaid list open the detail of their underlying trade.
     */
    private fun onRpTradeItemClick(position: Int) {
        val item = rpTradeAdapter.getItem(position) ?: return
        startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(item.tid))
    }

    /**
     * Opens the trades behind one ranking row; rows with itemType 0 or without data open nothing.
     */
    private fun onBarItemClick(position: Int) {
        val item = barAdapter.getItem(position) ?: return
        if (item.itemType == 0) {
            return
        }
        val data = item.data ?: return
        val startTime = getDateRange()[0]
        val endTime = getDateRange()[1]
        // Plain rankings (overview, or subType 1 or 4) open the trader's trades. Receivable and
        // prepaid rankings open the unfinished-trade list with the code that loadRpTradeBarData
        // used: subType 2→1, 3→2, 5→4 and 6→5.
        when (flowType) {
            0 -> {
                openBarTrades(data, startTime, endTime)
            }
            1 -> {
                when (subType) {
                    1 -> openBarTrades(data, startTime, endTime)
                    2 -> openUnfinishedRpTrades(data, startTime, endTime, 1)
                    3 -> openUnfinishedRpTrades(data, startTime, endTime, 2)
                }
            }
            2 -> {
                when (subType) {
                    4 -> openBarTrades(data, startTime, endTime)
                    5 -> openUnfinishedRpTrades(data, startTime, endTime, 4)
                    6 -> openUnfinishedRpTrades(data, startTime, endTime, 5)
                }
            }
        }
    }

    /**
     * The trade type comes from the row itself, so on the overview page one call serves both
     * income rows and expense rows.
     */
    private fun openBarTrades(data: BarViewListData, startTime: String, endTime: String) {
        startActivity(
            BvdTradeActivity.newIntent(
                data, selectedBookIds, selectedProjectIds, startTime, endTime, data.tradeType
            )
        )
    }

    /**
     * traderId and name are asserted non-null. loadRpTradeBarData fills both on every row it
     * builds, using "_noTrader" and "不记名" for trades without a trader.
     */
    private fun openUnfinishedRpTrades(data: BarViewListData, startTime: String, endTime: String, tradeType: Int) {
        startActivity(
            RPTradeUnFinishActivity.createFormIntent(
                selectedBookIds, selectedProjectIds, data.traderId!!, data.name!!,
                startTime, endTime, tradeType
            )
        )
    }

    /**
     * Shows the period picker preloaded from the current state. Each listener sets timeMode (0
     * month, 1 year, 2 range), stores the choice, updates the label and reloads with totals.
     */
    private fun showDatePicker() {
        // Created only once; the listeners write back through this@AnalysisFragment, so the reused
        // picker keeps updating this fragment.
        if (yearMonthPicker == null) {
            yearMonthPicker = DatePickerFragment().apply {
                setYearMonthListener(object : DatePickerFragment.YearMonthListener {
                    override fun onYearMonthSelected(selectYear: Int, selectMonth: Int) {
                        this@AnalysisFragment.timeMode = 0
                        this@AnalysisFragment.year = selectYear
                        this@AnalysisFragment.month = selectMonth
                        this@AnalysisFragment.updateDateText()
                        this@AnalysisFragment.loadData(true)
                    }
                })
                setYearListener(object : DatePickerFragment.YearListener {
                    override fun onYearSelected(selectYear: Int) {
                        this@AnalysisFragment.timeMode = 1
                        this@AnalysisFragment.year = selectYear
                        // month -1 marks year mode; getDateRange ignores month when timeMode is 1.
                        this@AnalysisFragment.month = -1
                        this@AnalysisFragment.updateDateText()
                        this@AnalysisFragment.loadData(true)
                    }
                })
                setDateRangeListener(object : DatePickerFragment.DateRangeListener {
                    override fun onDateRangeSelected(startDate: Date, endEnd: Date) {
                        this@AnalysisFragment.timeMode = 2
                        this@AnalysisFragment.startDate = startDate
                        this@AnalysisFragment.endDate = endEnd
                        this@AnalysisFragment.updateDateText()
                        this@AnalysisFragment.loadData(true)
                    }
                })
            }
        }
        // Every mode fills all three picker tabs, so each tab of the dialog starts from a period
        // consistent with the current one. In month mode, for example, the range tab runs from the
        // 1st to the last day of that month.
        when (timeMode) {
            0 -> {
                yearMonthPicker!!.setYearMonth(year, month)
                yearMonthPicker!!.setSelectedYear(year)
                val calendar = DateUtils.getZeroTimeCalendar()
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                val startDate = calendar.time
                calendar.add(Calendar.MONTH, 1)
                calendar.add(Calendar.DAY_OF_MONTH, -1)
                val endDate = calendar.time
                yearMonthPicker!!.setDateRange(startDate, endDate)
            }
            // Year mode preselects January of that year and a range from the 1st of January to the
            // 31st of December.
            1 -> {
                yearMonthPicker!!.setSelectedYear(year)
                val calendar = DateUtils.getZeroTimeCalendar()
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, 0)
                yearMonthPicker!!.setYearMonth(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH)
                )
                calendar.set(Calendar.MONTH, 0)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                val startDate = calendar.time
                calendar.set(Calendar.MONTH, 11)
                calendar.set(Calendar.DAY_OF_MONTH, 31)
                val endDate = calendar.time
                yearMonthPicker!!.setDateRange(startDate, endDate)
            }
            // Range mode points the month and year tabs at the year and month of the range start.
            2 -> {
                yearMonthPicker!!.setDateRange(startDate, endDate)
                val calendar = DateUtils.getZeroTimeCalendar()
                calendar.time = startDate
                yearMonthPicker!!.setSelectedYear(calendar.get(Calendar.YEAR))
                yearMonthPicker!!.setYearMonth(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH)
                )
            }
        }
        // The arguments are replaced on every show, so the picker always receives the current
        // timeMode under "SHOW_TYPE".
        val args = Bundle()
        args.putInt(
            "SHOW_TYPE",
            timeMode
        )
        yearMonthPicker?.arguments = args
        yearMonthPicker?.show(requireActivity().supportFragmentManager, "YearMonthPickerDialog")
    }

    /**
     * Writes the period label and adjusts its text size and the padding of the chart-tab row; the
     * context check skips all of this while the fragment is not attached.
     */
    private fun updateDateText() {
        if (context == null) {
            return
        }
        if (timeMode == 2) {
            // A one-day range prints a single date at 15sp with 35dp left padding, the same layout
            // as month and year mode. A longer range prints both dates at 12sp with only 16dp of
            // left padding.
            if (startDate == endDate) {
                rootView?.findViewById<TextView>(R.id.year_month)?.text = DateUtils.formatDateWithPattern(startDate, "yyyy.MM.dd")
                rootView?.findViewById<TextView>(R.id.year_month)?.textSize = 15f
                rootView?.findViewById<View>(R.id.curve_pie_layout)?.setPadding(
                    SizeUtils.dp2px(35f), 0,
                    SizeUtils.dp2px(16f), 0
                )
            } else {
                val text = DateUtils.formatDateWithPattern(startDate, "yyyy.MM.dd") + "-" + DateUtils.formatDateWithPattern(endDate, "yyyy.MM.dd")
                rootView?.findViewById<TextView>(R.id.year_month)?.text = text
                rootView?.findViewById<TextView>(R.id.year_month)?.textSize = 12f
                rootView?.findViewById<View>(R.id.curve_pie_layout)?.setPadding(
                    SizeUtils.dp2px(16f), 0,
                    SizeUtils.dp2px(16f), 0
                )
            }
        } else {
            // Month mode pins the day to 1. Without that, a calendar standing on the 31st and set
            // to a 30-day month would roll over into the following month.
            val calendar = DateUtils.getZeroTimeCalendar()
            if (timeMode == 1) {
                calendar.set(Calendar.YEAR, year)
                rootView?.findViewById<TextView>(R.id.year_month)?.text = DateUtils.formatDateWithPattern(calendar.time, "yyyy年")
            } else {
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                rootView?.findViewById<TextView>(R.id.year_month)?.text = DateUtils.formatDateWithPattern(calendar.time, "yyyy.MM")
            }
            rootView?.findViewById<TextView>(R.id.year_month)?.textSize = 15f
            rootView?.findViewById<View>(R.id.curve_pie_layout)?.setPadding(
                SizeUtils.dp2px(35f), 0,
                SizeUtils.dp2px(16f), 0
            )
        }
    }

    /**
     * Switches the list to the bar adapter, reads the date range once so that query and display
     * agree, and hands the built rows to barAdapter; failures are only logged.
     */
    private fun loadBarViewData() {
        val groupId = BkApp.currGroupId()
        val today = DateUtils.formatToday()
        val dao = BkDb.getInstance().tradeDao()
        switchToBarView()
        val timeList = getDateRange()
        // Single.create runs queryBarData, which delivers its result through the emitter; an
        // exception thrown inside it reaches the error callback.
        Single.create<List<BarViewListItem>> {
            queryBarData(it, dao, groupId, today, timeList[0], timeList[1])
        }.applySingleSchedulers()
            .`as`(createScope())
            .subscribe({
                barAdapter.setNewData(it)
            }, {
                LogUtils.e("loadBarViewData failed->", it)
            })
    }

    /**
     * Builds the ranking rows for the current flowType. Results of up to eight TradeDao calls are
     * concatenated and merged per trader, then turned into BarViewListItem rows carrying percent,
     * bar length and color.
     */
    private fun queryBarData(emitter: SingleEmitter<List<BarViewListItem>>, dao: TradeDao, groupId: String, today: String, startTime: String, endTime: String) {
        val formBars: MutableList<BarViewListData> = mutableListOf()
        val projectIdList = ArrayList<String>()
        var projectIdSelectedNull: String? = null
        // Splits the selections: a "_noProject" entry only sets a flag, and the last one seen
        // wins, while every other entry goes into the id list. The trader loop below does the same
        // with "_noTrader".
        for (id in selectedProjectIds) {
            if (id.startsWith("_noProject")) {
                projectIdSelectedNull = id
            } else {
                projectIdList.add(id)
            }
        }
        val traderIdList = ArrayList<String>()
        var traderIdSelectedNull: String? = null
        for (id in selectedTraderIds) {
            if (id.startsWith("_noTrader")) {
                traderIdSelectedNull = id
            } else {
                traderIdList.add(id)
            }
        }
        // The project side (none / listed ids) and the trader side (none / listed ids) combine
        // into up to four query variants whose results add up. If one side has neither the flag
        // nor ids, no query runs and the ranking is empty.
        if (projectIdSelectedNull != null) {
            if (traderIdSelectedNull != null) {
                // (项目空,往来空)
                if (flowType == 0 || flowType == 1) {
                    // The last argument is the trade type. Income (0) is queried on the overview
                    // and income pages; expense (1) is queried on the overview and expense pages.
                    formBars += dao.getFormBarDataWithProjectNullTraderNull(groupId, today, selectedBookIds, startTime, endTime, 0).blockingGet()
                }
                if (flowType == 0 || flowType == 2) {
                    formBars += dao.getFormBarDataWithProjectNullTraderNull(groupId, today, selectedBookIds, startTime, endTime, 1).blockingGet()
                }
            }
            if (traderIdList.isNotEmpty()) {
                // (项目空，往来非空)
                if (flowType == 0 || flowType == 1) {
                    formBars += dao.getFormBarDataWithProjectNullTraderNotNull(groupId, today, selectedBookIds, traderIdList, startTime, endTime, 0).blockingGet()
                }
                if (flowType == 0 || flowType == 2) {
                    formBars += dao.getFormBarDataWithProjectNullTraderNotNull(groupId, today, selectedBookIds, traderIdList, startTime, endTime, 1).blockingGet()
                }
            }
        }

        if (projectIdList.isNotEmpty()) {
            if (traderIdSelectedNull != null) {
                // （项目非空，往来空）
                if (flowType == 0 || flowType == 1) {
                    formBars += dao.getFormBarDataWithProjectNotNullTraderNull(groupId, today, selectedBookIds, projectIdList, startTime, endTime, 0).blockingGet()
                }
                if (flowType == 0 || flowType == 2) {
                    formBars += dao.getFormBarDataWithProjectNotNullTraderNull(groupId, today, selectedBookIds, projectIdList, startTime, endTime, 1).blockingGet()
                }
            }
            if (traderIdList.isNotEmpty()) {
                // （项目非空，往来非空）
                if (flowType == 0 || flowType == 1) {
                    formBars += dao.getFormBarDataWithProjectTrader(groupId, today, selectedBookIds, projectIdList, traderIdList, startTime, endTime, 0).blockingGet()
                }
                if (flowType == 0 || flowType == 2) {
                    formBars += dao.getFormBarDataWithProjectTrader(groupId, today, selectedBookIds, projectIdList, traderIdList, startTime, endTime, 1).blockingGet()
                }
            }
        }
        val itemList = mutableListOf<BarViewListItem>()
        // color_rp_trade supplies the bar colors. The overview uses indices 0–2 for income and 3–5
        // for expense, and the other pages cycle through the array.
        val colors = BkApp.appContext.resources.getIntArray(R.array.color_rp_trade)
        // Overview: income and expense rows are ranked separately, each under its own header item,
        // and at most three rows are kept per side.
        if (flowType == 0) {
            // 总览只显示收入、支出各前三的数据
            val collectForms = ArrayList<BarViewListData>()
            val paymentForms = ArrayList<BarViewListData>()
            for (item in formBars) {
                if (item.tradeType == 0) {
                    // 收入
                    collectForms.add(item)
                } else {
                    // 支出
                    paymentForms.add(item)
                }
            }
            if (collectForms.isNotEmpty()) {
                // Merges the rows of each trader. The LinkedHashMap keeps first-seen order, a null
                // traderId is a key like any other, and the first row of each group absorbs the
                // others' money in place: trader rows of 100 and 50 become one row of 150.
                val hs = LinkedHashMap<String?, ArrayList<BarViewListData>>()
                collectForms.forEach {
                    val list = hs[it.traderId]
                    if (list != null) {
                        list.add(it)
                    } else {
                        hs[it.traderId] = ArrayList<BarViewListData>().apply {
                            add(it)
                        }
                    }
                }
                val newCollectForms = ArrayList<BarViewListData>()
                for (item in hs.entries) {
                    val list = item.value
                    val first = list[0]
                    list.forEachIndexed { index, barViewListData ->
                        if (index > 0) {
                            first.money = first.money + barViewListData.money
                        }
                    }
                    newCollectForms.add(first)
                }
                // Highest income comes first, so the first three rows are the top three.
                newCollectForms.sortByDescending { it.money }
                itemList.add(BarViewListItem("收入Top3"))
                var totalMoney = 0.0
                for (item in newCollectForms) {
                    totalMoney += item.money
                }
                var maxValue = 0f
                for (i in newCollectForms.indices) {
                    val form = newCollectForms[i]
                    // percent is the share of all income, not just of the three shown rows, and
                    // barPercent is relative to the first row. With 500, 300, 200 and 100, the
                    // second row gets 300/1100 ≈ 0.27 and a bar of 300/500 = 0.6.
                    if (i < 3) {
                        form.percent = (form.money / totalMoney).toFloat()
                        form.colorInt = colors[i]
                        if (i == 0) {
                            maxValue = form.money.toFloat()
                        }
                        form.barPercent = (form.money / maxValue).toFloat()
                        itemList.add(BarViewListItem(null, form))
                    } else {
                        break
                    }
                }
            }
            if (paymentForms.isNotEmpty()) {
                val hs = LinkedHashMap<String?, ArrayList<BarViewListData>>()
                paymentForms.forEach {
                    val list = hs[it.traderId]
                    if (list != null) {
                        list.add(it)
                    } else {
                        hs[it.traderId] = ArrayList<BarViewListData>().apply {
                            add(it)
                        }
                    }
                }
                val newPaymentForms = ArrayList<BarViewListData>()
                for (item in hs.entries) {
                    val list = item.value
                    val first = list[0]
                    list.forEachIndexed { index, barViewListData ->
                        if (index > 0) {
                            first.money = first.money + barViewListData.money
                        }
                    }
                    newPaymentForms.add(first)
                }
                // Expense rows sort ascending by money, so the three kept rows are the lowest
                // money values, and the first of them sets maxValue.
                newPaymentForms.sortBy { it.money }
                itemList.add(BarViewListItem("支出Top3"))
                var totalMoney = 0.0
                for (item in newPaymentForms) {
                    totalMoney += item.money
                }
                var maxValue = 0f
                for (i in newPaymentForms.indices) {
                    val form = newPaymentForms[i]
                    if (i < 3) {
                        form.percent = (form.money / totalMoney).toFloat()
                        // Expense rows take color indices 3 to 5, after the three income colors.
                        form.colorInt = colors[i + 3]
                        if (i == 0) {
                            maxValue = form.money.toFloat()
                        }
                        form.barPercent = (form.money / maxValue).toFloat()
                        itemList.add(BarViewListItem(null, form))
                    } else {
                        break
                    }
                }
            }
        } else {
            // 收入、支出全部显示
            var maxValue = 0f
            // Income and expense pages: rows are merged per trader the same way, every row is
            // shown, and no header item is added.
            val hs = LinkedHashMap<String?, ArrayList<BarViewListData>>()
            formBars.forEach {
                val list = hs[it.traderId]
                if (list != null) {
                    list.add(it)
                } else {
                    hs[it.traderId] = ArrayList<BarViewListData>().apply {
                        add(it)
                    }
                }
            }
            val formDataList = ArrayList<BarViewListData>()
            for (item in hs.entries) {
                val list = item.value
                val first = list[0]
                list.forEachIndexed { index, barViewListData ->
                    if (index > 0) {
                        first.money = first.money + barViewListData.money
                    }
                }
                formDataList.add(first)
            }
            // Income ranks descending and expense ascending, the same orders the overview uses.
            if (flowType == 1) {
                formDataList.sortByDescending { it.money }
            } else {
                formDataList.sortBy { it.money }
            }
            var totalMoney = 0.0
            for (item in formDataList) {
                totalMoney += item.money
            }

            for (i in formDataList.indices) {
                val form = formDataList[i]
                // Colors cycle through the array, so rows beyond its length reuse colors from the
                // start.
                form.colorInt = colors[i % colors.size]
                form.percent = (form.money / totalMoney).toFloat()
                if (i == 0) {
                    maxValue = form.money.toFloat()
                }
                form.barPercent = (form.money / maxValue).toFloat()
                itemList.add(BarViewListItem(null, form))
            }
        }
        emitter.onSuccess(itemList)
    }

    /**
     * Loads the curve view for the given trade types. The range is read once and passed both to
     * the query and to showCurveData, so the axis matches the queried data.
     */
    @SuppressLint("CheckResult", "AutoDispose")
    private fun loadCurveViewData(tradeTypes: List<Int>) {
        val groupId = BkApp.currGroupId()
        val today = DateUtils.formatToday()
        val dao = BkDb.getInstance().tradeDao()
        switchToCurveView()
        val timeList = getDateRange()
        Single.create<List<CurvePoint>> {
                queryCurveData(dao, groupId, today, timeList[0], timeList[1], tradeTypes, it)
            }.applySingleSchedulers()
            .`as`(createScope())
            .subscribe({
                showCurveData(tradeTypes, timeList[0], timeList[1], it)
            }, {
                LogUtils.e("loadCurveViewTotalData failed->", it)
            })
    }

    /**
     * Collects curve points for the current filters at the granularity of getCurveTimeType, using
     * one DAO call per project/trader combination. Points that share a date are then merged by
     * summing their money.
     */
    private fun queryCurveData(dao: TradeDao, groupId: String, today: String, startTime: String, endTime: String, tradeTypes: List<Int>, emitter: SingleEmitter<List<CurvePoint>>) {
        val pointDataImpls: MutableList<CurvePoint> = mutableListOf()
        val projectIdList = ArrayList<String>()
        var projectIdSelectedNull: String? = null
        for (id in selectedProjectIds) {
            if (id.startsWith("_noProject")) {
                projectIdSelectedNull = id
            } else {
                projectIdList.add(id)
            }
        }
        val traderIdList = ArrayList<String>()
        var traderIdSelectedNull: String? = null
        for (id in selectedTraderIds) {
            if (id.startsWith("_noTrader")) {
                traderIdSelectedNull = id
            } else {
                traderIdList.add(id)
            }
        }
        // The granularity picks the ByYear (1), ByMonth (2) or ByDay (3) query family, the same
        // codes showCurveData maps to axis units.
        val timeType = getCurveTimeType()
        if (projectIdSelectedNull != null) {
            when (timeType) {
                1 -> {
                    if (traderIdSelectedNull != null) {
                        // (项目空,往来空)
                        pointDataImpls.addAll(dao.getCurveListDataByYearWithProjectNullTraderNull(groupId, today, selectedBookIds, startTime, endTime, tradeTypes).blockingGet())
                    }
                    if (traderIdList.isNotEmpty()) {
                        // (项目空，往来非空)
                        pointDataImpls.addAll(dao.getCurveListDataByYearWithProjectNullTraderNotNull(groupId, today, selectedBookIds, traderIdList, startTime, endTime, tradeTypes).blockingGet())
                    }
                }
                2 -> {
                    if (traderIdSelectedNull != null) {
                        // (项目空,往来空)
                        pointDataImpls.addAll(dao.getCurveListDataByMonthWithProjectNullTraderNull(groupId, today, selectedBookIds, startTime, endTime, tradeTypes).blockingGet())
                    }
                    if (traderIdList.isNotEmpty()) {
                        // (项目空，往来非空)
                        pointDataImpls.addAll(dao.getCurveListDataByMonthWithProjectNullTraderNotNull(groupId, today, selectedBookIds, traderIdList, startTime, endTime, tradeTypes).blockingGet())
                    }
                }
                3 -> {
                    if (traderIdSelectedNull != null) {
                        // (项目空,往来空)
                        pointDataImpls.addAll(dao.getCurveListDataByDayWithProjectNullTraderNull(groupId, today, selectedBookIds, startTime, endTime, tradeTypes).blockingGet())
                    }
                    if (traderIdList.isNotEmpty()) {
                        // (项目空，往来非空)
                        pointDataImpls.addAll(dao.getCurveListDataByDayWithProjectNullTraderNotNull(groupId, today, selectedBookIds, traderIdList, startTime, endTime, tradeTypes).blockingGet())
                    }
                }
            }
        }

        if (projectIdList.isNotEmpty()) {
            when (timeType) {
                1 -> {
                    if (traderIdSelectedNull != null) {
                        // （项目非空，往来空）
                        pointDataImpls.addAll(dao.getCurveListDataByYearProjectNotNullTraderNull(groupId, today, selectedBookIds, projectIdList, startTime, endTime, tradeTypes).blockingGet())
                    }
                    if (traderIdList.isNotEmpty()) {
                        // （项目非空，往来非空）
                        pointDataImpls.addAll(dao.getCurveListDataByYearProjectNotNullTraderNotNull(groupId, today, selectedBookIds, projectIdList, traderIdList, startTime, endTime, tradeTypes).blockingGet())
                    }
                }
                2 -> {
                    if (traderIdSelectedNull != null) {
                        // （项目非空，往来空）
                        pointDataImpls.addAll(dao.getCurveListDataByMonthProjectNotNullTraderNull(groupId, today, selectedBookIds, projectIdList, startTime, endTime, tradeTypes).blockingGet())
                    }
                    if (traderIdList.isNotEmpty()) {
                        // （项目非空，往来非空）
                        pointDataImpls.addAll(dao.getCurveListDataByMonthProjectNotNullTraderNotNull(groupId, today, selectedBookIds, projectIdList, traderIdList, startTime, endTime, tradeTypes).blockingGet())
                    }
                }
                3 -> {
                    if (traderIdSelectedNull != null) {
                        // （项目非空，往来空）
                        pointDataImpls.addAll(dao.getCurveListDataByDayProjectNotNullTraderNull(groupId, today, selectedBookIds, projectIdList, startTime, endTime, tradeTypes).blockingGet())
                    }
                    if (traderIdList.isNotEmpty()) {
                        // （项目非空，往来非空）
                        pointDataImpls.addAll(dao.getCurveListDataByDayProjectNotNullTraderNotNull(groupId, today, selectedBookIds, projectIdList, traderIdList, startTime, endTime, tradeTypes).blockingGet())
                    }
                }
            }
        }
        // Different query variants can return the same date; those points collapse into the first
        // one, whose money becomes the sum, in first-seen order. Sorting happens later, in
        // showCurveData.
        val hs = LinkedHashMap<String?, ArrayList<CurvePoint>>()
        pointDataImpls.forEach {
            val list = hs[it.date]
            if (list != null) {
                list.add(it)
            } else {
                hs[it.date] = ArrayList<CurvePoint>().apply {
                    add(it)
                }
            }
        }
        val formDataList = mutableListOf<CurvePoint>()
        for (item in hs.entries) {
            val list = item.value
            val first = list[0]
            list.forEachIndexed { index, curvePoint ->
                if (index > 0) {
                    first.money = first.money + curvePoint.money
                }
            }
            formDataList.add(first)
        }
        emitter.onSuccess(formDataList)
    }

    /**
     * Draws the curve and fills the list. An empty result only clears the list, and the curve view
     * keeps what it showed before.
     */
    private fun showCurveData(tradeTypes: List<Int>, startTime: String, endTime: String, list: List<CurvePoint>) {
        if (list.isEmpty()) {
            curveAdapter.setNewData(list)
        } else {
            // Sorts the points in place by CurvePoint's natural order; both CurveUtil and the list
            // receive that order.
            Collections.sort(list)
            val timeType = getCurveTimeType()
            // x 轴单位
            val xUnit = when (timeType) {
                // The axis unit runs opposite to timeType: 1→3, 2→2 and 3→1. Any other value
                // throws.
                1 -> 3
                2 -> 2
                3 -> 1
                else -> {
                    throw IllegalArgumentException("unKnown timeType")
                }
            }
            // This local flowType shadows the field and is rebuilt from tradeTypes: [0,1] gives 0,
            // [0] gives 1 and [1] gives 2, the same codes loadData used to choose them.
            val flowType = if (tradeTypes.size == 2) 0 else if (tradeTypes[0] == 0) 1 else 2
            val result = CurveUtil.buildCurveData(
                list,
                DateUtils.parseDate(startTime),
                DateUtils.parseDate(endTime),
                xUnit,
                flowType
            ).blockingGet()
            curveView?.setLineTypes(result!!.lineTypes)
            curveView?.setLineDatas(result!!.lineDatas, result.lineExtras)
            curveView?.setXAxis(result!!.xAxis)

            // Each point is stamped with the granularity, so onCurveItemClick can tell a day point
            // from a month point.
            for (item in list) {
                item.timeType = timeType
            }
            curveAdapter.setNewData(list)
        }
    }

    /**
     * Chooses the figure for the total_money label: the overview adds the income and expense
     * totals, and the income and expense pages show only their own.
     */
    private fun showTotalMoney(collectFormTotal: TotalData, paymentFormTotal: TotalData) {
        val collectMoney = collectFormTotal.totalMoney
        val paymentMoney = paymentFormTotal.totalMoney
        rootView?.findViewById<TextView>(R.id.total_money)?.text = when (flowType) {
            0 -> BkUtil.formatMoney(collectMoney + paymentMoney)
            1 -> BkUtil.formatMoney(collectMoney)
            else -> BkUtil.formatMoney(paymentMoney)
        }
    }

    /**
     * Only swaps the adapter and highlights the bar tab; unlike the other switch helpers, it
     * leaves headView out of the list.
     */
    private fun switchToBarView() {
        pvdList.adapter = barAdapter
        rootView?.findViewById<TextView>(R.id.sel_pie)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_normal))
        rootView?.findViewById<TextView>(R.id.sel_curve)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_normal))
        rootView?.findViewById<TextView>(R.id.sel_bar)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_selected))
        rootView?.findViewById<TextView>(R.id.sel_pie)?.setBackgroundResource(R.drawable.bg_sel_pie_normal)
        rootView?.findViewById<TextView>(R.id.sel_curve)?.setBackgroundResource(R.drawable.bg_sel_curve_normal)
        rootView?.findViewById<TextView>(R.id.sel_bar)?.setBackgroundResource(R.drawable.bg_sel_bar_selected)
    }

    /**
     * Central dispatcher on displayMode, flowType and subType. refreshTotal asks for the total
     * label to be recomputed; with false, only loaders that write the label themselves change it.
     * The chart-tab clicks and the receivable/prepaid popup entries pass false.
     */
    private fun loadData(refreshTotal: Boolean) {
        when (displayMode) {
            0 -> { // 饼图
                when (flowType) {
                    // 总览
                    0 -> {
                        // The overview pie is the two-slice income/expense pie built by
                        // showTotalData, so this branch ignores both refreshTotal and subType.
                        loadTotalData()
                    }
                    // 收入
                    1 -> {
                        when (subType) {
                            // 全部
                            1 -> {
                                if (refreshTotal) {
                                    loadTotalData(true)
                                }
                                loadPieViewData(0)
                            }
                            // 应收款
                            2 -> {
                                // The receivable and prepaid codes (1 and 2 for income, 4 and 5
                                // for expense) go straight to the DAO as tradeType.
                                loadRpTradePieData(1)
                            }
                            // 预收款
                            3 -> {
                                loadRpTradePieData(2)
                            }
                        }
                    }
                    // 支出
                    2 -> {
                        when (subType) {
                            // 全部
                            4 -> {
                                if (refreshTotal) {
                                    loadTotalData(true)
                                }
                                loadPieViewData(1)
                            }
                            // 应付款
                            5 -> {
                                loadRpTradePieData(4)
                            }
                            // 预付款
                            6 -> {
                                loadRpTradePieData(5)
                            }
                        }
                    }
                }
            }
            1 -> { // 曲线图
                // loadTotalData switches to the pie view, so it has to run before
                // loadCurveViewData, which then switches to the curve view. In the reverse order
                // the list would end up on the pie adapter.
                if (refreshTotal) {
                    loadTotalData(true)
                }
                when (flowType) {
                    0 -> {
                        loadCurveViewData(listOf(0, 1))
                    }
                    1 -> {
                        loadCurveViewData(listOf(0))
                    }
                    2 -> {
                        loadCurveViewData(listOf(1))
                    }
                }
            }
            else -> { // 排行
                when (flowType) {
                    // 总览
                    0 -> {
                        // Same order as in the curve branch: the total load switches to the pie
                        // view, and loadBarViewData then switches to the bar view.
                        if (refreshTotal) {
                            loadTotalData(true)
                        }
                        loadBarViewData()
                    }
                    1 -> {
                        when (subType) {
                            // 全部
                            1 -> {
                                if (refreshTotal) {
                                    loadTotalData(true)
                                }
                                loadBarViewData()
                            }
                            // 应收款
                            2 -> {
                                loadRpTradeBarData(1)
                            }
                            // 预收款
                            3 -> {
                                loadRpTradeBarData(2)
                            }
                        }
                    }
                    2 -> {
                        when (subType) {
                            // 全部
                            4 -> {
                                if (refreshTotal) {
                                    loadTotalData(true)
                                }
                                loadBarViewData()
                            }
                            // 应付款
                            5 -> {
                                loadRpTradeBarData(4)
                            }
                            // 预付款
                            6 -> {
                                loadRpTradeBarData(5)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves headView into the curve adapter's header and shows the curve layout inside it.
     * Existing headers are removed first, and the view goes through BkUtil.removeFromParent
     * because an Android view can have only one parent.
     */
    private fun switchToCurveView() {
        curveAdapter.removeAllHeaderView()
        curveAdapter.addHeaderView(BkUtil.removeFromParent(headView))
        pvdList.adapter = curveAdapter
        headView.findViewById<View>(R.id.pie_view_layout).visibility = View.GONE
        headView.findViewById<View>(R.id.curve_view_layout).visibility = View.VISIBLE
        rootView?.findViewById<TextView>(R.id.sel_pie)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_normal))
        rootView?.findViewById<TextView>(R.id.sel_curve)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_selected))
        rootView?.findViewById<TextView>(R.id.sel_bar)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_normal))
        rootView?.findViewById<TextView>(R.id.sel_pie)?.setBackgroundResource(R.drawable.bg_sel_pie_normal)
        rootView?.findViewById<TextView>(R.id.sel_curve)?.setBackgroundResource(R.drawable.bg_sel_curve_selected)
        rootView?.findViewById<TextView>(R.id.sel_bar)?.setBackgroundResource(R.drawable.bg_sel_bar_normal)
    }

    /**
     * Loads the pie for one trade type (0 income, 1 expense); on error it shows the "读取失败" toast
     * as well as logging.
     */
    @SuppressLint("Range")
    private fun loadPieViewData(tradeType: Int) {
        val groupId = BkApp.currGroupId()
        val today = DateUtils.formatToday()
        val dao = BkDb.getInstance().tradeDao()
        switchToPieView()
        val timeList = getDateRange()
        Single.create<List<PieViewListData>> {
            queryPieData(dao, groupId, today, timeList[0], timeList[1], tradeType, it)
        }.applySingleSchedulers()
            .`as`(createScope())
            .subscribe({
                showPieData(it)
            }, {
                showFragmentToast("读取失败")
                LogUtils.e("getFormPieData failed->", it)
            })
    }

    /**
     * Moves the header the same way as switchToCurveView, but into pieAdapter and with the pie
     * layout visible. loadTotalData also calls it, so the header is re-attached on every total
     * load.
     */
    private fun switchToPieView() {
        pieAdapter.removeAllHeaderView()
        pieAdapter.addHeaderView(BkUtil.removeFromParent(headView))
        pvdList.adapter = pieAdapter
        headView.findViewById<View>(R.id.pie_view_layout).visibility = View.VISIBLE
        headView.findViewById<View>(R.id.curve_view_layout).visibility = View.GONE
        rootView?.findViewById<TextView>(R.id.sel_pie)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_selected))
        rootView?.findViewById<TextView>(R.id.sel_curve)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_normal))
        rootView?.findViewById<TextView>(R.id.sel_bar)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_normal))
        rootView?.findViewById<TextView>(R.id.sel_pie)?.setBackgroundResource(R.drawable.bg_sel_pie_selected)
        rootView?.findViewById<TextView>(R.id.sel_curve)?.setBackgroundResource(R.drawable.bg_sel_curve_normal)
        rootView?.findViewById<TextView>(R.id.sel_bar)?.setBackgroundResource(R.drawable.bg_sel_bar_normal)
    }

    /**
     * Queries pie rows for one trade type across the project/trader combinations, then merges rows
     * with the same name by summing money, keeping first-seen order.
     */
    private fun queryPieData(dao: TradeDao, groupId: String, today: String, startTime: String, endTime: String, tradeType: Int, emitter: SingleEmitter<List<PieViewListData>>) {
        val pieForms: MutableList<PieViewListData> = mutableListOf()
        val projectIdList = ArrayList<String>()
        projectIdList.clear()
        var projectIdSelectedNull: String? = null
        for (id in selectedProjectIds) {
            if (id.startsWith("_noProject")) {
                projectIdSelectedNull = id
            } else {
                projectIdList.add(id)
            }
        }
        val traderIdList = ArrayList<String>()
        var traderIdSelectedNull: String? = null
        for (id in selectedTraderIds) {
            if (id.startsWith("_noTrader")) {
                traderIdSelectedNull = id
            } else {
                traderIdList.add(id)
            }
        }
        if (projectIdSelectedNull != null) {
            if (traderIdSelectedNull != null) {
                pieForms += dao.getFormPieDataWithProjectNullTraderNull(groupId, today, selectedBookIds, startTime, endTime, tradeType).blockingGet()
            }
            if (traderIdList.isNotEmpty()) {
                pieForms += dao.getFormPieDataWithProjectNullTraderNotNull(groupId, today, selectedBookIds, traderIdList, startTime, endTime, tradeType).blockingGet()
            }
        }

        if (projectIdList.isNotEmpty()) {
            if (traderIdSelectedNull != null) {
                pieForms += dao.getFormPieDataWithProjectNotNullTraderNull(groupId, today, selectedBookIds, projectIdList, startTime, endTime, tradeType).blockingGet()
            }
            if (traderIdList.isNotEmpty()) {
                pieForms += dao.getFormPieDataWithProjectTrader(groupId, today, selectedBookIds, projectIdList, traderIdList, startTime, endTime, tradeType).blockingGet()
            }
        }
        val hs = LinkedHashMap<String?, ArrayList<PieViewListData>>()
        pieForms.forEach {
            val list = hs[it.name]
            if (list != null) {
                list.add(it)
            } else {
                hs[it.name] = ArrayList<PieViewListData>().apply {
                    add(it)
                }
            }
        }
        val formDataList = mutableListOf<PieViewListData>()
        for (item in hs.entries) {
            val list = item.value
            val first = list[0]
            list.forEachIndexed { index, pieViewListData ->
                if (index > 0) {
                    first.money = first.money + pieViewListData.money
                }
            }
            formDataList.add(first)
        }
        emitter.onSuccess(formDataList)
    }

    /**
     * Receivable/prepaid views reuse the pie header and the pie-tab highlight, but list their rows
     * through rpTradeAdapter.
     */
    private fun switchToRpTradeView() {
        rpTradeAdapter.removeAllHeaderView()
        rpTradeAdapter.addHeaderView(BkUtil.removeFromParent(headView))
        pvdList.adapter = rpTradeAdapter
        headView.findViewById<View>(R.id.pie_view_layout).visibility = View.VISIBLE
        headView.findViewById<View>(R.id.curve_view_layout).visibility = View.GONE
        rootView?.findViewById<TextView>(R.id.sel_pie)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_selected))
        rootView?.findViewById<TextView>(R.id.sel_curve)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_normal))
        rootView?.findViewById<TextView>(R.id.sel_bar)?.setTextColor(ColorUtils.getColor(R.color.chart_tab_text_normal))
        rootView?.findViewById<TextView>(R.id.sel_pie)?.setBackgroundResource(R.drawable.bg_sel_pie_selected)
        rootView?.findViewById<TextView>(R.id.sel_curve)?.setBackgroundResource(R.drawable.bg_sel_curve_normal)
        rootView?.findViewById<TextView>(R.id.sel_bar)?.setBackgroundResource(R.drawable.bg_sel_bar_normal)
    }

    /**
     * Feeds the pie chart and the list from the same row objects. pieView gets pieForms, and
     * pieAdapter gets a shallow copy whose items receive percent, so those values also land on the
     * rows the chart holds.
     */
    private fun showPieData(pieForms: List<PieViewListData>) {
        // Sorted in place, largest amount first, before colors are parsed. parseColor throws on a
        // malformed color string.
        Collections.sort(pieForms) { o1, o2 -> java.lang.Double.compare(Math.abs(o2.money), Math.abs(o1.money)) }
        for (item in pieForms) {
            item.colorInt = Color.parseColor(item.color)
        }
        pieView?.setData(pieForms)
        // 计算百分比
        val pieFormsCopy = ArrayList<PieViewListData>(pieForms)
        // Shares use absolute amounts: rows of 300 and -100 total 400 and get 0.75 and 0.25.
        var totalMoney = 0.0
        for (item in pieFormsCopy) {
            totalMoney += Math.abs(item.money)
        }
        for (item in pieFormsCopy) {
            item.percent = (Math.abs(item.money) / totalMoney).toFloat()
        }
        pieAdapter.setNewData(pieFormsCopy)
    }

    /**
     * Loads the income and expense totals. With onlyTotal the result only updates the total label;
     * otherwise showTotalData also builds the overview pie.
     */
    private fun loadTotalData(onlyTotal: Boolean = false) {
        val groupId = BkApp.currGroupId()
        val today = DateUtils.formatToday()
        val dao = BkDb.getInstance().tradeDao()
        // Switches to the pie view even when onlyTotal is set, which is why callers that show
        // another view call their own loader after this one.
        switchToPieView()
        val timeList = getDateRange()
        Single.create<Pair<TotalData, TotalData>> {
            queryTotalData(dao, groupId, today, timeList[0], timeList[1], it)
        }.applySingleSchedulers()
            .`as`(createScope())
            .subscribe({
                showTotalData(onlyTotal, it)
            }, {
                showFragmentToast("读取失败")
                LogUtils.e("loadPieViewTotalData failed->", it)
            })
    }

    /**
     * Sums the totals of the query variants into one income TotalData (type 0) and one expense
     * TotalData (type 1); rows of any other type are ignored. When no query runs, both stay at
     * 0.0.
     */
    private fun queryTotalData(dao: TradeDao, groupId: String, today: String, startTime: String, endTime: String, emitter: SingleEmitter<Pair<TotalData, TotalData>>) {
        val totalDataList: MutableList<TotalData> = mutableListOf()
        val projectIdList = ArrayList<String>()
        var projectIdSelectedNull: String? = null
        for (id in selectedProjectIds) {
            if (id.startsWith("_noProject")) {
                projectIdSelectedNull = id
            } else {
                projectIdList.add(id)
            }
        }
        val traderIdList = ArrayList<String>()
        var traderIdSelectedNull: String? = null
        for (id in selectedTraderIds) {
            if (id.startsWith("_noTrader")) {
                traderIdSelectedNull = id
            } else {
                traderIdList.add(id)
            }
        }
        if (projectIdSelectedNull != null) {
            if (traderIdSelectedNull != null) {
                totalDataList += dao.getTotalDataWithProjectNullTraderNull(groupId, today, startTime, endTime, selectedBookIds).blockingGet()
            }
            if (traderIdList.isNotEmpty()) {
                totalDataList += dao.getTotalDataWithProjectNullTraderNotNull(groupId, today, startTime, endTime, selectedBookIds, traderIdList).blockingGet()
            }
        }

        if (projectIdList.isNotEmpty()) {
            if (traderIdSelectedNull != null) {
                totalDataList += dao.getTotalDataWithProjectNotNullTraderNull(groupId, today, startTime, endTime, selectedBookIds, projectIdList).blockingGet()
            }
            if (traderIdList.isNotEmpty()) {
                totalDataList += dao.getTotalDataWithProjectTrader(groupId, today, startTime, endTime, selectedBookIds, projectIdList, traderIdList).blockingGet()
            }
        }
        val collectFormTotal = TotalData(0.0, 0)
        val paymentFormTotal = TotalData(0.0, 1)
        val formTotal = Pair(collectFormTotal, paymentFormTotal)
        totalDataList.forEach {
            when (it.type) {
                0 -> {
                    collectFormTotal.totalMoney = collectFormTotal.totalMoney + it.totalMoney
                }
                1 -> {
                    paymentFormTotal.totalMoney = paymentFormTotal.totalMoney + it.totalMoney
                }
            }
        }
        emitter.onSuccess(formTotal)
    }

    /**
     * Updates the label first; the two-slice pie is only built when onlyTotal is false.
     */
    private fun showTotalData(onlyTotal: Boolean, formTotal: Pair<TotalData, TotalData>) {
        val collectFormTotal = formTotal.first
        val paymentFormTotal = formTotal.second
        showTotalMoney(collectFormTotal, paymentFormTotal)
        if (onlyTotal) {
            return
        }
        // When both totals are exactly zero, the chart and list are cleared instead of drawing a
        // pie with no area.
        if ((collectFormTotal.totalMoney == 0.0) && (paymentFormTotal.totalMoney == 0.0)) {
            pieView?.setData(null)
            pieAdapter.setNewData(null)
        } else {
            // The slice names must stay "总收入" and "总支出", because onPieItemClick maps them back to
            // trade types.
            val pieFormData: MutableList<PieViewListData> = ArrayList(2)
            val data1 = PieViewListData()
            data1.money = collectFormTotal.totalMoney
            data1.name = "总收入"
            data1.color = "#00BE9B"
            data1.icon = "bt_all_shouru"
            pieFormData.add(data1)
            val data2 = PieViewListData()
            data2.money = paymentFormTotal.totalMoney
            data2.name = "总支出"
            data2.color = "#FF6B71"
            data2.icon = "bt_all_zhichu"
            pieFormData.add(data2)
            pieView?.setData(pieFormData)
            // 计算百分比
            val pieFormsCopy = ArrayList<PieViewListData>(pieFormData)
            var totalMoney = 0.0
            for (item in pieFormsCopy) {
                totalMoney += Math.abs(item.money)
            }
            for (item in pieFormsCopy) {
                item.percent = (Math.abs(item.money) / totalMoney).toFloat()
            }
            pieAdapter.setNewData(pieFormsCopy)
        }
    }

    /**
     * groupId and the date range are read when this method is called, not when the Single runs;
     * status is passed through to every DAO call.
     */
    private fun getRpTradeList(tradeType: Int, status: Int): Single<List<RPTradeItemData>> {
        val groupId = BkApp.currGroupId()
        val dao = BkDb.getInstance().tradeDao()
        val startTime = getDateRange()[0]
        val endTime = getDateRange()[1]
        return Single.create<List<RPTradeItemData>> {
            queryRpTrades(dao, groupId, startTime, endTime, tradeType, status, it)
        }
    }

    /**
     * Loads receivable or prepaid trades for the filters, then sums the money of each trade's
     * related trades as backMoney, writes it onto the row and wraps both into RPTradeItemData. A
     * trade of 1000 with related trades of 300 and 200 gets backMoney 500, leaving 500
     * outstanding.
     */
    private fun queryRpTrades(dao: TradeDao, groupId: String, startTime: String, endTime: String, tradeType: Int, status: Int, emitter: SingleEmitter<List<RPTradeItemData>>) {
        val tradeItems: MutableList<TradeItemData> = mutableListOf()
        val projectIdList = ArrayList<String>()
        var projectIdSelectedNull: String? = null
        for (id in selectedProjectIds) {
            if (id.startsWith("_noProject")) {
                projectIdSelectedNull = id
            } else {
                projectIdList.add(id)
            }
        }
        val traderIdList = ArrayList<String>()
        var traderIdSelectedNull: String? = null
        for (id in selectedTraderIds) {
            if (id.startsWith("_noTrader")) {
                traderIdSelectedNull = id
            } else {
                traderIdList.add(id)
            }
        }
        if (projectIdSelectedNull != null) {
            if (traderIdSelectedNull != null) {
                tradeItems += dao.getRPDataWithProjectNullTraderNull(groupId, startTime, endTime, selectedBookIds, tradeType, status).blockingGet()
            }
            if (traderIdList.isNotEmpty()) {
                tradeItems += dao.getRPDataWithProjectNullTraderNotNull(groupId, startTime, endTime, selectedBookIds, traderIdList, tradeType, status).blockingGet()
            }
        }
        if (projectIdList.isNotEmpty()) {
            if (traderIdSelectedNull != null) {
                tradeItems += dao.getRPDataProjectNotNullTraderNull(groupId, startTime, endTime, selectedBookIds, projectIdList, tradeType, status).blockingGet()
            }
            if (traderIdList.isNotEmpty()) {
                tradeItems += dao.getRPDataProjectTrader(groupId, startTime, endTime, selectedBookIds, projectIdList, traderIdList, tradeType, status).blockingGet()
            }
        }
        val rpTrades = ArrayList<RPTradeItemData>(tradeItems.size)
        for (data in tradeItems) {
            // One extra DAO query per trade, run inside the same Single.
            val tradeList = dao.getRelatedTradeList(data.type, data.typeId, data.tradeId).blockingGet()
            // 已收回或已付出的金额
            var backMoney = 0.0
            for (trade in tradeList) {
                backMoney += trade.money
            }
            data.backMoney = backMoney
            rpTrades.add(RPTradeItemData(data, backMoney))
        }
        emitter.onSuccess(rpTrades)
    }

    /**
     * @param tradeType 1：应收账款，2：预收款，4：应付账款，5：预付款
     */
    private fun loadRpTradePieData(tradeType: Int) {
        // Receivable/prepaid pie for one code (1, 2, 4 or 5). Rows are sorted by absolute
        // outstanding amount, largest first, and shown both in the list and as pie slices; the
        // label shows the summed outstanding amount.
        switchToRpTradeView()
        getRpTradeList(tradeType, 0).applySingleSchedulers()
            .`as`(createScope())
            .subscribe(Consumer { rpTrades ->
                Collections.sort(rpTrades) { o1, o2 ->
                    java.lang.Double.compare(Math.abs(o2.tid.money - o2.backMoney), Math.abs(o1.tid.money - o1.backMoney))
                }
                // The list shows the trade rows themselves in sorted order; the pie gets a
                // parallel list built from them.
                rpTradeAdapter.setNewData(rpTrades)
                // Slices use the absolute outstanding amount, money minus backMoney, and take
                // colors by position, so the largest item gets the first color.
                val pieForms = ArrayList<PieViewListData>(rpTrades.size)
                val colors = BkApp.appContext.resources.getIntArray(R.array.color_rp_trade)
                var index = 0
                for (item in rpTrades) {
                    pieForms.add(
                        PieViewListData(
                            item.tid.billId,
                            item.tid.name!!,
                            Math.abs(item.tid.money - item.backMoney),
                            item.tid.icon!!,
                            colorInt = colors[index % 10],
                            tradeType = item.tid.tradeType
                        )
                    )
                    index++
                }
                pieView?.setData(pieForms)
                // 计算总金额
                var totalMoney = 0.0
                // The total keeps signs, unlike the slices. For codes 4 and 5 the label shows it
                // negated, so a sum of -800 is displayed as 800.
                for (item in rpTrades) {
                    totalMoney += item.tid.money - item.backMoney
                }
                rootView?.findViewById<TextView>(R.id.total_money)?.text =
                    if (tradeType == 4 || tradeType == 5) {
                        BkUtil.formatMoney(-totalMoney)
                    } else {
                        BkUtil.formatMoney(totalMoney)
                    }
            }, Consumer { throwable ->
                showFragmentToast("读取失败")
                LogUtils.e("getRPTradeList failed->", throwable)
            })
    }

    /**
     * @param tradeType 1：应收账款，2：预收款，4：应付账款，5：预付款
     */
    private fun loadRpTradeBarData(tradeType: Int) {
        // Ranks receivable/prepaid trades per trader. Trades are grouped by traderId and their
        // outstanding amounts summed per group; the rows are then sorted by absolute amount and
        // given percent, bar length and color before the label shows the signed total.
        switchToBarView()
        getRpTradeList(tradeType, 0).applySingleSchedulers()
            .`as`(createScope())
            .subscribe(Consumer { rpTrades ->
                Collections.sort(rpTrades) { p01, p11 ->
                    java.lang.Double.compare(Math.abs(p11.tid.money - p11.backMoney), Math.abs(p01.tid.money - p01.backMoney))
                }
                val formDataList = ArrayList<BarViewListData>(rpTrades.size)
                val colors = BkApp.appContext.resources.getIntArray(R.array.color_rp_trade)
                // 按往来单位分组，未记往来单位的归到 "_noTrader"
                val traderMap = HashMap<String, ArrayList<RPTradeItemData>>()
                // Trades with a null or empty traderId share the "_noTrader" key and become a
                // single row named "不记名".
                rpTrades.forEach {
                    if (TextUtils.isEmpty(it.tid.traderId)) {
                        val list = traderMap["_noTrader"]
                        if (list == null) {
                            traderMap["_noTrader"] = arrayListOf(it)
                        } else {
                            list.add(it)
                        }
                    } else {
                        val list = traderMap[it.tid.traderId]
                        if (list == null) {
                            traderMap[it.tid.traderId!!] = arrayListOf(it)
                        } else {
                            list.add(it)
                        }
                    }
                }
                // HashMap iteration order is unspecified, so the row order comes only from the
                // sort below.
                for ((id, traders) in traderMap) {
                    if (id == "_noTrader") {
                        val data = BarViewListData()
                        data.traderId = id
                        data.name = "不记名"
                        data.tradeType = tradeType
                        var totalMoney = 0.0
                        for (item in traders) {
                            // item.tid.backMoney equals item.backMoney here, because queryRpTrades
                            // writes the same sum onto both.
                            totalMoney += item.tid.money - item.tid.backMoney
                        }
                        data.money = totalMoney
                        formDataList.add(data)
                    } else {
                        val data = BarViewListData()
                        data.traderId = id
                        // The name is looked up in the host's trader list; an unknown id yields an
                        // empty name.
                        data.name = getTraderName(traders[0].tid.traderId)
                        data.tradeType = tradeType
                        var totalMoney = 0.0
                        for (item in traders) {
                            totalMoney += item.tid.money - item.tid.backMoney
                        }
                        data.money = totalMoney
                        formDataList.add(data)
                    }
                }
                // Largest absolute outstanding amount first. barPercent is then relative to the
                // first row, so rows of 600 and 150 get bars of 1.0 and 0.25.
                formDataList.sortByDescending { Math.abs(it.money) }
                // 计算总金额
                var totalMoney = 0.0
                for (item in formDataList) {
                    totalMoney += item.money
                }

                var index = 0
                var maxValue = 0f
                for (form in formDataList) {
                    // percent uses the signed total, so rows of 600 and 150 get 0.8 and 0.2.
                    form.percent = (form.money / totalMoney).toFloat()
                    form.colorInt = colors[index % colors.size]
                    if (index == 0) {
                        maxValue = form.money.toFloat()
                    }
                    form.barPercent = (form.money / maxValue).toFloat()
                    index++
                }
                var itemList = mutableListOf<BarViewListItem>()
                formDataList.forEach {
                    itemList.add(BarViewListItem(null, it))
                }
                barAdapter.setNewData(itemList)
                rootView?.findViewById<TextView>(R.id.total_money)?.text =
                    if (tradeType == 4 || tradeType == 5) {
                        BkUtil.formatMoney(-totalMoney)
                    } else {
                        BkUtil.formatMoney(totalMoney)
                    }
            }, Consumer { throwable ->
                showFragmentToast("读取失败")
                LogUtils.e("loadRpTradeDataByTrader failed->", throwable)
            })
    }

    /**
     * Locks the amount header: the popup trigger is disabled, its toggle icon is hidden but keeps
     * its space, and the label reads "金额".
     */
    private fun disableTypeSelect() {
        rootView?.findViewById<LinearLayout>(R.id.total_money_desc_layout)?.isEnabled = false
        rootView?.findViewById<BkImageView>(R.id.toggle)?.visibility = View.INVISIBLE
        rootView?.findViewById<TextView>(R.id.total_money_desc)?.text = "金额"
    }

    /**
     * Unlocks the popup trigger and labels it after the current subType; a subType of 0 leaves the
     * label unchanged.
     */
    private fun enableTypeSelect() {
        rootView?.findViewById<LinearLayout>(R.id.total_money_desc_layout)?.isEnabled = true
        rootView?.findViewById<BkImageView>(R.id.toggle)?.visibility = View.VISIBLE
        when (subType) {
            1, 4 -> {
                rootView?.findViewById<TextView>(R.id.total_money_desc)?.text = "全部"
            }
            2 -> {
                rootView?.findViewById<TextView>(R.id.total_money_desc)?.text = "应收款"
            }
            3 -> {
                rootView?.findViewById<TextView>(R.id.total_money_desc)?.text = "预收款"
            }
            5 -> {
                rootView?.findViewById<TextView>(R.id.total_money_desc)?.text = "应付款"
            }
            6 -> {
                rootView?.findViewById<TextView>(R.id.total_money_desc)?.text = "预付款"
            }
        }
    }

    /**
     * Linear search over the host's traders; returns an empty string when none matches or no host
     * is set.
     */
    private fun getTraderName(traderId: String?): String {
        traderList.forEach {
            if (it.traderId == traderId) {
                return it.traderName
            }
        }
        return ""
    }

    /**
     * Returns start and end as DateUtils.formatDate strings. In month mode, month 1 (February)
     * starts on the 1st; one month on is the 1st of March, and minus one day gives the last day of
     * February, the 28th or 29th depending on the year. Year mode spans the 1st of January to the
     * 31st of December, and range mode formats startDate and endDate.
     */
    fun getDateRange(): Array<String> {
        val year = year
        val month = month
        val startTime: String
        val endTime: String
        if (timeMode == 2) {
            startTime = DateUtils.formatDate(startDate)
            endTime = DateUtils.formatDate(endDate)
        } else {
            val calendar = DateUtils.getZeroTimeCalendar()
            when (timeMode) {
                1 -> {
                    calendar.set(year, 0, 1)
                    startTime = DateUtils.formatDate(calendar.time)
                    calendar.set(year, 11, 31)
                    endTime = DateUtils.formatDate(calendar.time)
                }
                else -> {
                    calendar.set(year, month, 1)
                    startTime = DateUtils.formatDate(calendar.time)
                    calendar.add(Calendar.MONTH, 1)
                    calendar.add(Calendar.DATE, -1)
                    endTime = DateUtils.formatDate(calendar.time)
                }
            }
        }

        return arrayOf(startTime, endTime)
    }

    /**
     * Handles every registered click by view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.month_layout -> {
                showDatePicker()
            }
            R.id.sel_bar -> {
                // The ranking tab needs a signed-in member. Visitors get the login dialog,
                // non-members get the membership prompt, and the view stays unchanged.
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(requireActivity())
                    return
                }
                if (!BkApp.currUser.isUserVip()) {
                    BkUtil.showOpenVipTip(
                        requireActivity(),
                        "开通会员可以按客户供应商查看报表"
                    )
                    return
                }
                // Clicking the active tab does nothing. Otherwise the type selector follows the
                // page (locked on the overview) before the view reloads without totals.
                if (displayMode == 2) {
                    return
                }
                if (flowType == 0) {
                    disableTypeSelect()
                } else {
                    enableTypeSelect()
                }
                displayMode = 2
                loadData(false)
            }
            // The curve view ignores subType, so the selector is locked on every page.
            R.id.sel_curve -> {
                if (displayMode == 1) {
                    return
                }
                disableTypeSelect()
                displayMode = 1
                loadData(false)
            }
            R.id.sel_pie -> {
                if (displayMode == 0) {
                    return
                }
                if (flowType == 0) {
                    disableTypeSelect()
                } else {
                    enableTypeSelect()
                }
                displayMode = 0
                loadData(false)
            }
            R.id.share_view -> {
                // Sharing runs at once when permission is held, or from the grant callback of the
                // permission request.
                if (!com.blankj.utilcode.util.PermissionUtils.isGranted("STORAGE")) {
                    com.blankj.utilcode.util.PermissionUtils.permission("STORAGE")
                        .callback(object : com.blankj.utilcode.util.PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                sharePieView()
                            }

                            override fun onDenied() {
                                showFragmentToast("请授予访问内存卡权限权限")
                            }
                        }).request()
                } else {
                    sharePieView()
                }
            }
            // Opens the receivable/prepaid type popup anchored under the amount header.
            R.id.total_money_desc_layout -> {
                showTypePopup(v)
            }
        }
    }

    /**
     * Builds the title block of the shared image: the page name plus the same period text as the
     * on-screen label.
     */
    private fun createTotalMsgView(): View {
        val totalMsgView = LayoutInflater.from(context).inflate(R.layout.view_analysis_share_title, null)
        totalMsgView.findViewById<TextView>(R.id.title).text = when (flowType) {
            0 -> "总览"
            1 -> "收入"
            else -> "支出"
        }
        totalMsgView.findViewById<TextView>(R.id.year_month).text =
            rootView?.findViewById<TextView>(R.id.year_month)?.text
        return totalMsgView
    }

    /**
     * Visitors are sent to the login dialog. Otherwise the share button is hidden before the list
     * is captured, so it does not appear in the image; the image is then composed, saved and
     * opened in a preview inside the Single.
     */
    private fun sharePieView() {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(requireActivity())
            return
        }
        headView.findViewById<View>(R.id.share_view).visibility = View.INVISIBLE
        val listBitmap = ShareImageHelper.captureRecyclerView(pvdList, 0)
        Single.create<String> { emitter ->
            val totalMsgView = createTotalMsgView()
            // The host activity must be a BaseActivity; a failed cast, like any other exception
            // here, goes to the error callback, which shows the button again.
            val bitmap = ShareImageHelper.createShareImage(activity as BaseActivity, listBitmap, totalMsgView)
            val path = ShareImageHelper.saveBitmap(requireContext(), "camera/forms_pie.jpg", bitmap)
            requireContext().startActivity(SharePreviewActivity.createIntent(path))
            emitter.onSuccess(path)
        }.applySingleSchedulers()
            .`as`(createScope())
            .subscribe({
                // On success the button comes back after 500 ms; on failure it is shown again at
                // once, together with curve_pie_layout.
                headView.postDelayed({
                    headView.findViewById<View>(R.id.share_view).visibility = View.VISIBLE
                }, 500L)
            }, {
                LogUtils.e("sharePieView failed->", it)
                headView.findViewById<View>(R.id.share_view).visibility = View.VISIBLE
                headView.findViewById<View>(R.id.curve_pie_layout).visibility = View.VISIBLE
            })
    }

    /**
     * Builds the popup once per flowType (onPageSelected clears the cache) and shows it with the
     * activity background at 0.7 alpha.
     */
    private fun showTypePopup(anchorView: View) {
        if (popupWindow == null) {
            val popView: View = LayoutInflater.from(requireActivity()).inflate(R.layout.pop_analysis_trade_type, null)
            val window = PopupWindow(popView, SizeUtils.dp2px(120f), -2, true)
            val background = PopupBackgroundDrawable(
                resources.getColor(R.color.popup_shadow),
                SizeUtils.dp2px(15f),
                SizeUtils.dp2px(9f),
                0.25f, 48, 3, 8.0f
            )
            popView.background = background
            background.setOffset(SizeUtils.dp2px(16f))
            // Choosing "全部" sets subType 1 or 4 and reloads with totals, because the all-trades
            // loaders rely on loadTotalData for the label; the curve tab is shown again.
            popView.findViewById<View>(R.id.all_trade_layout).setOnClickListener {
                subType = if (flowType == 2) 4 else 1
                loadData(true)
                popView.findViewById<View>(R.id.ic_all_trade).visibility = View.VISIBLE
                popView.findViewById<View>(R.id.ic_rp_1_trade).visibility = View.GONE
                popView.findViewById<View>(R.id.ic_rp_2_trade).visibility = View.GONE
                rootView?.findViewById<TextView>(R.id.total_money_desc)?.text = "全部"
                rootView?.findViewById<TextView>(R.id.sel_curve)?.visibility = View.VISIBLE
                window.dismiss()
            }
            // The receivable and prepaid entries reload with refreshTotal false, since the rp
            // loaders write the total label themselves. The curve tab is hidden, because the curve
            // view ignores subType.
            popView.findViewById<View>(R.id.rp_1_trade_layout).setOnClickListener {
                subType = if (flowType == 2) 5 else 2
                loadData(false)
                popView.findViewById<View>(R.id.ic_all_trade).visibility = View.GONE
                popView.findViewById<View>(R.id.ic_rp_1_trade).visibility = View.VISIBLE
                popView.findViewById<View>(R.id.ic_rp_2_trade).visibility = View.GONE
                rootView?.findViewById<TextView>(R.id.total_money_desc)?.text =
                    if (flowType == 2) "应付款" else "应收款"
                rootView?.findViewById<TextView>(R.id.sel_curve)?.visibility = View.GONE
                window.dismiss()
            }
            popView.findViewById<View>(R.id.rp_2_trade_layout).setOnClickListener {
                subType = if (flowType == 2) 6 else 3
                loadData(false)
                popView.findViewById<View>(R.id.ic_all_trade).visibility = View.GONE
                popView.findViewById<View>(R.id.ic_rp_1_trade).visibility = View.GONE
                popView.findViewById<View>(R.id.ic_rp_2_trade).visibility = View.VISIBLE
                rootView?.findViewById<TextView>(R.id.total_money_desc)?.text =
                    if (flowType == 2) "预付款" else "预收款"
                rootView?.findViewById<TextView>(R.id.sel_curve)?.visibility = View.GONE
                window.dismiss()
            }
            // The labels are fixed from flowType when the popup is built, which is why a cached
            // popup must not outlive a page change.
            popView.findViewById<TextView>(R.id.tv_all_trade).text = "全部"
            popView.findViewById<TextView>(R.id.tv_rp_1_trade).text = if (flowType == 2) "应付款" else "应收款"
            popView.findViewById<TextView>(R.id.tv_rp_2_trade).text = if (flowType == 2) "预付款" else "预收款"
            window.isTouchable = true
            window.isOutsideTouchable = true
            window.setBackgroundDrawable(BitmapDrawable(null as Bitmap?))
            popupWindow = window
        }
        BkUtil.setBackgroundAlpha(requireActivity(), 0.7f)
        popupWindow?.showAsDropDown(anchorView, 0, SizeUtils.dp2px(1f))
        // Set again on every show; it restores full background alpha when the popup closes.
        popupWindow?.setOnDismissListener {
            BkUtil.setBackgroundAlpha(requireActivity(), 1.0f)
            requireActivity().window.clearFlags(2)
        }
    }

    private fun beforeRefresh() {}

    private fun onFourthPageSelected() {}

    // 等待筛选数据准备好后再刷新
    private fun waitForDataReady() {
        // Polls every 100 ms on the main handler until the host marks its data ready, then loads
        // once and resets the host flag; while the data is not ready, it reschedules itself.
        BkApp.mainHandler.postDelayed({
            if (hostFragment?.dataReady == true) {
                loadData(true)
                hostFragment?.dataReady = false
            } else {
                waitForDataReady()
            }
        }, 100L)
        // Registers the same refresh callback that loadData sets.
        hostFragment?.addFilterListener(object : RefreshCallback {
            override fun onRefresh() {
                loadData(true)
            }
        })
    }

    /**
     * The same polling used for RefreshEvent, but without registering a filter callback.
     */
    private fun waitForDataReadyAndRefresh() {
        BkApp.mainHandler.postDelayed({
            if (hostFragment?.dataReady == true) {
                beforeRefresh()
                loadData(true)
                hostFragment?.dataReady = false
            } else {
                waitForDataReadyAndRefresh()
            }
        }, 100L)
    }

    // 曲线图的时间粒度：2 按月，3 按日
    private fun getCurveTimeType(): Int {
        // Month mode always plots days and year mode plots months. A custom range plots days when
        // DateUtils.daysBetween gives 31 or less, so a 45-day range plots months.
        if (timeMode != 1) {
            if (timeMode == 0) {
                return 3
            }
            if (DateUtils.daysBetween(startDate, endDate) <= 31) {
                return 3
            }
        }
        return 2
    }


    companion object {
    }
}
