/*
 * Mutable data holder of thirteen defaulted fields, so BillType() yields empty strings and zeros;
 * equality compares all of them.
 */
package com.belnerel.bk.db.table

data class BillType(
        var billId: String = "",
        var name: String = "",
        var icon: String = "",
        var color: String = "",
        var type: Int = 0,
        var orderNum: Int = 0,
        var groupId: String = "",
        var userId: String = "",
        var bookId: String = "",
        var addTime: String = "",
        var updateTime: String = "",
        var version: Long = 0,
        var operatorType: Int = 0
)
