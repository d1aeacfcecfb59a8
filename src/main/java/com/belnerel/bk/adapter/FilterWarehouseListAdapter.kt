/*
 * Builds a warehouse filter from FilterData rows: a toggle-all row and rows that hold nested
 * warehouse chip lists. Selection is a single set of warehouse IDs. The full ID list is rebuilt
 * from the adapter's data on every bind rather than set up front, and nothing starts selected.
 * Chip and toggle clicks, handled in the companion, edit the set and redraw the whole list, which
 * rebuilds the nested chip adapters and the toggle icon.
 */
package com.belnerel.bk.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.FilterData
import com.belnerel.bk.bean.db.FilterType.*
import com.belnerel.bk.bean.db.WarehouseFilterItem
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayoutManager

class FilterWarehouseListAdapter : BaseMultiItemQuickAdapter<FilterData, BaseViewHolder>(null) {

    /**
     *  选中的仓库ID列表
     */
    private val selectedWarehouseIds = hashSetOf<String>()

    /**
     *  所有的仓库
     */
    private val allWarehouseIds = arrayListOf<String>()

    /**
     * Only the two warehouse row types get layouts here; no other FilterData type is registered.
     */
    init {
        // 设置item类型
        addItemType(TYPE_WAREHOUSE_LIST_ALL.type, R.layout.item_filter_warehouse_list_all)
        addItemType(TYPE_WAREHOUSE_LIST.type, R.layout.item_filter_warehouse_list)
    }

    /**
     *  仓库全选
     */
    private fun bindWarehouseAll(helper: BaseViewHolder, item: FilterData) {
        // Shows the selected icon when the selected count equals the number of warehouse IDs in
        // the data. With no warehouses, 0 equals 0 and the icon shows selected.
        helper.setImageResource(
            R.id.item_filter_book_all_iv,
            if(isAllSelected()) {
                R.mipmap.icon_selected
            } else {
                R.mipmap.icon_un_selected
            }
        )

        helper.getView<LinearLayout>(R.id.item_filter_book_all_layout).setOnClickListener {
            onWarehouseAllClicked(this)
        }
    }

    /**
     *  仓库列表
     */
    private fun bindWarehouseList(helper: BaseViewHolder, item: FilterData) {
        // A new layout manager and chip adapter are made on each bind. The chips read
        // selectedWarehouseIds, so redrawing this row recolours them.
        val recyclerView = helper.getView<RecyclerView>(R.id.item_project_list_rv)
        recyclerView.layoutManager = createFlexboxLayoutManager()

        val adapter = FilterWarehouseChipAdapter(R.layout.item_button_small, this)
        recyclerView.adapter = adapter;

        adapter.setNewData(item.warehouseItems)

        adapter.setOnItemClickListener { baseAdapter, view, position ->
            onWarehouseItemClicked(adapter, this, baseAdapter, view, position)
        }
    }

    /**
     *  创建FlexboxLayoutManager
     */
    private fun createFlexboxLayoutManager(): FlexboxLayoutManager {
        val flexboxLayoutManager = FlexboxLayoutManager(mContext)
        flexboxLayoutManager.flexDirection = 0
        flexboxLayoutManager.flexWrap = 1
        flexboxLayoutManager.justifyContent = 0
        return flexboxLayoutManager
    }


    /**
     * Collects the warehouse IDs from every row of data, not only the row being bound; rows whose
     * warehouseItems is null add nothing.
     */
    private fun refreshAllWarehouseIds() {
        allWarehouseIds.clear()
        data.forEach { filter ->
            filter.warehouseItems?.forEach { allWarehouseIds.add(it.warehouseId) }
        }
    }

    /**
     *  是否全选
     */
    private fun isAllSelected(): Boolean {
        // Compares counts only: for example, 4 selected of 4 listed is true and 3 of 4 is false.
        return selectedWarehouseIds.size == allWarehouseIds.size
    }


    override fun convert(helper: BaseViewHolder, item: FilterData) {
        // Runs before dispatch so the toggle-all row compares against the current data even after
        // the rows are replaced. It rescans every row on each bind.
        refreshAllWarehouseIds()
        when(item.itemType) {
            TYPE_WAREHOUSE_LIST_ALL -> {
                bindWarehouseAll(helper, item)
            }

            TYPE_WAREHOUSE_LIST -> {
                bindWarehouseList(helper, item)
            }
            else -> {}
        }
    }

    /**
     *  仓库适配器
     */
    private inner class FilterWarehouseChipAdapter(layoutRes: Int, val adapter: FilterWarehouseListAdapter) :
        BaseQuickAdapter<WarehouseFilterItem, BaseViewHolder>(layoutRes) {

        /**
         * The chip background shows whether its warehouse ID is in the outer adapter's selected
         * set.
         */
        override fun convert(helper: BaseViewHolder, item: WarehouseFilterItem) {
            helper.setText(R.id.item_filter_warehouse_text, item.warehouseName)

            val itemText = helper.getView<TextView>(R.id.item_filter_warehouse_text)
            itemText.setBackgroundResource(
                if(getSelectedWarehouseIds(adapter).contains(item.warehouseId)) {
                    R.drawable.shape_conner_2dp_blue3
                } else {
                    R.drawable.shape_conner_2dp_blue_4
                })
        }
    }

    companion object FilterWarehouseMarker {


        /**
         * Returns the live set, not a copy; the chip adapters read it on each bind.
         */
        fun getSelectedWarehouseIds(adapter: FilterWarehouseListAdapter): HashSet<String> {
            return adapter.selectedWarehouseIds
        }

        /**
         *  仓库全选点击
         */
        private fun onWarehouseAllClicked(adapter: FilterWarehouseListAdapter) {
            // A full selection becomes empty. Anything less is replaced by every ID collected in
            // the most recent refresh in convert.
            if(adapter.isAllSelected()) {
                adapter.selectedWarehouseIds.clear()
            } else {
                adapter.selectedWarehouseIds.clear()
                adapter.selectedWarehouseIds.addAll(adapter.allWarehouseIds)
            }

            adapter.notifyDataSetChanged()
        }

        /**
         *  仓库列表点击
         */
        private fun onWarehouseItemClicked(
            warehouseAdapter: FilterWarehouseChipAdapter,
            adapter: FilterWarehouseListAdapter,
            baseAdapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            // Returns without changes when getItem yields null for the position.
            val item = warehouseAdapter.getItem(position) ?: return
            // Toggles the ID, then redraws all rows so both the chip colour and the toggle icon
            // update.
            if (adapter.selectedWarehouseIds.contains(item.warehouseId)) {
                adapter.selectedWarehouseIds.remove(item.warehouseId)
            } else {
                adapter.selectedWarehouseIds.add(item.warehouseId)
            }

            adapter.notifyDataSetChanged()
        }
    }

}
