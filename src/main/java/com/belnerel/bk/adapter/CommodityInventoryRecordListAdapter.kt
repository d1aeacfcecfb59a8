/*
 * Turns a flat list of inventory records into a dated list. A type 0 date header goes before the
 * first record of each date, then type 1 rows show direction, a signed amount with unit, and a
 * divider between records of one date.
 */
package com.belnerel.bk.adapter

import android.view.View
import com.blankj.utilcode.util.ColorUtils
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.db.InventoryRecordListItem
import com.belnerel.bk.utils.BkUtil
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CommodityInventoryRecordListAdapter :
        BaseMultiItemQuickAdapter<InventoryRecordListItem, BaseViewHolder>(null) {

    init {
        addItemType(0, R.layout.item_commodity_inventory_record_date)
        addItemType(1, R.layout.item_commodity_inventory_record_data)
    }


    /**
     * A header is added only the first time a date appears, so for dates A, B, A the second A
     * record gets no new header and follows B's group.
     */
    fun setRecords(dataList: List<InventoryRecordData>) {
        val inventoryRecordListItems = ArrayList<InventoryRecordListItem>()
        if (dataList.isNotEmpty()) {
            val dateList = ArrayList<String>()
            for (data in dataList) {
                if (!dateList.contains(data.date)) {
                    dateList.add(data.date)
                    inventoryRecordListItems.add(InventoryRecordListItem(0, null, data.date))
                }
                inventoryRecordListItems.add(InventoryRecordListItem(1, data, null))
            }
        }
        setNewData(inventoryRecordListItems)
    }

    override fun convert(helper: BaseViewHolder, item: InventoryRecordListItem) {
        if (item.type == 0) {
            helper.setText(R.id.date, item.date)
        } else {
            val data = item.data ?: return
            // typeId "1" labels either direction as a stock change; otherwise type 0 is outbound
            // and any other type is inbound.
            if (data.type == 0) {// 出库
                if (data.typeId == "1") {
                    helper.setText(R.id.type, "库存变更")
                } else {
                    helper.setText(R.id.type, "出库")
                }
            } else {// 入库
                if (data.typeId == "1") {
                    helper.setText(R.id.type, "库存变更")
                } else {
                    helper.setText(R.id.type, "入库")
                }
            }
            val amount = BkUtil.formatAmount(data.amount)
            // Type 0 gets a minus sign and the expense color, every other type a plus and the
            // income color, joined to the unit name without a space.
            helper.setText(R.id.amount, (if (data.type == 0) "-" else "+") + amount + data.commodityUnitName)
            helper.setTextColor(R.id.amount, ColorUtils.getColor(if (data.type == 0) R.color.expenseColor else R.color.incomeColor));
            // Hides the divider on the last row and on a row followed by a date header, so it only
            // separates records within one date.
            if (helper.adapterPosition == getData().size - 1) {
                helper.getView<View>(R.id.divider).visibility = View.GONE
            } else if (helper.adapterPosition < getData().size - 1) {
                if (getData()[helper.adapterPosition + 1].type == 0) {
                    helper.getView<View>(R.id.divider).visibility = View.GONE
                } else {
                    helper.getView<View>(R.id.divider).visibility = View.VISIBLE
                }
            } else {
                helper.getView<View>(R.id.divider).visibility = View.VISIBLE
            }
        }
    }


}
