/*
 * Runs a trade search screen: the user types a keyword, optionally picks filters in a date-range
 * filter dialog, and submits with Enter or a button. Submitting queries the current group's trades
 * by keyword, then narrows them in memory by date range, type, book, project, trader and which
 * member's trades may be seen, and adds images, back money, inventory lines and trader names to
 * each one. The filter fields are written only by the dialog callback and the clear button, and
 * are read by filterTrades on each search. Results go into a grouped adapter whose spacing
 * decoration is rebuilt after every load.
 */
package com.belnerel.bk.page

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.SearchFilterNameListAdapter
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.bean.db.SearchFilterData
import com.belnerel.bk.bean.db.SearchFilterType
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.dao.BookDao
import com.belnerel.bk.db.dao.CommodityDao
import com.belnerel.bk.db.dao.CommodityUnitDao
import com.belnerel.bk.db.dao.ImageDao
import com.belnerel.bk.db.dao.InventoryRecordDao
import com.belnerel.bk.db.dao.TradeDao
import com.belnerel.bk.db.dao.TraderDao
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.ClearEditText
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import app.dialog.DateRangeFilterDialog
import io.reactivex.Flowable
import io.reactivex.functions.Consumer

/**
 * Handles its own clicks for the search, filter and clear-filter buttons through onClick.
 */
class SearchActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mAdapter: TradeListAdapter
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var filterDialog: DateRangeFilterDialog? = null
    private var filterAdapter: SearchFilterNameListAdapter? = null

    /**
     * Both dates must be non-null for the date range to apply; if only one is set, the range is
     * ignored in filterTrades and in the empty-criteria check.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * Holds trade type values plus the special values -2 and -1, which select type 0 trades by
     * their tradeType in filterTrades.
     */
    private var typeFilters: ArrayList<Int> = arrayListOf()
    /**
     * These lists are replaced with new lists by the dialog callback and emptied in place by the
     * clear button; an empty list means no restriction for that field.
     */
    private var bookFilters: ArrayList<String> = arrayListOf()
    private var projectFilters: ArrayList<String> = arrayListOf()
    private var traderFilters: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bk_activity_search)
        initViews()
    }

    private fun initViews() {
        setToolbarColor(R.color.tabCommunityBg)

        findViewById<BkImageView>(R.id.back_arrow).setOnClickListener { finish() }
        findViewById<ClearEditText>(R.id.search_input).background = DrawableUtils.createSolidRoundDrawable(
            this,
            R.color.bgColor,
            18
        )
        // Clearing the text empties the shown results but keeps the filter fields, so the next
        // submit still applies them.
        findViewById<ClearEditText>(R.id.search_input).setOnClearListener(object :
            ClearEditText.OnClearListener {
            override fun onClear() {
                mAdapter.clearAll()
                mAdapter.notifyDataSetChanged()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        // Enter is consumed on both key down and key up so the field gets neither. Only key down
        // runs a search, and the keyboard is hidden only when the search actually started.
        findViewById<ClearEditText>(R.id.search_input).setOnKeyListener { view, i, event ->
            when (i) {
                KeyEvent.KEYCODE_ENTER -> {
                    if (event.action == KeyEvent.ACTION_DOWN && submitSearch()) {
                        KeyboardUtils.hideSoftInput(view)
                    }
                    true
                }
                else -> {
                    false
                }
            }
        }

        findViewById<RecyclerView>(R.id.search_filter_list).layoutManager =
            createFilterLayoutManager()
        filterAdapter = SearchFilterNameListAdapter(R.layout.bk_item_list_search_filter)
        findViewById<RecyclerView>(R.id.search_filter_list).adapter = filterAdapter

        findViewById<RecyclerView>(R.id.search_result_list).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.search_result_list).setHasFixedSize(true)
        mAdapter = TradeListAdapter()
        findViewById<RecyclerView>(R.id.search_result_list).adapter = mAdapter
        mAdapter.setEmptyView(
            R.layout.bk_empty_view,
            findViewById(R.id.search_result_list)
        )
        // Picks the detail screen from the trade's type: 0, 3 and 6 open the one-time detail, 1,
        // 2, 4 and 5 open the other detail screen, and any other type does nothing.
        mAdapter.setOnItemClickListener { _, _, position ->
            val entity = mAdapter.getItem(position) ?: return@setOnItemClickListener
            val data = entity.data ?: return@setOnItemClickListener
            when (data.type) {
                0, 3, 6 -> {
                    startActivity(TradeOneTimeDetailActivity.createTradeIntent(data))
                }
                1, 2, 4, 5 -> {
                    startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(data))
                }
            }

        }

        findViewById<View>(R.id.tv_batch_delete).setOnClickListener(this)
        findViewById<View>(R.id.tv_filter).setOnClickListener(this)
        findViewById<View>(R.id.tv_clear_filter).setOnClickListener(this)

        // The keyboard is requested through the main handler 200 ms later instead of being shown
        // right away during initViews.
        BkApp.mainHandler.postDelayed( {
            KeyboardUtils.showSoftInput(findViewById<ClearEditText>(R.id.search_input))
        }, 200)
    }

    /**
     * Returns true once the query has been started, not when it finishes; results arrive later in
     * the subscribe callback. Returns false and shows a toast, without querying, when there is no
     * keyword and no other filter.
     */
    private fun submitSearch(): Boolean {
        val key = findViewById<ClearEditText>(R.id.search_input).text.toString().trim()

        if (TextUtils.isEmpty(key)
            && (startDate == null || endDate == null)
            && typeFilters.isEmpty()
            && bookFilters.isEmpty()
            && projectFilters.isEmpty()
            && traderFilters.isEmpty()) {
            showActivityToast("请输入有效的关键字或其他筛选项")
            return false
        }

        val groupId = BkApp.currGroupId()
        val tradeDao = BkDb.instance.tradeDao()
        val imageDao = BkDb.instance.imageDao()
        val inventoryRecordDao = BkDb.instance.inventoryRecordDao()
        val commodityDao = BkDb.instance.commodityDao()
        val traderDao = BkDb.instance.traderDao()
        val commodityUnitDao = BkDb.instance.commodityUnitDao()
        val bookDao = BkDb.instance.bookDao()

        // The keyword query's single list is turned into a Flowable, and flatMap spreads it into
        // single trades so each can be filtered and filled before toList puts them back together.
        BkDb.instance.tradeDao()
                .searchTrade(BkApp.currGroupId(), key)
                .toFlowable()
                .flatMap { filterTrades(bookDao, groupId, it) }
                .filter {
                    // Admins and members allowed to query other members' trades see every match;
                    // everyone else sees only trades whose userId is their own.
                    if (BkApp.isAdmin() || BkApp.canQueryOtherMemberTrade()) {
                        true
                    } else {
                        it.userId == BkApp.currUserId()
                    }
                }
                .map { fillTradeItem(imageDao, tradeDao, groupId, inventoryRecordDao, traderDao, commodityDao, commodityUnitDao, it) }
                .toList()
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(Consumer<List<TradeItemData>> {
                    // The old results are cleared before the new grouped data is set, and the
                    // decoration is rebuilt afterwards because it keeps a reference to the
                    // adapter's data list.
                    mAdapter.clearAll()
                    mAdapter.setGroupedData(it)
                    resetItemDecoration()
                }, Consumer<Throwable> { e ->
                    showActivityToast("读取失败")
                    LogUtils.e("loadTradeData failed->", e)
                })

        return true
    }

    /**
     * Works on a copy of the keyword results and removes entries through the iterator; a trade is
     * kept only if it passes every active filter in turn. Each removal jumps to the next trade
     * with continue, so later checks never see a trade that was already dropped.
     */
    private fun filterTrades(
        bookDao: BookDao,
        groupId: String,
        tradeList: List<TradeItemData>
    ): Flowable<TradeItemData> {
        val filterList = ArrayList(tradeList)
        val iterator = filterList.iterator()

        val bookIds = arrayListOf<String>()
        // With no book filter, results are limited to the books in the user's current book set. If
        // that set has no books, bookIds stays empty and no book restriction applies. This lookup
        // blocks the calling thread.
        if (bookFilters.isEmpty()) {
            val currBookSetBooks = bookDao.queryAllBookInBookSet(groupId, BkApp.currUser.userExtra.currBookSetId).blockingGet()
            for (book in currBookSetBooks) {
                bookIds.add(book.bookId)
            }
        }
        while (iterator.hasNext()) {
            val trade = iterator.next()

            // Dates are compared as strings, so the range test is lexicographic and keeps both end
            // dates. It matches calendar order only when all dates share the same zero-padded
            // format.
            if (startDate != null && endDate != null) {
                if (trade.date.compareTo(startDate!!) < 0) {
                    iterator.remove()
                    continue
                }
                if (trade.date.compareTo(endDate!!) > 0) {
                    iterator.remove()
                    continue
                }
            }

            // A trade whose type is in typeFilters passes at once. Otherwise only a type 0 trade
            // can still pass. For example, with typeFilters of [-1], a type 0 trade with tradeType
            // 1 is kept, while a type 0 trade with tradeType 0 and a type 3 trade are removed.
            if (typeFilters.isNotEmpty()) {
                if (!typeFilters.contains(trade.type)) {
                    // type 0 entries are matched by the filter values -2 (tradeType 0) and -1 (tradeType 1)
                    if (trade.type == 0 && trade.tradeType == 0) {
                        if (!typeFilters.contains(-2)) {
                            iterator.remove()
                            continue
                        }
                    } else if (trade.type == 0 && trade.tradeType == 1) {
                        if (!typeFilters.contains(-1)) {
                            iterator.remove()
                            continue
                        }
                    } else {
                        iterator.remove()
                        continue
                    }
                }
            }
            // An explicit book filter takes precedence; the current book set limit is used only
            // when no books were chosen.
            if (bookFilters.isNotEmpty()) {
                if (!bookFilters.contains(trade.bookId)) {
                    iterator.remove()
                    continue
                }
            } else {
                if (bookIds.isNotEmpty() && !bookIds.contains(trade.bookId)) {
                    iterator.remove()
                    continue
                }
            }
            if (projectFilters.isNotEmpty()) {
                if (!projectFilters.contains(trade.projectId)) {
                    iterator.remove()
                    continue
                }
            }
            if (traderFilters.isNotEmpty()) {
                if (!traderFilters.contains(trade.traderId)) {
                    iterator.remove()
                    continue
                }
            }
        }
        // Emits the kept trades one at a time, in the order the keyword query returned them.
        return Flowable.fromIterable(filterList)
    }

    /**
     * Changes the given trade in place and returns the same object, using blocking DAO calls, so
     * it has to run off the main thread.
     */
    private fun fillTradeItem(
        imageDao: ImageDao,
        tradeDao: TradeDao,
        groupId: String,
        inventoryRecordDao: InventoryRecordDao,
        traderDao: TraderDao,
        commodityDao: CommodityDao,
        commodityUnitDao: CommodityUnitDao,
        tid: TradeItemData
    ): TradeItemData {
        tid.imageList = imageDao.getImageByForeignId(tid.tradeId).blockingGet()
        // Back money is looked up only for types 1, 2, 4 and 5, the same types that open the other
        // detail screen; a null typeId is passed as an empty string.
        if (tid.type == 1 || tid.type == 2
                || tid.type == 5 || tid.type == 4) {
            tid.backMoney = tradeDao.getTradeTotalBackMoney(groupId, tid.tradeId, tid.type, tid.typeId
                    ?: "")
        }
        val inventoryRecordList = inventoryRecordDao.queryInventoryRecordByTradeId(groupId, tid.tradeId).blockingGet()
        // When there are no inventory records, inventoryRecordData is left as it was.
        if (inventoryRecordList.isNotEmpty()) {
            val inventoryRecordData = arrayListOf<Pair<String, String>>()
            // Each entry pairs the commodity name with the formatted amount followed by its unit
            // name; records whose commodity cannot be found are skipped.
            for (invr in inventoryRecordList) {
                val comm = commodityDao.queryForId(invr.groupId, invr.commodityId)
                        ?: continue
                val cu = commodityUnitDao.queryUnitNameById(comm.unitId)
                inventoryRecordData.add(Pair(comm.name, BkUtil.formatAmount(invr.amount) + cu))
            }
            tid.inventoryRecordData = inventoryRecordData
        }
        // The trader name is looked up only when traderId is neither null nor empty, which makes
        // the !! below hold.
        if (!TextUtils.isEmpty(tid.traderId)) {
            tid.traderName = traderDao.queryTraderNameById(tid.traderId!!)
        }
        return tid
    }

    /**
     * Removes the previous decoration before adding a new one so gaps do not pile up, and builds a
     * new one because dataList is read from the adapter once, when the object is created.
     */
    private fun resetItemDecoration() {
        itemDecoration?.let {
            findViewById<RecyclerView>(R.id.search_result_list).removeItemDecoration(it)
        }
        itemDecoration = object : RecyclerView.ItemDecoration() {

            private val drawable = ColorDrawable(Color.TRANSPARENT)
            private val dividerHeight: Int = SizeUtils.dp2px(12f)
            private val dataList: List<TradeListData<TradeItemData>> = mAdapter.data

            // Adds a 12dp top gap to every item whose previous entry has itemType 2. For example,
            // with entries of item types [1, 2, 1], only position 2 gets the gap, and position 0
            // never gets one. Positions of -1 are skipped, leaving the rect untouched.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val params = view.layoutParams as RecyclerView.LayoutParams
                val p = params.viewAdapterPosition
                if (p > -1) {
                    if (p == 0) {
                        outRect.set(0, 0, 0, 0)
                    } else {
                        if (dataList[p-1].itemType == 2) {
                            outRect.set(0, dividerHeight, 0, 0)
                        } else {
                            outRect.set(0, 0, 0, 0)
                        }
                    }
                }
            }

            // Fills each gap with a transparent drawable, so the list background shows through;
            // drawing stops at the first index that has no child view.
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val lp = parent.paddingLeft
                val rp = parent.width - parent.paddingRight

                var i = 0
                val last = this.dataList.size - 1
                // i is bumped before the body runs, so i-1 walks indices 0 to last and the loop
                // ends once i-1 would pass the last index.
                while (i++ <= last) {
                    if (this.dataList[i-1].itemType == 2) {
                        val child = parent.getChildAt(i-1) ?: return
                        val lp1 = child.layoutParams as RecyclerView.LayoutParams
                        val top = child.bottom + lp1.bottomMargin
                        val bottom = top + dividerHeight
                        drawable.setBounds(lp, top, rp, bottom)
                        drawable.draw(c)
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.search_result_list).addItemDecoration(itemDecoration!!)
    }

    /**
     * Lays out the filter chips in rows from the start edge, moving to a new row when one fills
     * up.
     */
    private fun createFilterLayoutManager(): FlexboxLayoutManager {
        val manager = FlexboxLayoutManager(this)
        manager.flexDirection = FlexDirection.ROW
        manager.flexWrap = FlexWrap.WRAP
        manager.justifyContent = JustifyContent.FLEX_START
        return manager
    }

    override fun onClick(v: View) {
        when(v.id) {
            // This button runs the same submitSearch as the Enter key and hides the keyboard only
            // when a search started.
            R.id.tv_batch_delete -> {
                if (submitSearch()) {
                    KeyboardUtils.hideSoftInput(v)
                }
            }
            R.id.tv_filter -> {
                // Visitors get the login dialog and non-VIP users get an upgrade tip; only VIP
                // members reach the filter dialog.
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this)
                    return
                }
                if (!BkApp.currUser.isUserVip()) {
                    BkUtil.showOpenVipTip(this, "开通会员才能使用高级筛选功能哦")
                    return
                }
                // The keyboard is hidden first and the dialog is shown 200 ms later.
                KeyboardUtils.hideSoftInput(v)
                BkApp.mainHandler.postDelayed( {
                    showSearchFilterDialog()
                }, 200)
            }
            // Resets the dialog's selections, the chips and every filter field, and empties the
            // results without searching again, then hides the clear button.
            R.id.tv_clear_filter -> {
                filterDialog?.reset()
                filterAdapter?.setNewData(arrayListOf())
                startDate = null
                endDate = null
                typeFilters.clear()
                bookFilters.clear()
                projectFilters.clear()
                traderFilters.clear()
                mAdapter.clearAll()
                mAdapter.notifyDataSetChanged()
                v.visibility = View.GONE
            }
        }
    }

    /**
     * The dialog is created once and reused, so its selections stay between openings; the callback
     * is set again on every call.
     */
    private fun showSearchFilterDialog() {
        if (filterDialog == null) {
            filterDialog = DateRangeFilterDialog(this)
        }
        // Replaces the id lists with the adapter's new selections, then builds one chip per active
        // filter group and shows the clear button; no search runs until the user submits.
        filterDialog?.setSelectedCallback { startTime, endTime, searchFilterListAdapter ->
            this@SearchActivity.startDate = startTime
            this@SearchActivity.endDate = endTime
            this@SearchActivity.projectFilters = searchFilterListAdapter.getSelectedProjectIds()
            this@SearchActivity.bookFilters = searchFilterListAdapter.getSelectedBookIds()
            this@SearchActivity.traderFilters = searchFilterListAdapter.getSelectedTraderIds()
            this@SearchActivity.typeFilters = searchFilterListAdapter.getSelectedTradeTypeIds()
            val showFilterList = arrayListOf<SearchFilterData>()
            if (startTime != null && endTime != null) {
                // Dashes become dots, and a range whose start and end are equal shows a single
                // date instead of start-end.
                val s = startTime.replace("-", ".")
                val e = endTime.replace("-", ".")
                val sn = if (s != e) "$s-$e" else s
                showFilterList.add(SearchFilterData(sn, SearchFilterType.TYPE_DATE))
            }

            // These local lists of selected objects shadow the id-list fields, which is why the
            // fields above are written through this@SearchActivity.
            val bookFilters = searchFilterListAdapter.getSelectedBooks()
            val projectFilters = searchFilterListAdapter.getSelectedProjects()
            val typeFilters = searchFilterListAdapter.getSelectedTradeTypes()
            val traderFilters = searchFilterListAdapter.getSelectedTraders()
            if (typeFilters.isNotEmpty()) {
                var sn = ""
                // Joins names with " | " between entries only; for example, two selected types
                // named A and B give "A | B".
                typeFilters.forEachIndexed { index, it ->
                    sn += it.tradeTypeName
                    if (index < typeFilters.size - 1) {
                        sn += " | "
                    }
                }
                showFilterList.add(SearchFilterData(sn, SearchFilterType.TYPE_TRADE_TYPE))
            }
            if (bookFilters.isNotEmpty()) {
                var sn = ""
                bookFilters.forEachIndexed { index, it ->
                    sn += it.bookName
                    if (index < bookFilters.size - 1) {
                        sn += " | "
                    }
                }
                showFilterList.add(SearchFilterData(sn, SearchFilterType.TYPE_BOOK))
            }
            if (projectFilters.isNotEmpty()) {
                var sn = ""
                projectFilters.forEachIndexed { index, it ->
                    sn += it.projectName
                    if (index < projectFilters.size - 1) {
                        sn += " | "
                    }
                }
                showFilterList.add(SearchFilterData(sn, SearchFilterType.TYPE_PROJECT))
            }
            if (traderFilters.isNotEmpty()) {
                var sn = ""
                traderFilters.forEachIndexed { index, it ->
                    sn += it.traderName
                    if (index < traderFilters.size - 1) {
                        sn += " | "
                    }
                }
                showFilterList.add(SearchFilterData(sn, SearchFilterType.TYPE_TRADER))
            }
            filterAdapter?.setNewData(showFilterList)
            findViewById<TextView>(R.id.tv_clear_filter).visibility = View.VISIBLE
        }
        // The dialog is shown before loadFilterData is called.
        filterDialog?.show()
        filterDialog?.loadFilterData()
    }

}
