package com.belnerel.bk.db.dao

import com.belnerel.bk.db.table.Group
import k6.t_2

abstract class GroupDao {
    abstract fun insert(group: Group)

    /**
     * Lists all of the user's groups; getCurrGroup returns one or null.
     */
    abstract fun getCurrUserGroups(currUserId: String): t_2<List<Group>>

    abstract fun getGroupById(groupId: String): Group?

    abstract fun getCurrGroup(currUserId: String): Group?

    abstract fun update(group: Group)
}
