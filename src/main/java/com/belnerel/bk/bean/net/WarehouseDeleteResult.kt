/*
 * Jackson maps each bk_ key onto a property: the deleted warehouse together with the inventory
 * records, commodities and commodity types that come with it. Each property stays null when its
 * key is absent.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Warehouse
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Desc:         删除仓库时返回的数据
 */
class WarehouseDeleteResult {
    @JsonProperty("bk_warehouse")
    var warehouse: Warehouse? = null

    @JsonProperty("bk_inventory_record")
    var inventoryRecordList: List<InventoryRecord>? = null

    @JsonProperty("bk_commodity")
    var commodityList: List<Commodity>? = null

    @JsonProperty("bk_commodity_type")
    var commodityTypeList: List<CommodityType>? = null
}
