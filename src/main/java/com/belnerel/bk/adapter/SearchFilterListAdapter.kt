/*
 * Drives a search filter sheet whose rows are either an "all" check row or a row holding a nested
 * wrap-around list of books, projects, traders or trade types, and records which entries are
 * picked. setFilterData must run first: it gathers every available id and item from the list rows
 * into the all* collections, can preset one book, and hands the rows to the adapter. Each tap on a
 * chip or a check row changes the selected* id and item sets together and then calls
 * notifyDataSetChanged. That rebinds every row, so check icons and chip highlights are recomputed
 * from those sets. Callers read the result through the getters.
 */
package com.belnerel.bk.adapter

import android.widget.LinearLayout
import com.blankj.utilcode.util.SizeUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.BookItem
import com.belnerel.bk.bean.db.FilterData
import com.belnerel.bk.bean.db.FilterType
import com.belnerel.bk.bean.db.ProjectItem
import com.belnerel.bk.bean.db.TradeTypeItem
import com.belnerel.bk.bean.db.TraderItem
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayoutManager

class SearchFilterListAdapter : BaseMultiItemQuickAdapter<FilterData, BaseViewHolder>(null) {

    /**
     * Picked ids per category. The check rows and the chips consult these id sets, not the item
     * sets, when drawing. Each item set below moves in step with its id set. remove on an item set
     * relies on the item's equals and hashCode matching the instance that was added.
     */
    private val selectedBookIds = HashSet<String>()
    private val selectedProjectIds = HashSet<String>()
    private val selectedTradeTypeIds = HashSet<Int>()
    private val selectedTraderIds = HashSet<String>()

    /**
     * Every offered id per category, refilled by setFilterData. These are lists, so an id that
     * appears twice is counted twice. For example, two book entries sharing one id give allBookIds
     * size 2, while select-all leaves selectedBookIds at size 1. isAllBooksSelected then reports
     * false.
     */
    private val allBookIds = ArrayList<String>()
    private val allProjectIds = ArrayList<String>()
    private val allTraderIds = ArrayList<String>()
    private val allTradeTypeIds = ArrayList<Int>()

    // Selected items
    private val selectedBooks = HashSet<BookItem>()
    private val selectedProjects = HashSet<ProjectItem>()
    private val selectedTradeTypes = HashSet<TradeTypeItem>()
    private val selectedTraders = HashSet<TraderItem>()

    // All available items for select-all functionality
    private val allBooks = HashSet<BookItem>()
    private val allProjects = HashSet<ProjectItem>()
    private val allTradeTypes = HashSet<TradeTypeItem>()
    private val allTraders = HashSet<TraderItem>()

    companion object {}

    /**
     * Registers a layout for each of eight row kinds: one check row and one chip-list row per
     * category. Rows are inflated from the layout registered for their itemType.
     */
    init {
        addItemType(FilterType.TYPE_BOOK_LIST_ALL.type, R.layout.a_filter_book_list_all)
        addItemType(FilterType.TYPE_BOOK_LIST.type, R.layout.a_filter_book_list)
        addItemType(FilterType.TYPE_PROJECT_LIST_ALL.type, R.layout.a_filter_project_list_all)
        addItemType(FilterType.TYPE_PROJECT_LIST.type, R.layout.a_filter_project_list)
        addItemType(FilterType.TYPE_TRADER_LIST_ALL.type, R.layout.a_filter_trader_list_all)
        addItemType(FilterType.TYPE_TRADER_LIST.type, R.layout.a_filter_trader_list)
        addItemType(FilterType.TYPE_TRADE_TYPE_LIST_ALL.type, R.layout.a_filter_trade_type_list_all)
        addItemType(FilterType.TYPE_TRADE_TYPE_LIST.type, R.layout.a_filter_trade_type_list)
    }

    /**
     * Dispatches on the row kind, and a kind not listed binds nothing. Every click handler below
     * ends in notifyDataSetChanged, so this runs again after each selection change.
     */
    override fun convert(helper: BaseViewHolder, item: FilterData) {
        when (item.itemType) {
            FilterType.TYPE_ALL -> bindAllRow(helper, item)
            FilterType.TYPE_BOOK_LIST_ALL -> bindBookAllRow(helper, item)
            FilterType.TYPE_BOOK_LIST -> bindBookList(helper, item)
            FilterType.TYPE_PROJECT_LIST_ALL -> bindProjectAllRow(helper, item)
            FilterType.TYPE_PROJECT_LIST -> bindProjectList(helper, item)
            FilterType.TYPE_TRADER_LIST_ALL -> bindTraderAllRow(helper, item)
            FilterType.TYPE_TRADER_LIST -> bindTraderList(helper, item)
            FilterType.TYPE_TRADE_TYPE_LIST_ALL -> bindTradeTypeAllRow(helper, item)
            FilterType.TYPE_TRADE_TYPE_LIST -> bindTradeTypeList(helper, item)
            else -> {
            }
        }
    }

    /**
     * This check row spans every category. Its icon is checked only when the book, project and
     * trader selections are each full; trade types take no part in this test. A tap clears or
     * fills all four categories through code 0, and those methods refresh the list themselves.
     */
    private fun bindAllRow(helper: BaseViewHolder, item: FilterData) {
        helper.setImageResource(
            R.id.iv_filter_all,
            if (isAllSelected()) R.drawable.ic_category_check_yes else R.drawable.ic_category_check_no
        )
        helper.getView<LinearLayout>(R.id.ll_filter_all).setOnClickListener {
            if (isAllSelected()) {
                clearByType(0)
            } else {
                selectByType(0)
            }
        }
    }

    /**
     * Check row for books. When no books are offered, both sizes are 0, so the icon shows as
     * checked and a tap clears nothing.
     */
    private fun bindBookAllRow(helper: BaseViewHolder, item: FilterData) {
        helper.setImageResource(
            R.id.iv_filter_book_all,
            if (isAllBooksSelected()) R.drawable.ic_category_check_yes else R.drawable.ic_category_check_no
        )
        // The cast holds because the row is a child of this RecyclerView. Only this check row gets
        // the extra 9dp top margin, and it is set again on every bind.
        val p = helper.itemView.layoutParams as RecyclerView.LayoutParams
        p.topMargin = SizeUtils.dp2px(9.0f)
        helper.itemView.layoutParams = p
        helper.getView<LinearLayout>(R.id.ll_filter_book_all).setOnClickListener {
            if (isAllBooksSelected()) {
                clearByType(1)
            } else {
                selectByType(1)
            }
        }
    }

    /**
     * Each bind creates a new layout manager and a new BookListAdapter fed from item.bookItems.
     * Because of this, chip highlights always come from the current selectedBookIds.
     */
    private fun bindBookList(helper: BaseViewHolder, item: FilterData) {
        val rvBookList = helper.getView<RecyclerView>(R.id.rv_filter_book_list)
        rvBookList.layoutManager = createLayoutManager()
        val filterBookListAdapter = BookListAdapter(R.layout.a_filter_book_list_item, this)
        rvBookList.adapter = filterBookListAdapter
        val bookList = item.bookItems
        filterBookListAdapter.setNewData(bookList)
        // Tapping a chip toggles its id and its item together. A null item at that position is
        // ignored.
        filterBookListAdapter.setOnItemClickListener { adapter, view, position ->
            val bookItem = filterBookListAdapter.getItem(position) ?: return@setOnItemClickListener
            if (selectedBookIds.contains(bookItem.bookId)) {
                selectedBookIds.remove(bookItem.bookId)
                selectedBooks.remove(bookItem)
            } else {
                selectedBookIds.add(bookItem.bookId)
                selectedBooks.add(bookItem)
            }
            // The nested adapter reads the selection only when it binds. This refresh rebuilds it
            // and also updates the books check icon; without it the chip would keep its old
            // background.
            notifyDataSetChanged()
        }
    }

    /**
     * Project check row. It works like the book row but uses code 2.
     */
    private fun bindProjectAllRow(helper: BaseViewHolder, item: FilterData) {
        helper.setImageResource(
            R.id.iv_filter_project_all,
            if (isAllProjectsSelected()) R.drawable.ic_category_check_yes else R.drawable.ic_category_check_no
        )
        helper.getView<LinearLayout>(R.id.ll_filter_project_all).setOnClickListener {
            if (isAllProjectsSelected()) {
                clearByType(2)
            } else {
                selectByType(2)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Project chip row. It works like the book chip row, keyed by projectId.
     */
    private fun bindProjectList(helper: BaseViewHolder, item: FilterData) {
        val rvProjectList = helper.getView<RecyclerView>(R.id.rv_filter_project_list)
        rvProjectList.layoutManager = createLayoutManager()
        val filterProjectListAdapter = FilterProjectListAdapter(R.layout.a_filter_project_list_item, this)
        rvProjectList.adapter = filterProjectListAdapter
        val projectList = item.projectItems
        filterProjectListAdapter.setNewData(projectList)
        filterProjectListAdapter.setOnItemClickListener { adapter, view, position ->
            val projectItem = filterProjectListAdapter.getItem(position) ?: return@setOnItemClickListener
            if (selectedProjectIds.contains(projectItem.projectId)) {
                selectedProjectIds.remove(projectItem.projectId)
                selectedProjects.remove(projectItem)
            } else {
                selectedProjectIds.add(projectItem.projectId)
                selectedProjects.add(projectItem)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Trade type check row. Code 4 fills or clears the Int tradeTypeId sets.
     */
    private fun bindTradeTypeAllRow(helper: BaseViewHolder, item: FilterData) {
        helper.setImageResource(
            R.id.iv_filter_trade_type_all,
            if (isAllTradeTypesSelected()) R.drawable.ic_category_check_yes else R.drawable.ic_category_check_no
        )
        helper.getView<LinearLayout>(R.id.ll_filter_trade_type_all).setOnClickListener {
            if (isAllTradeTypesSelected()) {
                clearByType(4)
            } else {
                selectByType(4)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Trade type chip row, keyed by the Int tradeTypeId.
     */
    private fun bindTradeTypeList(helper: BaseViewHolder, item: FilterData) {
        val rvTradeTypeList = helper.getView<RecyclerView>(R.id.rv_filter_trade_type_list)
        rvTradeTypeList.layoutManager = createLayoutManager()
        val filterTradeTypeListAdapter = TradeTypeListAdapter(R.layout.a_filter_trade_type_list_item, this)
        rvTradeTypeList.adapter = filterTradeTypeListAdapter
        val tradeTypeList = item.tradeTypeItems
        filterTradeTypeListAdapter.setNewData(tradeTypeList)
        filterTradeTypeListAdapter.setOnItemClickListener { adapter, view, position ->
            val tradeTypeItem = filterTradeTypeListAdapter.getItem(position) ?: return@setOnItemClickListener
            if (selectedTradeTypeIds.contains(tradeTypeItem.tradeTypeId)) {
                selectedTradeTypeIds.remove(tradeTypeItem.tradeTypeId)
                selectedTradeTypes.remove(tradeTypeItem)
            } else {
                selectedTradeTypeIds.add(tradeTypeItem.tradeTypeId)
                selectedTradeTypes.add(tradeTypeItem)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Trader check row, which uses code 3 while trade types use 4.
     */
    private fun bindTraderAllRow(helper: BaseViewHolder, item: FilterData) {
        helper.setImageResource(
            R.id.iv_filter_trader_all,
            if (isAllTradersSelected()) R.drawable.ic_category_check_yes else R.drawable.ic_category_check_no
        )
        helper.getView<LinearLayout>(R.id.ll_filter_trader_all).setOnClickListener {
            if (isAllTradersSelected()) {
                clearByType(3)
            } else {
                selectByType(3)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Trader chip row, keyed by traderId.
     */
    private fun bindTraderList(helper: BaseViewHolder, item: FilterData) {
        val rvTraderList = helper.getView<RecyclerView>(R.id.rv_filter_trader_list)
        rvTraderList.layoutManager = createLayoutManager()
        val filterTraderListAdapter = FilterTraderListAdapter(R.layout.a_filter_trader_list_item, this)
        rvTraderList.adapter = filterTraderListAdapter
        val traderList = item.traderItems
        filterTraderListAdapter.setNewData(traderList)
        filterTraderListAdapter.setOnItemClickListener { adapter, view, position ->
            val traderItem = filterTraderListAdapter.getItem(position) ?: return@setOnItemClickListener
            if (selectedTraderIds.contains(traderItem.traderId)) {
                selectedTraderIds.remove(traderItem.traderId)
                selectedTraders.remove(traderItem)
            } else {
                selectedTraderIds.add(traderItem.traderId)
                selectedTraders.add(traderItem)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * A RecyclerView's layout manager can belong to only one RecyclerView at a time, so every
     * nested list gets its own instance from here.
     */
    private fun createLayoutManager(): FlexboxLayoutManager {
        val flexboxLayoutManager = FlexboxLayoutManager(mContext)
        // flexbox layout options
        flexboxLayoutManager.flexDirection = 0
        flexboxLayoutManager.flexWrap = 1
        flexboxLayoutManager.justifyContent = 0
        return flexboxLayoutManager
    }

    /**
     * 设置数据根据数据设置当前类型所有的ids
     */
    fun setFilterData(dataList: List<FilterData>, bookItem: BookItem? = null) {
        // Reset the id lists
        allBookIds.clear()
        allProjectIds.clear()
        allTraderIds.clear()
        allTradeTypeIds.clear()
        allBooks.clear()
        allProjects.clear()
        allTraders.clear()
        allTradeTypes.clear()

        // Only chip-list rows contribute; check rows and other kinds are skipped, and a null item
        // list adds nothing. Items are appended in row order, so several rows of one kind
        // accumulate.
        for (filterData in dataList) {
            when (filterData.itemType) {
                FilterType.TYPE_BOOK_LIST -> {
                    filterData.bookItems?.let { books ->
                        for (book in books) {
                            allBookIds.add(book.bookId)
                            allBooks.add(book)
                        }
                    }
                }
                FilterType.TYPE_PROJECT_LIST -> {
                    filterData.projectItems?.let { projects ->
                        for (project in projects) {
                            allProjectIds.add(project.projectId)
                            allProjects.add(project)
                        }
                    }
                }
                FilterType.TYPE_TRADER_LIST -> {
                    filterData.traderItems?.let { traders ->
                        for (trader in traders) {
                            allTraderIds.add(trader.traderId)
                            allTraders.add(trader)
                        }
                    }
                }
                FilterType.TYPE_TRADE_TYPE_LIST -> {
                    filterData.tradeTypeItems?.let { tradeTypes ->
                        for (tradeType in tradeTypes) {
                            allTradeTypeIds.add(tradeType.tradeTypeId)
                            allTradeTypes.add(tradeType)
                        }
                    }
                }
                else -> {
                }
            }
        }
        // Only the book selection is replaced by the preset. With bookItem null, and for the other
        // categories in every call, selections from earlier calls are kept even when their ids are
        // no longer offered. For example, a project picked before a refresh that drops it stays in
        // selectedProjectIds.
        if (bookItem != null) {
            selectedBookIds.clear()
            selectedBookIds.add(bookItem.bookId)
            selectedBooks.clear()
            selectedBooks.add(bookItem)
        }
        // The rows are handed over last, so the first bind already sees the rebuilt totals and the
        // preset book.
        setNewData(dataList)
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the adapter's
     * state.
     */
    fun getAllBookIds(): ArrayList<String> {
        return ArrayList(allBookIds)
    }

    /**
     * These are copies of the selected sets. Their order comes from HashSet iteration, not from
     * the order of picking.
     */
    fun getSelectedBookIds(): ArrayList<String> {
        return ArrayList(selectedBookIds)
    }

    fun getSelectedBooks(): ArrayList<BookItem> {
        return ArrayList(selectedBooks)
    }

    fun getSelectedProjectIds(): ArrayList<String> {
        return ArrayList(selectedProjectIds)
    }

    fun getSelectedProjects(): ArrayList<ProjectItem> {
        return ArrayList(selectedProjects)
    }

    fun getSelectedTradeTypeIds(): ArrayList<Int> {
        return ArrayList(selectedTradeTypeIds)
    }

    fun getSelectedTradeTypes(): ArrayList<TradeTypeItem> {
        return ArrayList(selectedTradeTypes)
    }

    fun getSelectedTraderIds(): ArrayList<String> {
        return ArrayList(selectedTraderIds)
    }

    fun getSelectedTraders(): ArrayList<TraderItem> {
        return ArrayList(selectedTraders)
    }

    /**
     * 清除因为ALL点击而引起的清除
     * type: 0 all, 1 books, 2 projects, 3 traders, 4 trade types
     */
    fun clearByType(type: Int) {
        // Each category's id and item sets are cleared together. An unknown code clears nothing
        // but still refreshes every row.
        when (type) {
            0 -> {
                selectedBookIds.clear()
                selectedBooks.clear()
                selectedProjectIds.clear()
                selectedProjects.clear()
                selectedTraderIds.clear()
                selectedTraders.clear()
                selectedTradeTypeIds.clear()
                selectedTradeTypes.clear()
            }
            
            1 -> {
                selectedBookIds.clear()
                selectedBooks.clear()
            }
            
            2 -> {
                selectedProjectIds.clear()
                selectedProjects.clear()
            }
            
            4 -> {
                selectedTradeTypeIds.clear()
                selectedTradeTypes.clear()
            }
            
            3 -> {
                selectedTraderIds.clear()
                selectedTraders.clear()
            }
        }
        notifyDataSetChanged()
    }

    /**
     * select all items by type
     */
    private fun selectByType(type: Int) {
        // Select-all copies the current all* collections, so it reflects the last setFilterData;
        // before that call they are empty and every category stays empty. Clearing first drops
        // picked entries that are no longer offered.
        when (type) {
            0 -> {
                // Clear all selections first
                selectedBookIds.clear()
                selectedBooks.clear()
                selectedProjectIds.clear()
                selectedProjects.clear()
                selectedTraderIds.clear()
                selectedTraders.clear()
                selectedTradeTypeIds.clear()
                selectedTradeTypes.clear()
                // Add all items
                selectedBookIds.addAll(allBookIds)
                selectedBooks.addAll(allBooks)
                selectedProjectIds.addAll(allProjectIds)
                selectedProjects.addAll(allProjects)
                selectedTraderIds.addAll(allTraderIds)
                selectedTraders.addAll(allTraders)
                selectedTradeTypeIds.addAll(allTradeTypeIds)
                selectedTradeTypes.addAll(allTradeTypes)
            }
            
            1 -> {
                selectedBookIds.clear()
                selectedBooks.clear()
                selectedBookIds.addAll(allBookIds)
                selectedBooks.addAll(allBooks)
            }
            
            2 -> {
                selectedProjectIds.clear()
                selectedProjects.clear()
                selectedProjectIds.addAll(allProjectIds)
                selectedProjects.addAll(allProjects)
            }
            
            3 -> {
                selectedTraderIds.clear()
                selectedTraders.clear()
                selectedTraderIds.addAll(allTraderIds)
                selectedTraders.addAll(allTraders)
            }
            
            4 -> {
                selectedTradeTypeIds.clear()
                selectedTradeTypes.clear()
                selectedTradeTypeIds.addAll(allTradeTypeIds)
                selectedTradeTypes.addAll(allTradeTypes)
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Compares sizes only, not contents, for projects, books and traders. Example: with 3 books
     * offered, one stale id from an earlier call plus 2 current picks also gives size 3 and counts
     * as all selected.
     */
    private fun isAllSelected(): Boolean {
        return selectedProjectIds.size == allProjectIds.size &&
                selectedBookIds.size == allBookIds.size &&
                selectedTraderIds.size == allTraderIds.size
    }

    /**
     * These per-category size tests set the check icons and decide whether a tap clears or fills.
     */
    private fun isAllBooksSelected(): Boolean {
        return selectedBookIds.size == allBookIds.size
    }

    private fun isAllProjectsSelected(): Boolean {
        return selectedProjectIds.size == allProjectIds.size
    }

    private fun isAllTradeTypesSelected(): Boolean {
        return selectedTradeTypeIds.size == allTradeTypeIds.size
    }

    private fun isAllTradersSelected(): Boolean {
        return selectedTraderIds.size == allTraderIds.size
    }

    /**
     * Renders one book chip: the name, plus a background chosen by whether the outer adapter's
     * selectedBookIds holds the book's id. It keeps no selection of its own and stays current only
     * because the outer adapter rebuilds it on each bind.
     */
    private inner class BookListAdapter(layoutResId: Int, adapter: SearchFilterListAdapter)
        : BaseQuickAdapter<BookItem, BaseViewHolder>(layoutResId) {
        private val filterAdapter = adapter
        override fun convert(helper: BaseViewHolder, item: BookItem) {
            helper.setText(R.id.tv_filter_book, item.bookName)
            helper.getView<TextView>(R.id.tv_filter_book).setBackgroundResource(
                if (filterAdapter.selectedBookIds.contains(item.bookId)) {
                    R.drawable.ic_shape_filter_selected
                } else {
                    R.drawable.ic_shape_title_tv_bg
                }
            )
        }
    }

    /**
     * Project chip, highlighted from the outer selectedProjectIds in the same way as book chips.
     */
    private inner class FilterProjectListAdapter(layoutResId: Int, adapter: SearchFilterListAdapter)
        : BaseQuickAdapter<ProjectItem, BaseViewHolder>(layoutResId) {
        private val filterAdapter = adapter
        override fun convert(helper: BaseViewHolder, item: ProjectItem) {
            helper.setText(R.id.tv_filter_project, item.projectName)
            helper.getView<TextView>(R.id.tv_filter_project).setBackgroundResource(
                if (filterAdapter.selectedProjectIds.contains(item.projectId)) {
                    R.drawable.ic_shape_filter_selected
                } else {
                    R.drawable.ic_shape_title_tv_bg
                }
            )
        }
    }

    /**
     * Trade type chip, highlighted from the outer Int selectedTradeTypeIds.
     */
    private inner class TradeTypeListAdapter(layoutResId: Int, adapter: SearchFilterListAdapter)
        : BaseQuickAdapter<TradeTypeItem, BaseViewHolder>(layoutResId) {
        private val filterAdapter = adapter
        override fun convert(helper: BaseViewHolder, item: TradeTypeItem) {
            helper.setText(R.id.tv_filter_trade_type, item.tradeTypeName)
            helper.getView<TextView>(R.id.tv_filter_trade_type).setBackgroundResource(
                if (filterAdapter.selectedTradeTypeIds.contains(item.tradeTypeId)) {
                    R.drawable.ic_shape_filter_selected
                } else {
                    R.drawable.ic_shape_title_tv_bg
                }
            )
        }
    }

    /**
     * Trader chip, highlighted from the outer selectedTraderIds.
     */
    private inner class FilterTraderListAdapter(layoutResId: Int, adapter: SearchFilterListAdapter)
        : BaseQuickAdapter<TraderItem, BaseViewHolder>(layoutResId) {
        private val filterAdapter = adapter
        override fun convert(helper: BaseViewHolder, item: TraderItem) {
            helper.setText(R.id.tv_filter_trader, item.traderName)
            helper.getView<TextView>(R.id.tv_filter_trader).setBackgroundResource(
                if (filterAdapter.selectedTraderIds.contains(item.traderId)) {
                    R.drawable.ic_shape_filter_selected
                } else {
                    R.drawable.ic_shape_title_tv_bg
                }
            )
        }
    }
}
