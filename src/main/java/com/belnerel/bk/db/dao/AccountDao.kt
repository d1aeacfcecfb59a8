package com.belnerel.bk.db.dao

import com.belnerel.bk.bean.db.AccountItem
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.table.Account
import io.reactivex.Single

/**
 * Accounts of a group. The key used everywhere is accountId; id is the row's own key.
 */
abstract class AccountDao {
    abstract fun insert(account: Account)

    abstract fun insert(accountList: List<Account?>)

    abstract fun update(account: Account)

    abstract fun update(accountList: List<Account>)

    abstract fun getAccountById(groupId: String?, accountId: String): Account?

    abstract fun getAllAccount(groupId: String?): List<Account>?

    /**
     * Each account's balance: its income trades less its expense trades.
     */
    abstract fun getAccountListMoney(groupId: String?, accountIds: List<String>): Single<List<AccountItem>>

    /**
     * The account's trades, newest first, with bill type, project, member and trader names.
     */
    abstract fun getAccountTradeList(groupId: String?, accountId: String): List<TradeItemData>
}
