/*
 * Pairs an inventory record type id with its display name, defaulting to id 1.
 */
package com.belnerel.bk.bean.db

data class InventoryRecordTypeItem(val typeId: Int = 1, val typeName: String = "入库")
