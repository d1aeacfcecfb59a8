package com.belnerel.bk.db.table

import com.belnerel.bk.utils.DateUtils

data class User(
        var userId: String = "",
        var nickname: String? = null,
        var mobile: String? = null,
        var gender: String = "",
        var icon: String? = null,
        var location: String = "",
        var birthday: String = "",
        var registerType: Int = 0,
        var addTime: String = "",
        var updateTime: String = "",
        var operatorType: Int = 0,
        var userIsVisitor: Int = 0,
        var userExtra: UserExtra = UserExtra(),
        var userVip: UserVip = UserVip()
) {
    /**
     * Read as a property by some callers and called by others; the property's getter gets another
     * JVM name so that both compile.
     */
    @get:JvmName("userVipState")
    val isUserVip: Boolean
        get() = isUserVip()

    /**
     * Type 5 never ends; any other non-zero type lasts until its end time.
     */
    fun isUserVip(): Boolean = userVip.vipType == 5 ||
            (userVip.vipType != 0 && userVip.endTime >= DateUtils.formatCurrentTime())

    fun userIsVisitor(): Boolean = userIsVisitor == 1
}
