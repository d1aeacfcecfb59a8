package com.belnerel.bk.page

import com.belnerel.bk.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class InventoryRecordListAdapter : BaseQuickAdapter<Pair<String, String>, BaseViewHolder>(R.layout.listitem_inventory_record) {
    override fun convert(helper: BaseViewHolder, item: Pair<String, String>) {
        helper.setText(R.id.item, item.first + item.second)
    }
}
