/*
 * Shows one project's trades as a paged list, with money totals for a chosen month and a header of
 * tabs for the trade types 1, 2, 4 and 5 that have a positive amount. reloadData starts two
 * database queries. One fills the totals. The other rebuilds the header and then loads the first
 * page of trades, up to seven at a time. Later pages are bounded by the date of the last loaded
 * item. The event-bus subscription, the month picker and refresh all clear the adapter and reload.
 * Clearing first matters because an empty adapter makes paging restart from the month's end bound.
 */
package com.belnerel.bk.page.main

import org.reactivestreams.Publisher
import io.reactivex.Flowable
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.BarUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.bean.db.MoneyType
import com.belnerel.bk.bean.db.TotalTypeMoney
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.dao.CommodityDao
import com.belnerel.bk.db.dao.CommodityUnitDao
import com.belnerel.bk.db.dao.ImageDao
import com.belnerel.bk.db.dao.InventoryRecordDao
import com.belnerel.bk.db.dao.TradeDao
import com.belnerel.bk.db.dao.TraderDao
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.BaseFragment
import com.belnerel.bk.page.DayTradeListActivity
import com.belnerel.bk.page.RPTradeUnFinishActivity
import com.belnerel.bk.page.SearchActivity
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.CircleProgressBar
import com.bossbk.tablayout.QMUITabSegment
import com.bossbk.tablayout.TabSelectedAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import app.dialog.DateRangeDialog
import app.event.BookEvent
import app.event.NeedVipVersEvent
import app.event.ProjectEvent
import app.event.ProjectSelectedEvent
import app.event.SyncDataEvent
import app.event.TradeEditEvent
import app.event.TradeEvent
import sync.SyncTracker
import app.sync.VipRepository
import java.util.Calendar
import kotlin.Pair

class ProjectFragment : BaseFragment(), View.OnClickListener {

    private var rootView: View? = null
    private var projectNameView: TextView? = null
    private var balanceView: TextView? = null
    private var receivedView: TextView? = null
    private var totalView: TextView? = null
    private var typeNameView: TextView? = null
    private var monthView: TextView? = null
    private var bannerLayout: LinearLayout? = null

    private var headerView: View? = null

    private lateinit var tradeAdapter: TradeListAdapter
    private lateinit var tradeDataList: RecyclerView
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var monthPicker: DateRangeDialog? = null

    private lateinit var project: Project
    /**
     * Day-zero date that selects the month for every query. The month picker moves it to day 1 of
     * the chosen month, and loadTradeList derives the paging upper bound from it.
     */
    private var date = DateUtils.getDayZeroDate()

    /**
     * Type -1 stands for "all types". It is the fallback that initViews stores for any project
     * with no entry in moneyTypeMap.
     */
    private val allMoneyType = MoneyType(-1, "结余")
    private var currentMoneyType = allMoneyType
    /**
     * Trade types summed for the header. hasPositiveTypes and getTypeOfTab map exactly these four
     * values to the four tab labels.
     */
    private val typeIds = listOf(1, 2, 4, 5)

    /**
     * Last result of loadTypeMoney. It is replaced wholesale on each load and is read later by
     * TabSelectListener when the user changes tab.
     */
    private val typeMoneys = ArrayList<TotalTypeMoney>()
    /**
     * Keyed by projectId, so switching back to a project reuses the same MoneyType object instead
     * of creating a new one.
     */
    private val moneyTypeMap = HashMap<String, MoneyType>()
    /**
     * Segment that already has a TabSelectListener attached. setupTabs compares against it so that
     * repeated header rebuilds do not stack duplicate listeners on the one inflated header.
     */
    private var tabListenerSegment: QMUITabSegment? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_project
    }

    override fun onArgumentsRead(arguments: Bundle) {
        // The PROJECT argument is mandatory. Without it the fragment fails immediately, because
        // every query reads project.projectId and project.bookSetId.
        project = arguments.getParcelable("PROJECT") ?: throw RuntimeException("missing parameter")
    }

    /**
     * Also called again when another project is selected or a sync finishes. Callers clear the
     * adapter first so the new project's list does not append to the old one.
     */
    override fun initViews() {
        reloadProject()
        // getOrPut-style lookup: an existing entry for this projectId wins; otherwise allMoneyType
        // is stored and used.
        currentMoneyType = moneyTypeMap[project.projectId] ?: allMoneyType.also {
            moneyTypeMap.put(project.projectId, it)
        }
        typeNameView?.text = allMoneyType.typeName
        reloadData()
    }

    @SuppressLint("CheckResult")
    override fun initListeners() {
        BkApp.eventBus
                .observeEvents()
                .`as`(createScope())
                .subscribe {
                    // Trade, book and edit events only reload data for the current project. A
                    // project-selection event swaps the project only when the id differs, so
                    // reselecting the same project keeps the loaded list.
                    when (it) {
                        is TradeEvent, is BookEvent -> {
                            tradeAdapter.clearAll()
                            reloadData()
                        }
                        is ProjectSelectedEvent -> {
                            val projectEvent = it.project
                            if (!TextUtils.equals(project.projectId, projectEvent.projectId)) {
                                project = it.project
                                tradeAdapter.clearAll()
                                initViews()
                                // Adding trades is offered only for projectState 0. Any other
                                // state hides the add button.
                                rootView?.findViewById<View>(R.id.fragment_project_add_tally)?.visibility = when(project.projectState) {
                                    0 -> View.VISIBLE
                                    else -> View.GONE
                                }
                            }
                        }
                        is TradeEditEvent -> {
                            tradeAdapter.clearAll()
                            reloadData()
                        }
                        is SyncDataEvent -> {
                            // States 0 and 1 both close the loading dialog opened by the verify
                            // button. Only state 1 also rebuilds the list. Any other state is
                            // ignored.
                            when(it.syncState) {
                                0 -> (activity as BaseActivity).dismissLoadingDialog()
                                1 -> {
                                    (activity as BaseActivity).dismissLoadingDialog()
                                    tradeAdapter.clearAll()
                                    initViews()
                                }
                            }
                        }
                        is ProjectEvent -> {
                            // Position 1 refreshes the shown name when the event's project is the
                            // one on screen. Position 3 hides the add button. Other positions do
                            // nothing.
                            when(it.position) {
                                1 -> {
                                    it.project?.let { projectFromEvent ->
                                        if (projectFromEvent.projectId == project.projectId) {
                                            // The elvis return guards against it.project reading
                                            // null on this second access, since the outer let only
                                            // checked it once.
                                            project = it.project ?: return@let
                                            reloadProject()
                                        }
                                    }
                                }
                                3 -> rootView?.findViewById<View>(R.id.fragment_project_add_tally)?.visibility = View.GONE
                            }
                        }
                        is NeedVipVersEvent -> bannerLayout?.visibility = View.GONE
                    }
                }
    }

    @SuppressLint("CheckResult")
    override fun onRootViewCreated(rootView: View) {
        this.rootView = rootView
        // Pads the placeholder by the status-bar height so the title bar sits below the system
        // bar.
        rootView.findViewById<View>(R.id.title_bar_placeholder).setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
        rootView.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener { onRefresh(rootView, this, it) }
        // Posted, so it runs after the current layout pass. Visitors get pull-to-refresh disabled.
        rootView.post { updateRefreshEnabled(rootView) }
        projectNameView = rootView.findViewById(R.id.fragment_project_filter)
        balanceView = rootView.findViewById(R.id.balance_value_view)
        receivedView = rootView.findViewById(R.id.received_value_view)
        totalView = rootView.findViewById(R.id.total_value_view)
        typeNameView = rootView.findViewById(R.id.total_name_view)
        monthView = rootView.findViewById(R.id.date_range_view)
        bannerLayout = rootView.findViewById(R.id.banner_layout)

        val inflater = LayoutInflater.from(context)
        // Inflated once with no parent. loadTypeMoney adds or removes this same view as the
        // adapter header on every reload.
        headerView = inflater.inflate(R.layout.layout_header_project, null)

        // The banner shows only to visitor users, and only while the SP_KEY_MODE_AD flag is false.
        bannerLayout?.visibility = if (SPStaticUtils.getBoolean("SP_KEY_MODE_AD")
                || !BkApp.currUser.userIsVisitor()) View.GONE else View.VISIBLE

        tradeDataList = rootView.findViewById(R.id.project_data_list)
        tradeDataList.layoutManager = LinearLayoutManager(activity)
        tradeAdapter = TradeListAdapter()
        tradeDataList.adapter = tradeAdapter
        // Stops load-more from firing while the first page does not fill the screen.
        tradeAdapter.disableLoadMoreIfNotFullPage(tradeDataList)
        tradeAdapter.setEmptyView(R.layout.layout_empty_trade, tradeDataList)
        tradeAdapter.setOnItemClickListener { adapter, view, position ->
            onItemClick(this, adapter, view, position)
        }

        rootView.findViewById<View>(R.id.fragment_project_filter).setOnClickListener(this)
        rootView.findViewById<View>(R.id.fragment_project_add_tally).setOnClickListener(this)
        rootView.findViewById<View>(R.id.fragment_project_verify).setOnClickListener(this)
        rootView.findViewById<View>(R.id.fragment_project_search).setOnClickListener(this)
        rootView.findViewById<View>(R.id.daily_count).setOnClickListener(this)
        rootView.findViewById<View>(R.id.month_layout).setOnClickListener(this)
        rootView.findViewById<View>(R.id.fragment_project_login).setOnClickListener(this)

        rootView.findViewById<View>(R.id.fragment_project_add_tally).apply {
            visibility = when(project.projectState) {
                0 -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    /**
     * Each branch opens a screen or dialog. The add button also checks whether the current group
     * member may record trades.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fragment_project_filter -> (activity as MainActivity).openDrawer()
            R.id.fragment_project_add_tally -> {
                if (!BkApp.currGroupMemberCantBk()) {
                    startActivity(TakeAccountActivity.newInstance(project))
                } else {
                    BkUtil.showMemberCantBkTip(requireActivity())
                }
            }
            R.id.daily_count -> {
                startActivity(Intent(context, DayTradeListActivity::class.java))
            }
            R.id.fragment_project_search -> {
                startActivity(Intent(context, SearchActivity::class.java))
            }
            R.id.month_layout -> showMonthPicker()
            R.id.fragment_project_login -> {
                startActivity(Intent(context, LoginByWX::class.java))
            }
            // Visitors get a login prompt. Other users see a loading dialog while data syncs.
            // After the sync callback, loadVerifyTrades checks for trades awaiting verification.
            R.id.fragment_project_verify -> {
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(requireActivity())
                } else {
                    (activity as BaseActivity).showDialog("数据同步中，请稍后...")
                    VipRepository.syncData(BkApp.currUserId(), BkApp.currGroupId()) {
                        loadVerifyTrades()
                    }
                    SyncTracker.track()
                }
            }
        }
    }

    private fun reloadProject() {
        loadBookName()
    }

    /**
     * The book-set query result is not used. On success only the project's name is written, and on
     * failure a toast is shown and the error is logged.
     */
    private fun loadBookName() {
        BkDb.getInstance().bookSetDao().queryAllBookSet(BkApp.currGroupId()).applySingleSchedulers()
                .`as`(createScope())
                .subscribe({
                    projectNameView?.text = project.projectName
                }, {
                    showFragmentToast("读取失败")
                    LogUtils.e("initBookName fialed->", it)
                })
    }

    /**
     * The two loads run independently. The trade list itself is loaded only from loadTypeMoney's
     * success path, so it always starts after the header has been rebuilt.
     */
    private fun reloadData() {
        loadTotalMoney()
        loadTypeMoney()
    }

    /**
     * 获取项目内结余收支求和
     */
    @SuppressLint("CheckResult")
    private fun loadTotalMoney() {
        BkDb.getInstance().tradeDao().getTotalMoneyInProject(BkApp.currGroupId(),
            project.projectId, project.bookSetId, currentMoneyType.typeId).applySingleSchedulers()
                .`as`(createScope())
                .subscribe({
                    // `first` is the total and `second` the collected amount. For example, first
                    // 500 and second 200 give balance 300, total 500 and received -200.
                    balanceView!!.text = BkUtil.formatMoney(it.first - it.second)
                    totalView!!.text = BkUtil.formatMoney(it.first)
                    receivedView!!.text = BkUtil.formatMoney( -it.second)
                }, {
                    showFragmentToast("读取失败")
                    LogUtils.e("loadTotalMoneyData failed->", it)
                })
    }

    /**
     * 获取某个类型金额以及日期的所有交易
     */
    @SuppressLint("CheckResult")
    private fun loadTradeList() {
        // Registered again on every page load. BaseQuickAdapter calls it when the user scrolls to
        // the end, which loads the next page through this same method.
        tradeAdapter.setOnLoadMoreListener({ loadMoreTrades(this) }, tradeDataList)
        val currGroupId = BkApp.currGroupId()
        // With data loaded, the upper bound is the date of the last list item, so the next query
        // continues from there. The bound falls back to a month-based date when the adapter is
        // empty or that item has no date.
        val finallyDate: String = when (tradeAdapter.data.isNotEmpty()) {
            true -> {
                val last = tradeAdapter.data[tradeAdapter.data.size - 1] as TradeListData<*>
                (last.data as TradeItemData?)?.date
            }
            else -> null
        } ?: DateUtils.let {
            val start = Calendar.getInstance().apply {
                time = date
            }
            val now = Calendar.getInstance()
            // For the current month the bound is now plus one day, i.e. tomorrow. For another
            // month, +1 month -1 day from day 1 gives its last day, and the +1 day below makes it
            // the first day of the following month.
            val end = if (start[Calendar.YEAR] == now[Calendar.YEAR] && start[Calendar.MONTH] == now[Calendar.MONTH]) {
                Calendar.getInstance()
            } else {
                start.apply {
                    add(Calendar.MONTH, 1)
                    add(Calendar.DAY_OF_MONTH, -1)
                }
            }
            end.apply {
                add(Calendar.DAY_OF_MONTH, 1)
            }.let { cal -> it.formatDate(cal.time) }
        }
        val tradeDao = BkDb.getInstance().tradeDao()
        val imageDao = BkDb.getInstance().imageDao()
        val inventoryRecordDao = BkDb.getInstance().inventoryRecordDao()
        val commodityDao = BkDb.getInstance().commodityDao()
        val traderDao = BkDb.getInstance().traderDao()
        val commodityUnitDao = BkDb.getInstance().commodityUnitDao()

        // The query takes the month date, money type, a page size of 7 and the upper bound. Each
        // row is then flattened, filtered by visibility and enriched with blocking lookups before
        // being collected back into one list.
        tradeDao.getTradeListInProject(currGroupId, project.projectId,
            project.bookSetId, date, currentMoneyType.typeId, 7, finallyDate)
            .toFlowable()
            .flatMap { toTradeSource(it) }
            .filter { isVisibleTrade(it) }
            .map { fillTradeItem(imageDao, tradeDao, currGroupId,
                inventoryRecordDao, traderDao, commodityDao, commodityUnitDao, it) }
            .toList().applySingleSchedulers()
                .`as`(createScope())
                .subscribe({
                    onTradeListLoaded(this, it)
                }, {
                    showFragmentToast("读取失败")
                    LogUtils.e("loadTradeData failed->", it)
                })
    }

    /**
     * 获取项目内各个交易类型金额
     */
    @SuppressLint("CheckResult")
    private fun loadTypeMoney() {
        BkDb.getInstance().tradeDao().getTotalTypeMoneyInProject(BkApp.currGroupId(),
                project.projectId, project.bookSetId, currentMoneyType.typeId, typeIds).applySingleSchedulers()
                .`as`(createScope())
                .subscribe({
                    // Replaced rather than appended, so switching months or projects never mixes
                    // old type sums into the tabs.
                    typeMoneys.apply {
                        clear()
                        addAll(it)
                    }
                    val hasTypes = hasPositiveTypes()
                    // The header is removed first and re-added only when at least one type has a
                    // positive amount, so a month without such amounts shows no tab header.
                    tradeAdapter.removeAllHeaderView()
                    if (hasTypes) {
                        headerView?.let { tradeAdapter.addHeaderView(it) }
                    }
                    loadTradeList()
                }, {
                    showFragmentToast("读取失败")
                    LogUtils.e("loadTotalMoneyData failed->", it)
                })
    }

    /**
     * Only money > 0 counts. Zero or negative sums produce no tab. When any flag is set, this also
     * rebuilds the tabs as a side effect before returning.
     */
    private fun hasPositiveTypes(): Boolean {
        var hasAccountReceivable = false
        var hasAdvanceReceived = false
        var hasAccountPayable = false
        var hasPrePaid = false
        typeMoneys.forEach {
            when (it.type) {
                1 -> if (it.money > 0) hasAccountReceivable = true
                2 -> if (it.money > 0) hasAdvanceReceived = true
                4 -> if (it.money > 0) hasAccountPayable = true
                5 -> if (it.money > 0) hasPrePaid = true
            }
        }
        return (hasAccountReceivable || hasAdvanceReceived || hasAccountPayable || hasPrePaid).also {
            if (it) {
                setupTabs(hasAccountReceivable, hasAdvanceReceived, hasAccountPayable, hasPrePaid)
            }
        }
    }

    /**
     * 打开当前选中类型的未完结交易列表
     */
    private fun openUnfinishedTrades(segment: QMUITabSegment) {
        // Maps the selected tab's label back to its trade type and opens the unfinished-trade list
        // for that type in this project.
        val type = getTypeOfTab(segment, segment.selectedIndex)
        val intent = RPTradeUnFinishActivity.createProjectIntent(project.projectId, type)
        startActivity(intent)
    }

    /**
     * 更新头部的回款进度
     */
    @SuppressLint("SetTextI18n")
    private fun updateProgress(data: Pair<Double, Double>, primaryType: Int) {
        val progressView: CircleProgressBar? = headerView?.findViewById(R.id.circular_progress)
        progressView?.setColor(BkUtil.getTradeTypeColor(primaryType))
        // Progress is collected over total as a percentage to one decimal place. For example, 30
        // of 120 gives 25.0.
        progressView?.setProgress(BkUtil.keepDecimalPlaces(1, (data.second / data.first) * 100).toFloat())
        // Shows 0 only when the progress view is missing from the header.
        headerView?.findViewById<TextView>(R.id.progress_rate)?.text = "${progressView?.progress?:0}%"
    }

    /**
     * Reads fragment state directly, so it always uses the latest typeMoneys rather than a copy
     * taken when the tabs were built.
     */
    class TabSelectListener(private val segment: QMUITabSegment,
                            private val fragment: ProjectFragment) : TabSelectedAdapter() {
        @SuppressLint("SetTextI18n")
        override fun onTabSelected(index: Int) {
            val type = fragment.getTypeOfTab(segment, index)
            // Nothing changes when the selected type has no entry in typeMoneys.
            fragment.findTypeMoneyOf(fragment.typeMoneys, type)?.let {
                val total = BkUtil.formatMoney(it.first)
                val backTotal = BkUtil.formatMoney(it.second)
                // Remaining amount is total minus collected. For example, total 1000 and collected
                // 400 show 600 remaining.
                val noBackTotal = BkUtil.formatMoney(it.first - it.second)
                val header = fragment.headerView
                when (type) {
                    1, 4, 5 -> {
                        fragment.run {
                            // Type 1 and, below, type 2 use colour type 0. Types 4 and 5 use
                            // colour type 1.
                            updateProgress(it, if (type == 1) 0 else 1)
                            val title = when(type) {
                                1 -> "应收款："
                                4 -> "应付款："
                                else -> "预付款："
                            }
                            header?.findViewById<TextView>(R.id.balance_value_view)?.text = "剩余$title$noBackTotal"
                            header?.findViewById<TextView>(R.id.total_money)?.text = "总款：$total"
                            header?.findViewById<TextView>(R.id.total_back_money)?.text = "已入账：$backTotal"
                        }
                    }
                    2 -> {
                        fragment.run {
                            updateProgress(it, 0)
                            header?.findViewById<TextView>(R.id.balance_value_view)?.text = "剩余预收款：$noBackTotal"
                            header?.findViewById<TextView>(R.id.total_money)?.text = "总款：$total"
                            header?.findViewById<TextView>(R.id.total_back_money)?.text = "已入账：$backTotal"
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Returns the first entry with a matching type as (money, backMoney), or null when the type is
     * absent.
     */
    private fun findTypeMoneyOf(list: List<TotalTypeMoney>, type: Int): Pair<Double, Double>? {
        list.forEach {
            if (it.type == type) {
                return Pair(it.money, it.backMoney)
            }
        }
        return null
    }

    /**
     * Relies on the exact labels added in setupTabs. Any label not matched, including the fourth
     * one, maps to type 5.
     */
    private fun getTypeOfTab(segment: QMUITabSegment, index: Int): Int {
        return when (segment.getTab(index).text) {
            "应收款" -> 1
            "应付款" -> 4
            "预收款" -> 2
            else -> 5
        }
    }

    /**
     * The segment is reset on each call. Tabs are always added in the order types 1, 4, 2, 5,
     * whatever order the flags arrive in, and the first tab is then selected.
     */
    private fun setupTabs(hasAccountReceivable: Boolean, hasAdvanceReceived: Boolean, hasAccountPayable: Boolean, hasPrePaid: Boolean) {
        val segment = headerView?.findViewById<QMUITabSegment>(R.id.project_pay_tabs)
        // The force unwrap assumes the header layout contains project_pay_tabs whenever it
        // contains this button.
        headerView?.findViewById<View>(R.id.project_all_norepayment)?.setOnClickListener {
            openUnfinishedTrades(segment!!)
        }

        segment?.apply {
            reset()
            if (hasAccountReceivable) {
                addTab(QMUITabSegment.Tab("应收款"))
            }
            if (hasAccountPayable) {
                addTab(QMUITabSegment.Tab("应付款"))
            }
            if (hasAdvanceReceived) {
                addTab(QMUITabSegment.Tab("预收款"))
            }
            if (hasPrePaid) {
                addTab(QMUITabSegment.Tab("预付款"))
            }
            val selectColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_selected_alt else R.color.tab_selected)
            val defaultColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_normal_alt else R.color.tab_normal)
            setDefaultSelectedColor(selectColor)//选中颜色
            setDefaultNormalColor(defaultColor)//未选中颜色
            setTabTextSize(resources.getDimension(R.dimen.sub_title_text_size_small).toInt())
            setIndicatorDrawable(this.context.resources.getDrawable(R.drawable.common_project_trade_tab_indicator))
            // Identity check: the header view is inflated once, so after the first call the
            // listener is already attached and is not added again.
            if (tabListenerSegment !== this) {
                addOnTabSelectedListener(TabSelectListener(this, this@ProjectFragment))
                tabListenerSegment = this
            }
            // Selecting index 0 fires TabSelectListener, which fills the progress and amount texts
            // for the first tab.
            selectTab(0)
            notifyDataChanged()
        }
    }

    /**
     * The dialog is created once and kept. Later opens only reset its default year and month to
     * those of date.
     */
    private fun showMonthPicker() {
        when (monthPicker == null) {
            true -> monthPicker = DateRangeDialog().apply {
                setMonthListener(object : DateRangeDialog.YearMonthListener {
                    override fun onYearMonthSelected(year: Int, month: Int) {
                        val currentCalendar = Calendar.getInstance().apply { time = date }
                        // The month value is compared against Calendar.MONTH, so it is treated as
                        // zero-based. Choosing the month already shown does nothing.
                        if (currentCalendar[Calendar.YEAR] == year && currentCalendar[Calendar.MONTH] == month) return
                        val calendar = Calendar.getInstance().apply {
                            time = date
                            set(Calendar.YEAR, year)
                            set(Calendar.MONTH, month)
                            set(Calendar.DAY_OF_MONTH, 1)
                        }
                        // Moving to day 1 means loadTradeList will take the branch for the current
                        // month or for another month.
                        date = calendar.time
                        monthView?.text = DateUtils.formatDateWithPattern(date, "yyyy.MM")
                        tradeAdapter.clearAll()
                        reloadData()
                    }
                })
            }
            else -> monthPicker?.setDefaultYearMonth(Calendar.getInstance().apply {
                time = date
            }.run {
                get(Calendar.YEAR)
            }, Calendar.getInstance().apply {
                time = date
            }.run {
                get(Calendar.MONTH)
            })
        }
        // Returns without showing the dialog if the fragment is not attached to an activity.
        val manager = activity?.supportFragmentManager ?: return
        monthPicker?.show(manager, "MonthPickerDialog")
    }

    /**
     * Replaces any earlier decoration so that reloading pages does not accumulate decorations. The
     * new one captures the adapter's current data list.
     */
    private fun setupItemDecoration() {
        itemDecoration?.let { tradeDataList.removeItemDecoration(it) }
        itemDecoration = object : RecyclerView.ItemDecoration() {
            private val background = ColorDrawable(0)
            private val dividerHeight = SizeUtils.dp2px(12f)
            private var tradeList = tradeAdapter.data as List<TradeListData<TradeItemData>>
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                val position = layoutParams.viewAdapterPosition
                // Adapter positions include the header views, so they are subtracted. For example,
                // with one header, adapter position 3 is data index 2, which checks tradeList[1].
                val dataPosition = position - tradeAdapter.headerLayoutCount
                if (dataPosition > -1) {
                    when (dataPosition) {
                        0 -> outRect.set(0, 0, 0, 0)
                        else -> {
                            // A 12dp gap is placed above any item that follows an item of itemType
                            // 2. The first data item never gets a gap.
                            if (tradeList[dataPosition - 1].itemType == 2) {
                                outRect.set(0, dividerHeight, 0, 0)
                            } else {
                                outRect.set(0, 0, 0, 0)
                            }
                        }
                    }
                }
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val left = parent.paddingLeft
                val right = parent.width - parent.paddingRight
                val childCount = tradeList.size
                var i = 0
                while (i < childCount) {
                    if (tradeList[i].itemType == 2) {
                        val view: View = parent.getChildAt(i) ?: return
                        val layoutParams =
                            view.layoutParams as RecyclerView.LayoutParams
                        val top: Int = view.bottom + layoutParams.bottomMargin
                        val bottom = top + dividerHeight
                        // The drawable is transparent colour 0, so the gap area shows the list's
                        // own background.
                        background.setBounds(left, top, right, bottom)
                        background.draw(c)
                    }
                    i++
                }
            }
        }

        tradeDataList.addItemDecoration(itemDecoration!!)
    }

    /**
     * Non-admins look for verify state 3 and admins for state 1. The dialog appears only when at
     * least one matching trade exists.
     */
    private fun loadVerifyTrades() {
        val verifyState = if (!BkApp.isAdmin()) 3 else 1
        BkDb.getInstance().tradeDao().getTradeDataByVerifyState(BkApp.currGroupId(), verifyState).applySingleSchedulers()
        .`as`(createScope())
        .subscribe({
            if (it.isNotEmpty()) {
                BkUtil.showTradeToBeVerifyDialog(requireActivity())
            }
        }, {
            showFragmentToast("读取失败")
            LogUtils.e("checkHasTradeTobeVerify failed->", it)
        })
    }

    companion object {

        /**
         * Ends the refresh animation with the sync result, then checks for trades to verify. The
         * refreshLayout parameter is not used.
         */
        private fun onRefresh(rootView: View, fragment: ProjectFragment, refreshLayout: Any) {
            VipRepository.syncData {
                rootView.findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(it)
                fragment.loadVerifyTrades()
            }
        }

        private fun updateRefreshEnabled(rootView: View) {
            rootView.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                    .setEnableRefresh(!BkApp.currUser.userIsVisitor())
        }

        private fun onItemClick(fragment: ProjectFragment, adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
            // Returns quietly for positions that hold no TradeListData or whose data is null.
            val item = fragment.tradeAdapter.getItem(position) as TradeListData<*>? ?: return
            val tradeItemData = item.data as TradeItemData? ?: return
            // Types 0, 3 and 6 open the one-time detail screen. Types 1, 2, 4 and 5 open the
            // multi-entry detail screen. Any other type does nothing.
            when (tradeItemData.type) {
                0, 3, 6 -> fragment.startActivity(TradeOneTimeDetailActivity.createProjectIntent(tradeItemData))
                1, 2, 4, 5 -> fragment.startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(tradeItemData))
            }
        }

        private fun loadMoreTrades(fragment: ProjectFragment) {
            fragment.loadTradeList()
        }

        private fun toTradeSource(it: List<TradeItemData>): Publisher<TradeItemData> {
            return Flowable.fromIterable(it)
        }

        private fun isVisibleTrade(it: TradeItemData): Boolean {
            // Admins and members allowed to query others see every trade. Everyone else sees only
            // trades whose userId is their own.
            return when (BkApp.isAdmin() || BkApp.canQueryOtherMemberTrade()) {
                true -> true
                else -> it.userId == BkApp.currUserId()
            }
        }

        /**
         * Mutates and returns the same item, calling each DAO and waiting on its result. backMoney
         * is filled only for types 1, 2, 4 and 5.
         */
        fun fillTradeItem(imageDao: ImageDao, tradeDao: TradeDao,
                          groupId: String, inventoryRecordDao: InventoryRecordDao,
                          traderDao: TraderDao, commodityDao: CommodityDao,
                          commodityUnitDao: CommodityUnitDao, it: TradeItemData
        ): TradeItemData {
            it.imageList = imageDao.getImageByForeignId(it.tradeId).blockingGet()
            if (it.type == 1
                    || it.type == 2
                    || it.type == 5
                    || it.type == 4) {
                it.backMoney = tradeDao.getTradeTotalBackMoney(groupId, it.tradeId, it.type, it.typeId?:"")
            }
            val itemDataList = inventoryRecordDao.queryInventoryRecordByTradeId(groupId, it.tradeId)
                    .blockingGet()
            if (itemDataList.isNotEmpty()) {
                val pairList = ArrayList<Pair<String, String>>()
                itemDataList.forEach { itemData ->
                    val commodity = commodityDao.queryForId(itemData.groupId, itemData.commodityId)
                            ?: return@forEach
                    val unitName = commodityUnitDao.queryUnitNameById(commodity.unitId)
                    // Each pair is the commodity name and the formatted amount followed directly
                    // by the unit name.
                    pairList.add(Pair(commodity.name, "${BkUtil.formatAmount(itemData.amount)}$unitName"))
                }
                it.inventoryRecordData = pairList
            }
            // traderName is looked up only for a non-empty traderId. Otherwise it is left as it
            // was.
            if (!TextUtils.isEmpty(it.traderId)) {
                it.traderName = traderDao.queryTraderNameById(it.traderId!!)
            }
            return it
        }

        private fun onTradeListLoaded(fragment: ProjectFragment, it: List<TradeItemData>) {
            fragment.tradeAdapter.setGroupedData(it)
            fragment.setupItemDecoration()
            // An empty page ends load-more for good, until the adapter is cleared. Otherwise the
            // adapter is told this page finished so it can request the next one.
            if (it.isEmpty()) {
                fragment.tradeAdapter.loadMoreEnd(true)
            } else {
                fragment.tradeAdapter.loadMoreComplete()
            }
        }
    }
}
