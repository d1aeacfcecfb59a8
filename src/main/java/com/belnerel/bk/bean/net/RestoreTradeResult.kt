/*
 * Holds the result of restoring a trade: the trade, its settlement trades, inventory records and
 * recycle-bin entry, with no JSON key annotations.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.db.table.Trade

/**
 * @Desc:         恢复流水时返回的数据
 */
class RestoreTradeResult {
    var trade: Trade? = null
    var settlementTradeList: List<Trade>? = null
    var inventoryRecordList: List<InventoryRecord>? = null
    var recycleBin: RecycleBin? = null
}
