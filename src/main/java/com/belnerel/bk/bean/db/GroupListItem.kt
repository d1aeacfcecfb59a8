package com.belnerel.bk.bean.db

import com.belnerel.bk.db.table.Group

/**
 * A group with its members, as the group list shows it.
 */
data class GroupListItem(val group: Group) {
    var groupMembers: List<GroupMemberItem>? = null
}
