/*
 * Holds the result of deleting a trade: the trade, rpTrade, related trades, inventory records and
 * recycle-bin entry, all nullable.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.db.table.Trade

/**
 * @Desc:         删除流水返回的数据
 */
class TradeDeleteResult {
    var trade: Trade? = null
    var rpTrade: Trade? = null
    var relatedTradeList: List<Trade>? = null
    var inventoryRecordList: List<InventoryRecord>? = null
    var recycleBin: RecycleBin? = null
}
