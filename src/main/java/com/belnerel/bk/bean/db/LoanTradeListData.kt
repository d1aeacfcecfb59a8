/*
 * Lets a loan trade list mix a header, date rows and trade rows; getItemType returns the type
 * fixed at construction.
 */
package com.belnerel.bk.bean.db

import com.chad.library.adapter.base.entity.MultiItemEntity

class LoanTradeListData(val data: TradeItemData?,
                        val date: String?,
                        private val type: Int) : MultiItemEntity {

    companion object {
        const val TYPE_HEAD = 0
        const val TYPE_DATE = 1
        const val TYPE_DATA = 2
    }

    override fun getItemType(): Int {
        return type
    }
}
