package com.belnerel.bk.bean.db

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A row of the settlement picker: 0 "select all", 1 a date header, 2 a trade of that date.
 */
class RpTradeSelListData<T>(val data: T? = null, val date: String? = null, itemType: Int = 0) : MultiItemEntity {
    private val type = itemType

    override fun getItemType(): Int = type
}
