/*
 * Lets one list mix date header rows and inventory record rows, choosing each row's layout from
 * type.
 */
package com.belnerel.bk.bean.db

import com.chad.library.adapter.base.entity.MultiItemEntity

data class InventoryRecordListItem(val type: Int = TYPE_DATE, val data: InventoryRecordData? = null, val date: String? = null) :
    MultiItemEntity {
        companion object {
            const val TYPE_DATE = 0
            const val TYPE_DATA = 1
        }

        override fun getItemType(): Int = type
    }
