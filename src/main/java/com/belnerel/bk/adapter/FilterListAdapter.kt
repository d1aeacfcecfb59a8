/*
 * Builds a filter screen from FilterData rows: one row that toggles everything, a toggle-all row
 * for each category, and rows that each hold a nested chip list of books, projects or traders.
 * Selection lives in three ID sets on the outer adapter, while three lists hold every ID found by
 * updateData; the toggle-all icons compare the sizes of the two. Clicks, handled in the companion
 * object, change the sets and call notifyDataSetChanged, which rebinds every row and rebuilds the
 * nested adapters so chip colours and icons follow the new state. updateData must run first to
 * fill the ID lists, and it leaves everything selected.
 */
package com.belnerel.bk.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.BookItem
import com.belnerel.bk.bean.db.FilterData
import com.belnerel.bk.bean.db.FilterType.*
import com.belnerel.bk.bean.db.ProjectItem
import com.belnerel.bk.bean.db.TraderItem
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayoutManager

class FilterListAdapter : BaseMultiItemQuickAdapter<FilterData, BaseViewHolder>(null) {

    /**
     *  选中的项目ID列表
     */
    private val selectedProjectIds = hashSetOf<String>()

    /**
     *  选中的账本ID列表
     */
    private val selectedBookIds = hashSetOf<String>()

    /**
     *  选中的收支对象ID列表
     */
    private val selectedTraderIds = hashSetOf<String>()

    /**
     *  所有的账本
     */
    private val allBookIds = arrayListOf<String>()

    /**
     *  所有的项目
     */
    private val allProjectIds = arrayListOf<String>()

    /**
     *  所有的收支对象
     */
    private val allTraderIds = arrayListOf<String>()

    /**
     * Each FilterType's type value is mapped to its layout here, and convert dispatches on the
     * same enum. A new row kind needs both an entry here and a branch there.
     */
    init {
        // 设置item类型
        addItemType(TYPE_ALL.type, R.layout.item_filter_all)

        addItemType(TYPE_BOOK_LIST_ALL.type, R.layout.item_filter_book_list_all)
        addItemType(TYPE_BOOK_LIST.type, R.layout.item_filter_book_list)

        addItemType(TYPE_PROJECT_LIST_ALL.type, R.layout.item_filter_project_list_all)
        addItemType(TYPE_PROJECT_LIST.type, R.layout.item_filter_project_list)

        addItemType(TYPE_TRADER_LIST_ALL.type, R.layout.item_project_list_all)
        addItemType(TYPE_TRADER_LIST.type, R.layout.item_project_list)
    }

    /**
     *  账本、项目和收支对象全选
     */
    private fun bindAll(helper: BaseViewHolder, item: FilterData) {
        // Shows the selected icon only when every category's selected count equals its full count.
        // With no IDs loaded at all, 0 equals 0 and the icon shows selected.
        helper.setImageResource(
            R.id.item_filter_all_iv,
            if(isAllSelected()) {
                R.mipmap.icon_selected
            } else {
                R.mipmap.icon_un_selected
            }
        )

        // A listener is set on every bind, replacing the one left on the recycled view; a click
        // toggles all three categories at once through onAllClicked.
        helper.getView<LinearLayout>(R.id.item_filter_all_layout).setOnClickListener {
            onAllClicked(this)
        }
    }

    /**
     *  账本全选
     */
    private fun bindBookAll(helper: BaseViewHolder, item: FilterData) {
        helper.setImageResource(
            R.id.item_filter_book_all_iv,
            if(isBookAllSelected()) {
                R.mipmap.icon_selected
            } else {
                R.mipmap.icon_un_selected
            }
        )

        helper.getView<LinearLayout>(R.id.item_filter_book_all_layout).setOnClickListener {
            onBookAllClicked(this)
        }
    }

    /**
     *  账本列表
     */
    private fun bindBookList(helper: BaseViewHolder, item: FilterData) {
        // A fresh layout manager is made on each bind because a RecyclerView layout manager can be
        // attached to only one RecyclerView at a time.
        val recyclerView = helper.getView<RecyclerView>(R.id.item_project_list_rv)
        recyclerView.layoutManager = createFlexboxLayoutManager()

        // A new nested adapter is built on each bind. It reads the outer adapter's selected book
        // set to colour its chips, so rebinding this row is what refreshes them.
        val adapter = BookListAdapter(R.layout.item_button_small, this)
        recyclerView.adapter = adapter;

        adapter.setNewData(item.bookItems)

        // A chip click toggles that book's ID in the outer set and redraws the outer list, which
        // in turn rebuilds this nested adapter.
        adapter.setOnItemClickListener { baseAdapter, view, position ->
            onBookItemClicked(adapter, this, baseAdapter, view, position)
        }
    }

    /**
     *  项目全选
     */
    private fun bindProjectAll(helper: BaseViewHolder, item: FilterData) {
        // The project toggle-all icon follows isProjectAllSelected, and clicking it toggles only
        // the project set.
        helper.setImageResource(
            R.id.item_filter_project_all_iv,
            if(isProjectAllSelected()) {
                R.mipmap.icon_selected
            } else {
                R.mipmap.icon_un_selected
            }
        )

        helper.getView<LinearLayout>(R.id.item_filter_project_all_layout).setOnClickListener {
            onProjectAllClicked(this)
        }
    }

    /**
     *  项目列表
     */
    private fun bindProjectList(helper: BaseViewHolder, item: FilterData) {
        val recyclerView = helper.getView<RecyclerView>(R.id.item_filter_project_rv)
        recyclerView.layoutManager = createFlexboxLayoutManager()

        // Follows the same pattern as the book row: a new adapter on each bind, colouring project
        // chips from selectedProjectIds.
        val adapter = FilterProjectListAdapter(R.layout.item_button_small2, this)
        recyclerView.adapter = adapter;

        adapter.setNewData(item.projectItems)

        adapter.setOnItemClickListener { baseAdapter, view, position ->
            onProjectItemClicked(adapter, this, baseAdapter, view, position)
        }
    }

    /**
     *  收支对象全选
     */
    private fun bindTraderAll(helper: BaseViewHolder, item: FilterData) {
        // The trader toggle-all row works like the project one but reads and toggles only the
        // trader set.
        helper.setImageResource(
            R.id.item_filter_trader_all_iv,
            if(isTraderAllSelected()) {
                R.mipmap.icon_selected
            } else {
                R.mipmap.icon_un_selected
            }
        )

        helper.getView<LinearLayout>(R.id.item_filter_trader_all_layout).setOnClickListener {
            onTraderAllClicked(this)
        }
    }

    /**
     *  收支对象列表
     */
    private fun bindTraderList(helper: BaseViewHolder, item: FilterData) {
        val recyclerView = helper.getView<RecyclerView>(R.id.item_filter_trader_rv)
        recyclerView.layoutManager = createFlexboxLayoutManager()

        // Trader chips are rebuilt on each bind in the same way and coloured from
        // selectedTraderIds.
        val adapter = FilterTraderListAdapter(R.layout.item_button_small3, this)
        recyclerView.adapter = adapter;

        adapter.setNewData(item.traderItems)

        adapter.setOnItemClickListener { baseAdapter, view, position ->
            onTraderItemClicked(adapter, this, baseAdapter, view, position)
        }
    }

    /**
     *  创建FlexboxLayoutManager
     */
    private fun createFlexboxLayoutManager(): FlexboxLayoutManager {
        // Called once for each nested list bind, so no two rows share a layout manager.
        val flexboxLayoutManager = FlexboxLayoutManager(mContext)
        flexboxLayoutManager.flexDirection = 0
        flexboxLayoutManager.flexWrap = 1
        flexboxLayoutManager.justifyContent = 0
        return flexboxLayoutManager
    }

    /**
     *  筛选项选择清空
     */
    private fun clearSelection(type: Int) {
        // The type code picks the target: 0 clears all three sets, 1 clears books, 2 clears
        // projects and 3 clears traders. Any other value clears nothing but still redraws.
        when(type) {
            0 -> {
                selectedBookIds.clear()
                selectedProjectIds.clear()
                selectedTraderIds.clear()
            }
            1 -> {
                selectedBookIds.clear()
            }
            2 -> {
                selectedProjectIds.clear()
            }
            3 -> {
                selectedTraderIds.clear()
            }
        }

        notifyDataSetChanged()
    }

    /**
     *  是否全选
     */
    private fun isAllSelected(): Boolean {
        // Compares counts only, not membership. For example, 3 of 3 books, 2 of 2 projects and 0
        // of 0 traders gives true, while 2 of 3 books gives false.
        return selectedProjectIds.size == allProjectIds.size &&
                selectedBookIds.size == allBookIds.size &&
                selectedTraderIds.size == allTraderIds.size
    }

    /**
     *  账本是否全选
     */
    private fun isBookAllSelected(): Boolean {
        // Applies the same count check to books alone, so it is true when no books are loaded.
        return selectedBookIds.size == allBookIds.size
    }

    /**
     *  项目是否全选
     */
    private fun isProjectAllSelected(): Boolean {
        return selectedProjectIds.size == allProjectIds.size
    }

    /**
     *  收支对象是否全选
     */
    private fun isTraderAllSelected(): Boolean {
        return selectedTraderIds.size == allTraderIds.size
    }

    /**
     *  全选
     */
    private fun selectAll(type: Int) {
        // Uses the same type codes as clearSelection. Each chosen set is cleared and then refilled
        // from its full ID list, so IDs from older data do not linger.
        when(type) {
            0 -> {
                selectedBookIds.clear()
                selectedProjectIds.clear()
                selectedTraderIds.clear()

                selectedBookIds.addAll(allBookIds)
                selectedProjectIds.addAll(allProjectIds)
                selectedTraderIds.addAll(allTraderIds)
            }

            1 -> {
                selectedBookIds.clear()
                selectedBookIds.addAll(allBookIds)
            }

            2 -> {
                selectedProjectIds.clear()
                selectedProjectIds.addAll(allProjectIds)
            }

            3 -> {
                selectedTraderIds.clear()
                selectedTraderIds.addAll(allTraderIds)
            }
        }

        notifyDataSetChanged()
    }

    /**
     *  更新数据
     */
    fun updateData(data: List<FilterData>) {
        // The full ID lists are rebuilt before setNewData and selectAll(0) run, because selectAll
        // copies from them.
        allBookIds.clear()
        allProjectIds.clear()
        allTraderIds.clear()

        for (filterData in data) {
            when(filterData.itemType) {
                TYPE_BOOK_LIST -> {
                    // A null bookItems list hits continue, which skips to the next FilterData
                    // rather than stopping the scan; the project and trader branches behave the
                    // same way.
                    for (bookItem in filterData.bookItems ?: continue) {
                        allBookIds.add(bookItem.bookId)
                    }
                }

                TYPE_PROJECT_LIST -> {
                    for (projectItem in  filterData.projectItems ?: continue) {
                        allProjectIds.add(projectItem.projectId)
                    }
                }

                TYPE_TRADER_LIST -> {
                    for (traderItem in filterData.traderItems ?: continue) {
                        allTraderIds.add(traderItem.traderId)
                    }
                }
                else -> {}
            }
        }

        // Replaces the rows shown. selectAll(0) then starts with every book, project and trader
        // selected and triggers the redraw.
        this.setNewData(data)

        selectAll(0)
    }

    /**
     * Dispatches on itemType to the matching bind method; a row type without a branch is left as
     * inflated.
     */
    override fun convert(helper: BaseViewHolder, item: FilterData) {
        when(item.itemType) {
            TYPE_ALL -> {
                bindAll(helper, item)
            }

            TYPE_BOOK_LIST_ALL -> {
                bindBookAll(helper, item)
            }

            TYPE_BOOK_LIST -> {
                bindBookList(helper, item)
            }

            TYPE_PROJECT_LIST_ALL -> {
                bindProjectAll(helper, item)
            }

            TYPE_PROJECT_LIST -> {
                bindProjectList(helper, item)
            }

            TYPE_TRADER_LIST_ALL -> {
                bindTraderAll(helper, item)
            }

            TYPE_TRADER_LIST -> {
                bindTraderList(helper, item)
            }
            else -> {}
        }
    }

    /**
     *  获取选中的账本列表
     */
    fun getSelectedBookIdList(): ArrayList<String> {
        // Returns a new list copied from the set, so changes to it do not touch the adapter's
        // selection. Its order follows the HashSet's iteration, not the order shown on screen.
        return arrayListOf<String>().apply {
            addAll(selectedBookIds)
        }
    }

    /**
     *  获取选中的收支对象列表
     */
    fun getSelectedTraderIdList(): ArrayList<String> {
        return arrayListOf<String>().apply {
            addAll(selectedTraderIds)
        }
    }

    /**
     *  获取选中的项目列表
     */
    fun getSelectedProjectIdList(): ArrayList<String> {
        return arrayListOf<String>().apply {
            addAll(selectedProjectIds)
        }
    }

    /**
     *  账本适配器
     */
    private inner class BookListAdapter(layoutRes: Int, val adapter: FilterListAdapter) :
        BaseQuickAdapter<BookItem, BaseViewHolder>(layoutRes) {

        /**
         * The chip background shows whether this book's ID is in the outer adapter's selected set,
         * which is read through the companion getter.
         */
        override fun convert(helper: BaseViewHolder, item: BookItem) {
            helper.setText(R.id.item_button_small_text, item.bookName)

            val itemText = helper.getView<TextView>(R.id.item_button_small_text)
            itemText.setBackgroundResource(
                if(getSelectedBookIds(adapter).contains(item.bookId)) {
                        R.drawable.shape_conner_2dp_blue3
                    } else {
                        R.drawable.shape_conner_2dp_blue_4
            })
        }
    }

    /**
     *  项目适配器
     */
    private inner class FilterProjectListAdapter(layoutRes: Int, val adapter: FilterListAdapter) :
        BaseQuickAdapter<ProjectItem, BaseViewHolder>(layoutRes) {

        /**
         * Project chips are highlighted by the same rule, checked against selectedProjectIds.
         */
        override fun convert(helper: BaseViewHolder, item: ProjectItem) {
            helper.setText(R.id.item_filter_project_list_text, item.projectName)

            val itemText = helper.getView<TextView>(R.id.item_filter_project_list_text)
            itemText.setBackgroundResource(
                if(getSelectedProjectIds(adapter).contains(item.projectId)) {
                    R.drawable.shape_conner_2dp_blue3
                } else {
                    R.drawable.shape_conner_2dp_blue_4
                })
        }
    }

    /**
     *  收支对象适配器
     */
    private inner class FilterTraderListAdapter(layoutRes: Int, val adapter: FilterListAdapter) :
        BaseQuickAdapter<TraderItem, BaseViewHolder>(layoutRes) {

        /**
         * Trader chips are highlighted by membership in selectedTraderIds.
         */
        override fun convert(helper: BaseViewHolder, item: TraderItem) {
            helper.setText(R.id.item_filter_trader_list_text, item.traderName)

            val itemText = helper.getView<TextView>(R.id.item_filter_trader_list_text)
            itemText.setBackgroundResource(
                if(getSelectedTraderIds(adapter).contains(item.traderId)) {
                    R.drawable.shape_conner_2dp_blue3
                } else {
                    R.drawable.shape_conner_2dp_blue_4
                })
        }
    }

    /**
     * Holds the click handlers and getters. They take the outer adapter explicitly and, because
     * they sit in the companion, can reach its private sets and helpers.
     */
    companion object FilterListMarker {

        /**
         * Returns the live set itself, not a copy; the nested adapters read it on every chip bind.
         */
        fun getSelectedBookIds(adapter: FilterListAdapter): HashSet<String> {
            return adapter.selectedBookIds
        }

        fun getSelectedTraderIds(adapter: FilterListAdapter): HashSet<String> {
            return adapter.selectedTraderIds
        }

        fun getSelectedProjectIds(adapter: FilterListAdapter): HashSet<String> {
            return adapter.selectedProjectIds
        }

        /**
         *  账本、项目和收支对象全选点击
         */
        private fun onAllClicked(adapter: FilterListAdapter) {
            // Toggles everything as a group. If everything is already selected, all sets are
            // emptied; otherwise all are filled, so a partial selection becomes a full one.
            if(adapter.isAllSelected()) {
                adapter.clearSelection(0)
            } else {
                adapter.selectAll(0)
            }
        }

        /**
         *  账本全选点击
         */
        private fun onBookAllClicked(adapter: FilterListAdapter) {
            // Applies the same toggle to books only: a full selection becomes empty, and a partial
            // or empty one becomes full.
            if(adapter.isBookAllSelected()) {
                adapter.clearSelection(1)
            } else {
                adapter.selectAll(1)
            }
        }

        /**
         *  账本列表点击
         */
        private fun onBookItemClicked(
            bookAdapter: BookListAdapter,
            adapter: FilterListAdapter,
            baseAdapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            // Returns without doing anything when getItem yields null for the clicked position.
            val item = bookAdapter.getItem(position) ?: return
            // Toggles membership, so a second click on the same chip removes the ID that the first
            // click added.
            if (adapter.selectedBookIds.contains(item.bookId)) {
                adapter.selectedBookIds.remove(item.bookId)
            } else {
                adapter.selectedBookIds.add(item.bookId)
            }

            // Redraws the whole outer list so the chip colour, the book toggle icon and the
            // overall toggle icon all update.
            adapter.notifyDataSetChanged()
        }

        /**
         *  项目全选点击
         */
        private fun onProjectAllClicked(adapter: FilterListAdapter) {
            // Projects toggle as a group in the same way as books.
            if(adapter.isProjectAllSelected()) {
                adapter.clearSelection(2)
            } else {
                adapter.selectAll(2)
            }

            adapter.notifyDataSetChanged()
        }

        /**
         *  项目列表点击
         */
        private fun onProjectItemClicked(
            projectAdapter: FilterProjectListAdapter,
            adapter: FilterListAdapter,
            baseAdapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            val item = projectAdapter.getItem(position) ?: return
            if (adapter.selectedProjectIds.contains(item.projectId)) {
                adapter.selectedProjectIds.remove(item.projectId)
            } else {
                adapter.selectedProjectIds.add(item.projectId)
            }

            adapter.notifyDataSetChanged()
        }

        /**
         *  收支对象全选点击
         */
        private fun onTraderAllClicked(adapter: FilterListAdapter) {
            if(adapter.isTraderAllSelected()) {
                adapter.clearSelection(3)
            } else {
                adapter.selectAll(3)
            }

            adapter.notifyDataSetChanged()
        }

        /**
         *  收支对象列表点击
         */
        private fun onTraderItemClicked(
            traderAdapter: FilterTraderListAdapter,
            adapter: FilterListAdapter,
            baseAdapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            // Trader chips toggle the same way: an ID that is present is removed and one that is
            // absent is added, and then the outer list redraws.
            val item = traderAdapter.getItem(position) ?: return
            if (adapter.selectedTraderIds.contains(item.traderId)) {
                adapter.selectedTraderIds.remove(item.traderId)
            } else {
                adapter.selectedTraderIds.add(item.traderId)
            }

            adapter.notifyDataSetChanged()
        }
    }

}
