/*
 * Abstract writes for Sync rows, plus one lookup by user and group id that returns a nullable
 * Long.
 */
package com.belnerel.bk.db.dao

import com.belnerel.bk.db.table.Sync

abstract class SyncDao {
    abstract fun insert(sync: Sync)

    abstract fun update(sync: Sync)

    abstract fun getLastSyncSucTime(userId: String?, groupId: String?): Long?
}
