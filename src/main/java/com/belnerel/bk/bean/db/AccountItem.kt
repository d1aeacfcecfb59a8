package com.belnerel.bk.bean.db

/**
 * An account with its balance, as the account list shows it.
 */
data class AccountItem(
        var accountId: String = "",
        var name: String = "",
        var memo: String? = null,
        var accountTypeIcon: String = "",
        var accountMoney: Double = 0.0
)
