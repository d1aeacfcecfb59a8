/*
 * Shows a checklist of warehouses with a leading "select all" header row. setWarehouses stores the
 * full list and builds one header plus one data row per warehouse. The selection is a separate
 * list, changed by row clicks or setSelectedWarehouses. Each change calls notifyDataSetChanged so
 * every row rebinds and redraws its check mark from the current selection.
 */
package com.belnerel.bk.adapter

import android.widget.ImageView
import com.belnerel.bk.R
import com.belnerel.bk.db.table.Warehouse
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class WarehouseSelListAdapter :
    BaseMultiItemQuickAdapter<WarehouseSelItem, BaseViewHolder>(null) {

    /**
     * Holds the full list from the last non-null setWarehouses call. The header compares the
     * selection against it.
     */
    private val allWarehouses = arrayListOf<Warehouse>()
    /**
     * Membership checks use Warehouse equality, so an equal object counts as selected even if it
     * is a different instance.
     */
    private val selectedWarehouses = arrayListOf<Warehouse>()

    init {
        addItemType(ItemType.ITEM_HEAD.itemType, R.layout.item_sel_header)
        addItemType(ItemType.ITEM_DATA.itemType, R.layout.item_sel_item)
    }

    /**
     * Routes each row to a binder by its type. The header row carries no warehouse.
     */
    override fun convert(holder: BaseViewHolder, item: WarehouseSelItem) {
        when (item.type) {
            ItemType.ITEM_HEAD -> {
                bindHeadItem(holder)
            }

            ItemType.ITEM_DATA -> {
                bindDataItem(holder, item)
            }
        }
    }

    // Header row toggles between selecting every warehouse and clearing the selection
    private fun bindHeadItem(holder: BaseViewHolder) {
        // Every shown warehouse must be in the selection, so an empty list with an empty selection
        // also shows the header as checked.
        val isSelectAll = selectedWarehouses.containsAll(allWarehouses)
        holder.getView<ImageView>(R.id.iv_select).setImageResource(
            if (isSelectAll) {
                R.drawable.ic_checked
            } else {
                R.drawable.ic_unchecked
            }
        )
        // The listener keeps the isSelectAll value from bind time. This holds up because each
        // click triggers a full rebind. For example, with 3 warehouses and 2 selected the header
        // is unchecked, and a click makes the selection all 3.
        holder.itemView.setOnClickListener {
            if (isSelectAll) {
                selectedWarehouses.clear()
                notifyDataSetChanged()
            } else {
                selectedWarehouses.clear()
                selectedWarehouses.addAll(allWarehouses)
                notifyDataSetChanged()
            }
        }
    }

    private fun bindDataItem(holder: BaseViewHolder, item: WarehouseSelItem) {
        // Data rows are only created with a non-null warehouse in setWarehouses, so this assertion
        // holds for rows built there.
        holder.setText(R.id.tv_name, item.warehouse!!.name)
        val selected = selectedWarehouses.contains(item.warehouse as Warehouse)
        holder.getView<ImageView>(R.id.iv_select).setImageResource(
            if (selected) {
                R.drawable.ic_checked
            } else {
                R.drawable.ic_unchecked
            }
        )
        // Like the header, this uses the selected state from bind time, and the rebind after each
        // change refreshes it.
        holder.itemView.setOnClickListener {
            if (selected) {
                selectedWarehouses.remove(item.warehouse)
                notifyDataSetChanged()
            } else {
                selectedWarehouses.add(item.warehouse!!)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns the live selection list rather than a copy, so changes made by the caller alter what
     * the adapter shows.
     */
    fun getSelectedWarehouses(): ArrayList<Warehouse> {
        return selectedWarehouses
    }

    /**
     * Replaces the whole selection. Warehouses not in the shown list are kept too, and they make
     * the header's select-all test fail.
     */
    fun setSelectedWarehouses(warehouses: List<Warehouse>) {
        selectedWarehouses.clear()
        selectedWarehouses.addAll(warehouses)
        notifyDataSetChanged()
    }

    fun setWarehouses(warehouses: List<Warehouse>?) {
        // A null list is ignored. Both the existing rows and the current selection stay as they
        // were.
        if (null == warehouses) {
            return
        }
        allWarehouses.clear()
        allWarehouses.addAll(warehouses)
        val list: ArrayList<WarehouseSelItem> =
            ArrayList(warehouses.size + 1)
        list.add(
            WarehouseSelItem(
                null,
                ItemType.ITEM_HEAD
            )
        )
        for (warehouse in warehouses) {
            list.add(
                WarehouseSelItem(
                    warehouse,
                    ItemType.ITEM_DATA
                )
            )
        }
        // Replaces the adapter's data. The selection is not cleared, so earlier picks stay checked
        // if the new list contains them.
        setNewData(list)
    }
}
