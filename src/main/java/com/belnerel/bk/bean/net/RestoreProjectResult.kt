/*
 * Deserializes the JSON returned when restoring a project: the project, its trades, inventory
 * records and recycle-bin entry, each null when its bk_ key is absent.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.db.table.Trade
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Desc:       恢复项目时返回的数据
 */
class RestoreProjectResult {
    @JsonProperty("bk_project")
    var project: Project? = null

    @JsonProperty("bk_trade")
    var tradeList: List<Trade>? = null

    @JsonProperty("bk_inventory_record")
    var inventoryRecordList: List<InventoryRecord>? = null

    @JsonProperty("bk_recycle_bin")
    var recycleBin: RecycleBin? = null
}
