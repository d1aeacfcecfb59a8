/*
 * Wraps either a section title or a bar-list data row for a multi-type list; a null or empty title
 * gives item type 1, any other title gives type 0.
 */
package com.belnerel.bk.adapter

import android.text.TextUtils
import com.belnerel.bk.bean.db.BarViewListData
import com.chad.library.adapter.base.entity.MultiItemEntity

data class BarViewListItem(val title : String ?= null, val data : BarViewListData ?= null) : MultiItemEntity {
    override fun getItemType(): Int {
        return if(TextUtils.isEmpty(title)) {
            1
        } else {
            0
        }
    }
}
