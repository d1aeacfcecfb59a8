package com.belnerel.bk.db.dao

import com.belnerel.bk.db.table.Group
import io.reactivex.Single

abstract class GroupDao {
    abstract fun insert(group: Group)

    /**
     * Lists all of the user's groups; getCurrGroup returns one, or an empty Group when none is
     * stored, whose empty id makes BkApp look again.
     */
    abstract fun getCurrUserGroups(currUserId: String): Single<List<Group>>

    abstract fun getGroupById(groupId: String): Group?

    fun getCurrGroup(groupId: String): Group = getGroupById(groupId) ?: Group()

    abstract fun update(group: Group)
}
