/*
 * Shows each Pair as one text line, first and second joined with no separator: ("A", "B") becomes
 * "AB".
 */
package com.belnerel.bk.page

import com.belnerel.bk.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class InventoryRecordListAdapter : BaseQuickAdapter<Pair<String, String>, BaseViewHolder>(R.layout.item_inventory_record) {

    override fun convert(holder: BaseViewHolder, item: Pair<String, String>) {
        holder.setText(R.id.inventory_record_item_text, item.first + item.second)
    }
}
