/*
 * Deserializes the JSON returned when restoring a book set: the book set, its books, projects,
 * trades, inventory records and recycle-bin entry, each read from a bk_ key and null when that key
 * is absent.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.db.table.Trade
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Desc:         恢复账套时返回的数据
 */
class RestoreBookSetResult {
    @JsonProperty("bk_book_set")
    var bookSet: BookSet? = null

    @JsonProperty("bk_book")
    var bookList: List<Book>? = null

    @JsonProperty("bk_project")
    var projectList: List<Project>? = null

    @JsonProperty("bk_trade")
    var tradeList: List<Trade>? = null

    @JsonProperty("bk_inventory_record")
    var inventoryRecordList: List<InventoryRecord>? = null

    @JsonProperty("bk_recycle_bin")
    var recycleBin: RecycleBin? = null
}
