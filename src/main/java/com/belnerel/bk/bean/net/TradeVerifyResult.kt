package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Trade

/**
 * 账务单核销后返回的数据
 */
data class TradeVerifyResult(
        val trade: Trade = Trade(),
        val earnestTrade: Trade? = null,
        val hasClosedOrVerified: Boolean = false,
        val inventoryRecordList: MutableList<InventoryRecord> = mutableListOf()
)
