package com.belnerel.bk.bean.db

import com.belnerel.bk.db.table.Trader
import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * @Desc:          交易人
 */
class TraderData(var trader: Trader?,
                 var pinyin: String?,
                 private val type: Int) : MultiItemEntity {
    /**
     * Values for the item type, which the multi-item adapter uses to choose each row's layout.
     */
    companion object {
        const val TYPE_PINYIN = 0  // 拼音
        const val TYPE_TRADER = 1  // 交易人
    }

    override fun getItemType(): Int = type
}
