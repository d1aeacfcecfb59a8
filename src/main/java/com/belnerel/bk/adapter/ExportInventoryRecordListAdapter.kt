/*
 * Shows inventory record types as labelled items, each with a background that marks whether its
 * type id is in the selected set.
 */
package com.belnerel.bk.adapter

import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.InventoryRecordTypeItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ExportInventoryRecordListAdapter protected constructor() :
    BaseQuickAdapter<InventoryRecordTypeItem, BaseViewHolder>(0) {
    /**
     * Starts empty, so every item gets the unselected background until
     * ids are added.
     */
    private var selectedTypeIds: ArrayList<Int> = ArrayList()

    /**
     * Sets the label, then fetches the same view again to set its background. Every rebind
     * therefore sets the background again from the current selection.
     */
    override fun convert(helper: BaseViewHolder, item: InventoryRecordTypeItem) {
        helper.setText(R.id.tvSymbolStyle, item.typeName)

        val tvRecordTypeList = helper.getView<TextView>(R.id.tvSymbolStyle)
        tvRecordTypeList.setBackgroundResource(
            if (selectedTypeIds.contains(item.typeId)) {
                R.drawable.sl_flfl_item
            } else {
                R.drawable.sl_flfl_data_bg_item
            }

        )

    }
}
