/*
 * Lists the inventory record filter choices and shows a check icon on the row whose typeId equals
 * the selected item's. setSelectedItem stores the choice and redraws every row.
 */
package com.belnerel.bk.page.commodity

import android.view.View
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.InventoryRecordTypeItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class InventoryRecordTypeListAdapter(data: ArrayList<InventoryRecordTypeItem>?)
    : BaseQuickAdapter<InventoryRecordTypeItem, BaseViewHolder>(R.layout.list_item_type, data) {

    private var selectedItem: InventoryRecordTypeItem? = null

    override fun convert(helper: BaseViewHolder, item: InventoryRecordTypeItem) {
        helper.setText(R.id.type_name, item.typeName)
        val checkIcon = helper.getView<View>(R.id.check_icon)
        // While nothing is selected, the comparison is against null, so no row shows the icon.
        if (item.typeId == selectedItem?.typeId) {
            checkIcon.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the icon's space in the row layout.
            checkIcon.visibility = View.INVISIBLE
        }
    }

    fun setSelectedItem(supplierTypeItem: InventoryRecordTypeItem?) {
        selectedItem = supplierTypeItem
        notifyDataSetChanged()
    }
}
