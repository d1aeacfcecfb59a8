/*
 * Groups InventoryRecords with optional Image and Commodity lists; the records start as an empty
 * mutable list, while the other two start as null.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord

data class InventoryRecordResult(
    val inventoryRecords: MutableList<InventoryRecord> = ArrayList(),
    val images: List<Image>? = null,
    val commoditys: List<Commodity>? = null
)
