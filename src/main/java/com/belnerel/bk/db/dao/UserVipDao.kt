/*
 * Declares insert, update and a single-row lookup by user id for UserVip rows.
 */
package com.belnerel.bk.db.dao

import com.belnerel.bk.db.table.UserVip

abstract class UserVipDao {
    abstract fun insert(userVip: UserVip)

    abstract fun update(userVip: UserVip)

    abstract fun getUserVip(userId: String): UserVip?
}
