/*
 * Binds inventory record rows: each row gets an in, out or transfer icon and label, its date, a
 * memo shown only when present, and a nested InventoryRecordLayout filled with the row's record
 * entries. Rows come from the base adapter's data list, which clearData empties in place.
 */
package com.belnerel.bk.adapter

import android.text.TextUtils
import android.view.View
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.InventoryRecordListData
import com.belnerel.bk.view.InventoryRecordLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class InventoryRecordListAdapter(layoutResId: Int) : BaseQuickAdapter<InventoryRecordListData, BaseViewHolder>(layoutResId) {
    /**
     * Empties the backing list directly with no notify call, so the view keeps showing old rows
     * until the caller refreshes the adapter.
     */
    fun clearData() {
        data.clear()
    }

    override fun convert(holder: BaseViewHolder, item: InventoryRecordListData) {
        // type id "2" is a transfer, otherwise type 0 is outbound and the rest inbound
        if (item.typeId == "2") {
            holder.setImageResource(R.id.iv_icon, R.drawable.svg_icon_feature_modify)
            holder.setText(R.id.tv_in_out, "调拨")
        } else {
            val out = item.type == 0
            holder.setImageResource(R.id.iv_icon, if (out) R.drawable.svg_icon_feature_out else R.drawable.svg_icon_feature_in)
            holder.setText(R.id.tv_in_out, if (out) "出库" else "入库")
        }

        holder.setText(R.id.tv_visit_time, item.date)
        holder.setText(R.id.tv_memo, item.memo)
        holder.getView<View>(R.id.tv_memo).visibility = if (TextUtils.isEmpty(item.memo)) View.GONE else View.VISIBLE

        holder.getView<InventoryRecordLayout>(R.id.layout_record).setRecords(item.inventoryRecordDatas)
    }
}
