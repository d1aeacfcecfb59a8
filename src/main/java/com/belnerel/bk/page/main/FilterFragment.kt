/*
 * Keeps a three-tab pager of lazily loaded pages together with a drop-down filter sheet that lets
 * the user pick books, projects and traders from the current book set. Filter options are built
 * from database queries inside a Single, and a generation counter makes sure only the newest
 * result reaches the adapter. The sheet's state callback reads the selections, checks that none of
 * the three lists is empty and then calls onRefresh on every registered RefreshCallback. Events
 * from the app event bus about books, book sets, projects, sync and transactions each rebuild the
 * filter options. The pager adapter is created only in loadData, so page selection depends on
 * loadData having run first.
 */
package com.belnerel.bk.page.main

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.ThemeChangedFragmentManager
import com.belnerel.bk.adapter.FilterListAdapter
import com.belnerel.bk.adapter.TabPagerAdapter
import com.belnerel.bk.bean.db.BookItem
import com.belnerel.bk.bean.db.FilterData
import com.belnerel.bk.bean.db.FilterType
import com.belnerel.bk.bean.db.ProjectItem
import com.belnerel.bk.bean.db.TraderItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.TopSheetBehavior
import com.bossbk.tablayout.QMUITabSegment
import com.bossbk.tablayout.OnTabSelectedListener
import app.event.BookEvent
import app.event.BookSetEvent
import app.event.ProjectEvent
import app.event.SyncDataEvent
import app.event.TransactionChangedEvent
import io.reactivex.Single
import io.reactivex.SingleEmitter
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener
import listener.RefreshCallback

class FilterFragment : LazyFragment() {

    lateinit var pagerTitle: QMUITabSegment
    private var rootView: View? = null
    private lateinit var mAdapter: TabPagerAdapter
    private var filterAdapter: FilterListAdapter? = null
    private var sheetBehavior: TopSheetBehavior<*>? = null
    /**
     * False while buildFilterData is assembling options and true once onFilterDataLoaded has
     * copied the selections; volatile so a read on another thread sees the latest write.
     */
    @Volatile
    var dataReady = false
    /**
     * Replaced with a new list from the adapter on every sheet state change and every data load,
     * never changed in place, so a caller holding an old reference keeps the old selection.
     */
    var selectedBookIds = ArrayList<String>()
    var selectedProjectIds = ArrayList<String>()
    var selectedTraderIds = ArrayList<String>()
    /**
     * Refilled under a lock on itself by buildFilterData; any other code that reads it should lock
     * the same list to avoid seeing it half cleared.
     */
    val traderItems = ArrayList<TraderItem>()

    // 收集准备好的页面
    private val filterListeners = java.util.ArrayList<RefreshCallback>(4)

    /**
     * Raised by each reloadFilterData call; a loaded result is used only if its captured value
     * still equals this field.
     */
    private var filterGeneration = 0

    override fun getLayoutRes(): Int = R.layout.activity_form

    companion object {

        private fun getFilterAdapter(fragment: FilterFragment): FilterListAdapter? {
            return fragment.filterAdapter
        }

        private fun getFilterListeners(fragment: FilterFragment): ArrayList<RefreshCallback> {
            return fragment.filterListeners
        }

        private fun onPageSelected(fragment: FilterFragment, p: Int) {
            // 加载当前页面
            fragment.loadPageAt(p)
        }

        private fun toggleSheet(fragment: FilterFragment) {
            fragment.toggleFilterSheet()
        }

        /**
         * Each of the five listed event types triggers a full rebuild of the filter options; any
         * other object from the bus is ignored.
         */
        private fun onBusEvent(fragment: FilterFragment, obj: Any?) {
            when (obj) {
                is BookSetEvent -> {
                    fragment.reloadFilterData()
                }
                is BookEvent -> {
                    fragment.reloadFilterData()
                }
                is ProjectEvent -> {
                    fragment.reloadFilterData()
                }
                is SyncDataEvent -> {
                    fragment.reloadFilterData()
                }
                is TransactionChangedEvent -> {
                    fragment.reloadFilterData()
                }
            }
        }

        private fun onButtonClick(fragment: FilterFragment, v: View) {
            fragment.toggleFilterSheet()
        }


        private fun onFilterDataError(th: Throwable) {
            LogUtils.e("updateFilterData failed->", th)
        }

        /**
         * Builds exactly seven FilterData entries in a fixed order: overview, book "all" header,
         * books, project "all" header, projects, trader "all" header, traders. The blockingGet
         * calls wait for each query inside the Single, so this must not run where blocking
         * matters, and any query exception ends the Single through onFilterDataError.
         */
        private fun buildFilterData(fragment: FilterFragment,
                                    emitter: SingleEmitter<List<FilterData>>) {
            // Cleared before any query runs, so readers see the data as not ready until
            // onFilterDataLoaded finishes.
            fragment.dataReady = false
            val filterDataItems = ArrayList<FilterData>()
            // 总览
            filterDataItems.add(FilterData(FilterType.TYPE_ALL))

            // 账本列表
            filterDataItems.add(FilterData(FilterType.TYPE_BOOK_LIST_ALL))
            // Group and book set are read once and used by all three queries, which keeps books,
            // projects and traders from the same book set.
            val groupId = BkApp.currGroupId()
            val currBookSetId = BkApp.currUser.userExtra.currBookSetId
            val books = BkDb.instance.bookDao().queryAllBookInBookSet(groupId, currBookSetId)
                    .blockingGet()
            val bookItems = ArrayList<BookItem>(books.size)
            books.forEach { book -> bookItems.add(BookItem(book.bookId, book.name)) }
            filterDataItems.add(FilterData(FilterType.TYPE_BOOK_LIST, bookItems))

            // 项目列表
            filterDataItems.add(FilterData(FilterType.TYPE_PROJECT_LIST_ALL))
            val projects = BkDb.instance.projectDao().getProjectsInBookSet(groupId, currBookSetId)
                    .blockingGet()
            // The capacity has one extra slot for the synthetic "_noProject" entry, which always
            // comes first; with three projects the list holds four items.
            val projectItems = ArrayList<ProjectItem>(projects.size + 1)
            projectItems.add(ProjectItem("_noProject", "无项目"))
            projects.forEach { project -> projectItems.add(ProjectItem(project.projectId, project.projectName)) }
            filterDataItems.add(FilterData(FilterType.TYPE_PROJECT_LIST, projectItems = projectItems))

            // 交易人列表
            filterDataItems.add(FilterData(FilterType.TYPE_TRADER_LIST_ALL))
            val traders = BkDb.instance.traderDao().queryHasTradeTrader(groupId, currBookSetId)
            // Like the project list, one extra slot for the leading "_noTrader" entry; with zero
            // traders the list still has one item, so the trader section is never empty.
            val traderItems = ArrayList<TraderItem>(traders.size + 1)
            traderItems.add(TraderItem("_noTrader", "不记名"))
            traders.forEach { trader -> traderItems.add(TraderItem(trader.traderId, trader.name)) }
            // The fragment copy is swapped under a lock on the list, so a locked reader sees
            // either the old or the new traders, never a partly cleared list.
            synchronized(fragment.traderItems) {
                fragment.traderItems.clear()
                fragment.traderItems.addAll(traderItems)
            }
            filterDataItems.add(FilterData(FilterType.TYPE_TRADER_LIST, traderItems = traderItems))
            // Emitted once after all three sections are built; an exception from any query before
            // this point goes to the error callback instead.
            emitter.onSuccess(filterDataItems)
        }

        /**
         * The adapter is updated first, so the selection lists read right after reflect the new
         * options and not the previous ones.
         */
        private fun onFilterDataLoaded(fragment: FilterFragment,
                                       data: List<FilterData>) {

            getFilterAdapter(fragment)?.updateData(data)
            // 复制筛选数据到本地
            fragment.selectedBookIds = getFilterAdapter(fragment)!!.getSelectedBookIdList()
            fragment.selectedProjectIds = getFilterAdapter(fragment)!!.getSelectedProjectIdList()
            fragment.selectedTraderIds = getFilterAdapter(fragment)!!.getSelectedTraderIdList()
            fragment.dataReady = true
        }

    }

    /**
     * Listeners are kept for the fragment's lifetime and are called, in the order added, each time
     * the sheet closes with a valid selection.
     */
    fun addFilterListener(listener: RefreshCallback) {
        filterListeners.add(listener)
    }

    /**
     * The adapter item is cast to LazyFragment and marked visible; mAdapter is lateinit, so a call
     * before loadData throws.
     */
    private fun loadPageAt(p: Int) {
        val fragment = mAdapter.getItem(p) as LazyFragment
        fragment.setUserVisibleHint(true)
    }

    /**
     * Sets up the tabs, the pager listener, the filter sheet and its list, then starts the first
     * filter load; the filter adapter must exist before reloadFilterData runs, because
     * onFilterDataLoaded dereferences it.
     */
    override fun onRootViewCreated(rootView: View) {
        this.rootView = rootView
        // The top padding equals the status bar height, which pushes the toolbar content below the
        // status bar.
        rootView.findViewById<FrameLayout>(R.id.toolbar).setPadding(0,
                BarUtils.getStatusBarHeight(), 0, 0)
        pagerTitle = rootView.findViewById(R.id.pager_title)
        pagerTitle.addTab(QMUITabSegment.Tab("总览"))
        pagerTitle.addTab(QMUITabSegment.Tab("收入"))
        pagerTitle.addTab(QMUITabSegment.Tab("支出"))
        // Both tab colors depend on dark mode, picking light text on dark themes and dark text
        // otherwise.
        val textColor = ColorUtils.getColor(if (!BkUtil.isDarkMode()) R.color.black_text else R.color.white)
        val disableTextColor = ColorUtils.getColor(if (!BkUtil.isDarkMode()) R.color.secondary_text else R.color.white_secondary)
        pagerTitle.setDefaultSelectedColor(textColor)
        pagerTitle.setDefaultNormalColor(disableTextColor)
        pagerTitle.setTabTextSize(pagerTitle.resources.getDimension(R.dimen.tab_text_size).toInt())
        pagerTitle.setItemSpaceInScrollMode(60)
        pagerTitle.setIndicatorDrawable(pagerTitle.context.resources.getDrawable(R.drawable.indicator_red))
        pagerTitle.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(i: Int) {

                // Tab positions 0 and 1 pass through unchanged and every other position becomes 2;
                // for example, position 3 maps to 2.
                val index = when (i) {
                    0 -> {
                        0
                    }
                    1 -> {
                        1
                    }
                    else -> 2
                }
                this@FilterFragment.onTabSelected(index)
            }
        })
        pagerTitle.setupWithViewPager(rootView.findViewById(R.id.pager), false)
        pagerTitle.selectTab(0)
        pagerTitle.notifyDataChanged()
        // Each page change loads the newly selected page through loadPageAt.
        rootView.findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(p: Int) {
                Companion.onPageSelected(this@FilterFragment, p)
            }
        })
        val filterSheet = rootView.findViewById<LinearLayout>(R.id.filter_sheet)
        val params = filterSheet
                .layoutParams as CoordinatorLayout.LayoutParams
        // The behavior is put on the layout params before TopSheetBehavior.from reads it back from
        // the same view.
        params.behavior = TopSheetBehavior<View>()
        sheetBehavior = TopSheetBehavior.from(filterSheet)
        sheetBehavior?.setHideable(true)
        // The sheet starts in state 5, so the first toggle takes it to state 3 and changes the
        // button text.
        sheetBehavior?.setState(5)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.filter_list)
        recyclerView?.layoutManager = LinearLayoutManager(requireActivity())
        filterAdapter = FilterListAdapter()
        recyclerView?.adapter = filterAdapter
        sheetBehavior?.setTopSheetCallback(object : TopSheetBehavior.TopSheetCallback {
            override fun onSlide(bottomSheet: View, slideOffset: Float, isOpening: Boolean?) {

            }

            // Every state change rereads all three selections. In states 4 and 5 the lists are
            // checked in the order books, projects, traders, and the first empty one shows a toast
            // and toggles the sheet, which moves it back to state 3.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                selectedBookIds = getFilterAdapter(this@FilterFragment)!!.getSelectedBookIdList()
                selectedProjectIds = getFilterAdapter(this@FilterFragment)!!.getSelectedProjectIdList()
                selectedTraderIds = getFilterAdapter(this@FilterFragment)!!.getSelectedTraderIdList()
                // 面板收起或隐藏时校验筛选条件
                if (newState == 4 || newState == 5) {
                    // For example, with books selected but no project, the project toast shows and
                    // the sheet toggles again; the trader check is not reached.
                    if (selectedBookIds.size == 0) {
                        showFragmentToast("至少选择一个账本")
                        toggleSheet(this@FilterFragment)
                    } else if (selectedProjectIds.size == 0) {
                        showFragmentToast("至少选择一个项目")
                        toggleSheet(this@FilterFragment)
                    } else if (selectedTraderIds.size == 0) {
                        showFragmentToast("至少选择一个交易人")
                        toggleSheet(this@FilterFragment)
                    } else {
                        rootView.findViewById<TextView>(R.id.filter_btn).setText("筛选")
                        // Listeners are called only when all three lists are non-empty, so a page
                        // can read the selected id lists without handling the empty case.
                        getFilterListeners(this@FilterFragment).forEach { listener -> listener.onRefresh() }
                    }
                }
            }
        })
        rootView.findViewById<TextView>(R.id.filter_btn).setOnClickListener { view -> onButtonClick(this@FilterFragment, view) }
        // The first filter load starts as soon as the views are ready, independent of the lazy
        // pager loading.
        reloadFilterData()

        // If the "FormFragment" entry is marked changed, the pager is built right away and the
        // mark is cleared, so this happens once per change.
        if (ThemeChangedFragmentManager.isFragmentChanged("FormFragment")) {
            loadData()
            ThemeChangedFragmentManager.markFragmentUnchanged("FormFragment")
        }
    }

    fun onTabSelected(index: Int) {

    }

    /**
     * Toggling from state 4 or 5 moves to 3 and shows "完成"; from 3 it moves to 5 and shows "筛选".
     * Any other state, or a null behavior, leaves both unchanged.
     */
    private fun toggleFilterSheet() {
        val state = sheetBehavior?.getState()
        if (state == 5 || state == 4) {
            sheetBehavior?.setState(3)
            rootView?.findViewById<TextView>(R.id.filter_btn)?.setText("完成")
        } else if (state == 3) {
            sheetBehavior?.setState(5)
            rootView?.findViewById<TextView>(R.id.filter_btn)?.setText("筛选")
        }
    }

    private fun reloadFilterData() {
        // Each call captures its own generation. If reloads 1 and 2 overlap and 1 finishes last,
        // its result is dropped because 1 no longer equals 2.
        val generation = ++filterGeneration
        Single.create<List<FilterData>> { emitter ->
            buildFilterData(this@FilterFragment, emitter)
        }
                .applySingleSchedulers().`as`(createScope())
                .subscribe({ data ->
                    if (generation == filterGeneration) {
                        // Errors are logged whatever the generation, but only the newest
                        // successful result updates the adapter.
                        onFilterDataLoaded(this@FilterFragment, data)
                    }
                }, { th ->
                    onFilterDataError(th)
                })
    }

    /**
     * Creates a new pager adapter on each call, replacing the pager's previous one, and then loads
     * the first page through it.
     */
    override fun loadData() {
        mAdapter = TabPagerAdapter(childFragmentManager, this)
        rootView?.findViewById<ViewPager>(R.id.pager)?.adapter = mAdapter
        loadPageAt(0)
    }

    /**
     * The subscription is tied to createScope, so bus events stop reaching onBusEvent when that
     * scope ends.
     */
    override fun initListeners() {
        super.initListeners()
        BkApp.eventBus.observeEvents().`as`(createScope())
                .subscribe({ obj ->
                    onBusEvent(this@FilterFragment, obj)
                })
    }
}
