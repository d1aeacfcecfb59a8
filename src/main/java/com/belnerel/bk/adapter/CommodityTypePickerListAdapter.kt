/*
 * Binds commodity type names and gives the row at selectedPosition the selected background while
 * every other row gets the normal one.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.db.table.CommodityType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 商品类型管理列表1
 */
class CommodityTypePickerListAdapter(layoutResId: Int) : BaseQuickAdapter<CommodityType, BaseViewHolder>(layoutResId, null) {

    /**
     * Compared with holder.adapterPosition, which counts header rows. With -1 no row is
     * highlighted. After changing it, rebind the rows so the backgrounds update.
     */
    var selectedPosition = -1

    override fun convert(holder: BaseViewHolder, item: CommodityType) {
        holder.setText(R.id.tvCommodityTypeName, item.name)
        holder.setBackgroundRes(R.id.tvCommodityTypeName,
                if (selectedPosition == holder.adapterPosition) R.drawable.img_croup_name_selected else R.drawable.img_croup_name_normal)
    }
}
