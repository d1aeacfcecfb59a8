/*
 * Binds each warehouse row's name and its money formatted by BkUtil.formatMoney in a draggable
 * list that starts with no data.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.bean.db.WarehouseItem
import com.belnerel.bk.utils.BkUtil
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

class WarehouseListAdapter(layoutResId: Int)
  : BaseItemDraggableAdapter<WarehouseItem, BaseViewHolder>(layoutResId, null) {
  override fun convert(helper: BaseViewHolder, item: WarehouseItem) {
    with(item) {
      helper.setText(R.id.tvName, name)
      helper.setText(R.id.tvMoney, BkUtil.formatMoney(item.money))
    }
  }
}
