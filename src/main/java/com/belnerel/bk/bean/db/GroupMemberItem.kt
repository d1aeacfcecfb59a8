package com.belnerel.bk.bean.db

/**
 * A member of a group as the member lists show it; groupAdminId and isGroupAdmin are set by the
 * screen, not read from the database.
 */
class GroupMemberItem {
    var groupId: String = ""
    var memberId: String = ""
    var memberName: String? = null
    var memberIcon: String? = null
    var hasBkAuthority: Int = 0
    var groupAdminId: String? = null
    var isGroupAdmin: Boolean = false
}
