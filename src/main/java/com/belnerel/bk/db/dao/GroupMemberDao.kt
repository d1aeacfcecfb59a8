/*
 * Declares insert and update for one GroupMember, both left abstract to implement.
 */
package com.belnerel.bk.db.dao

import com.belnerel.bk.db.table.GroupMember

abstract class GroupMemberDao {
    abstract fun insert(groupMember: GroupMember)

    abstract fun update(groupMember: GroupMember)
}
