/*
 * Holds the result of adding or modifying a trade, with optional earnest and settlement trades; it
 * is open so TradeData can extend it.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Trade

/**
 * @Desc:         添加/修改流水时返回的数据
 */
open class TradeAddModifyResult {
    var trade: Trade? = null
    var earnestTrade: Trade? = null // 定金时会有定金流水
    var settlementTrade: Trade? = null // 预付款、欠款时会有结算流水
    var imageList: List<Image>? = null
    var inventoryRecordList: List<InventoryRecord>? = null
}
