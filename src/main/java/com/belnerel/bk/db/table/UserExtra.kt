/*
 * Holds a user's current selections and lock settings; two helpers turn the stored values into
 * flags.
 */
package com.belnerel.bk.db.table

data class UserExtra(
        var userId: String = "",
        var currGroupId: String = "",
        var currBookSetId: String = "",
        var currBookId: String = "",
        var currProjectId: String? = null,
        var currType: Int = 1,
        var useCommodity: Int = 1,
        var useCommodityType: Int = 0,
        var digitalPwd: String? = null,
        var openFingerprintPwd: Int = 0,
        var addTime: String = "",
        var updateTime: String = "",
        var operatorType: Int = 0
) {
    /**
     * A null and an empty string both count as no digital password.
     */
    fun hasDigitalPwd(): Boolean = !digitalPwd.isNullOrEmpty()

    /**
     * Only the value 1 enables it.
     */
    fun hasFingerprintPwd(): Boolean = openFingerprintPwd == 1
}
