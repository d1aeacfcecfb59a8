/*
 * Holds a sync record: a user, a group and a Long syncTime.
 */
package com.belnerel.bk.db.table

data class Sync(
        var syncId: String = "",
        var userId: String = "",
        var groupId: String = "",
        var syncTime: Long = 0
)
