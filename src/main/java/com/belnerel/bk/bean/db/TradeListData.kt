/*
 * Wraps a value and a date as a multi-type adapter row; getItemType returns the type given at
 * construction, which nothing checks against the TYPE_ constants.
 */
package com.belnerel.bk.bean.db

import com.chad.library.adapter.base.entity.MultiItemEntity

class TradeListData<T>(val data: T?, val date: String?, private val type: Int): MultiItemEntity {
    companion object {
        const val TYPE_TOP = 0
        const val TYPE_CENTER = 1
        const val TYPE_BOTTOM = 2
    }

    override fun getItemType(): Int = type
}
