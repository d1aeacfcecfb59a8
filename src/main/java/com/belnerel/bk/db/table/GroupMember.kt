/*
 * Holds one group member row with its timestamps, version and operator type; it carries no logic.
 */
package com.belnerel.bk.db.table

data class GroupMember(
        var groupId: String = "",
        var memberId: String = "",
        var memberIcon: String? = null,
        var memberName: String? = null,
        var addTime: String = "",
        var updateTime: String = "",
        var version: Long = 0,
        var operatorType: Int = 0
)
