/*
 * Renders each warehouse as a text chip whose background shows whether its ID is in the selected
 * list. selectWarehouses replaces that list and redraws, and getSelectedWarehouseIds hands it
 * back.
 */
package com.belnerel.bk.adapter

import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.db.table.Warehouse
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ExportWarehouseListAdapter(layoutRes: Int) :
    BaseQuickAdapter<Warehouse, BaseViewHolder>(layoutRes, null) {


    /**
     *  选中的仓库ID列表
     */
    private val selectedWarehouseIds = arrayListOf<String>()

    override fun convert(helper: BaseViewHolder, item: Warehouse) {

        helper.setText(R.id.item_filter_warehouse_text, item.name)

        val itemText = helper.getView<TextView>(R.id.item_filter_warehouse_text)
        itemText.setBackgroundResource(
            if(selectedWarehouseIds.contains(item.warehouseId)) {
                R.drawable.shape_conner_2dp_blue3
            } else {
                R.drawable.shape_conner_2dp_blue_4
            })
    }

    /**
     *  获取选中的列表
     */
    fun getSelectedWarehouseIds(): ArrayList<String> {
        // Returns the field itself, not a copy. The caller therefore sees later selection changes,
        // and any edits it makes change what convert highlights.
        return selectedWarehouseIds
    }

    /**
     *  选中的仓库
     */
    fun selectWarehouses(wareList: List<Warehouse>) {
        // Clearing first makes each call a full replacement of the selection; an empty list leaves
        // no chip highlighted.
        selectedWarehouseIds.clear()
        for (ware in wareList) {
            selectedWarehouseIds.add(ware.warehouseId)
        }

        notifyDataSetChanged()
    }
}
