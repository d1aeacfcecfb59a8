/*
 * Deserializes the JSON returned when deleting a book: the book, its trades, inventory records and
 * recycle-bin entry, each mapped from a bk_ key and null when absent.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.db.table.Trade
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Desc:         删除账本时返回的数据
 */
class BookDeleteResult {
    @JsonProperty("bk_book")
    var book: Book? = null

    @JsonProperty("bk_trade")
    var tradeList: List<Trade>? = null

    @JsonProperty("bk_inventory_record")
    var inventoryRecordList: List<InventoryRecord>? = null

    @JsonProperty("bk_recycle_bin")
    var recycleBin: RecycleBin? = null
}
