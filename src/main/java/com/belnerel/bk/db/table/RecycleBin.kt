/*
 * Records one item placed in the recycle bin, identified by its type and typeId, with sync fields.
 */
package com.belnerel.bk.db.table

data class RecycleBin(
        var recycleBinId: String = "",
        var type: Int = 0,
        var typeId: String = "",
        var groupId: String = "",
        var userId: String = "",
        var addTime: String = "",
        var updateTime: String = "",
        var version: Long = 0,
        var operatorType: Int = 0
)
