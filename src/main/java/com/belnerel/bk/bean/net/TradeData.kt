/*
 * Builds a TradeAddModifyResult in code from a trade and optional images, settlement trade and
 * inventory records; each constructor sets only the fields it takes, so earnestTrade and any field
 * not passed stay null.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Trade

class TradeData : TradeAddModifyResult {
    constructor(trade: Trade) {
        this.trade = trade
    }

    constructor(trade: Trade, imageList: List<Image>?) {
        this.trade = trade
        this.imageList = imageList
    }

    constructor(trade: Trade, imageList: List<Image>?, inventoryRecordList: MutableList<InventoryRecord>?) {
        this.trade = trade
        this.imageList = imageList
        this.inventoryRecordList = inventoryRecordList
    }

    /**
     * These last two constructors accept a null trade, unlike the first three.
     */
    constructor(trade: Trade?, settlementTrade: Trade?, imageList: List<Image>?) {
        this.trade = trade
        this.settlementTrade = settlementTrade
        this.imageList = imageList
    }

    /**
     * Sets every inherited field except earnestTrade.
     */
    constructor(trade: Trade?, settlementTrade: Trade?, imageList: List<Image>?, inventoryRecordList: MutableList<InventoryRecord>?) {
        this.trade = trade
        this.settlementTrade = settlementTrade
        this.imageList = imageList
        this.inventoryRecordList = inventoryRecordList
    }
}
