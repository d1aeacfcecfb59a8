package com.belnerel.bk.db.dao

import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single

abstract class UserExtraDao {
    abstract fun insert(userExtra: UserExtra)

    abstract fun update(userExtra: UserExtra)

    abstract fun getUserExtra(userId: String?): UserExtra?

    /**
     * Stamps the update time and stores the row; the Single tells whether it was stored.
     */
    fun updateUserExtra(userExtra: UserExtra): Single<Boolean> {
        return Single.create {
            try {
                userExtra.updateTime = DateUtils.currentTime()
                update(userExtra)
                it.onSuccess(true)
            } catch (e: Exception) {
                it.onSuccess(false)
            }
        }
    }
}
