/*
 * Wraps an account or its absence in a list row whose kind comes from an ItemType, so the
 * multi-type adapter can pick a layout. Equality and hashing use both the account and the type.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.db.table.Account
import com.chad.library.adapter.base.entity.MultiItemEntity

class AccountSelItem(
    val account: Account?,
    val type: ItemType
) : MultiItemEntity {

    override fun getItemType(): Int {
        return type.itemType
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccountSelItem) return false

        if (account != other.account) return false
        return type == other.type
    }

    override fun hashCode(): Int {
        // A null account hashes as 0, so two rows with no account and the same type are equal and
        // hash alike.
        var result: Int = account?.hashCode() ?: 0
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "AccountSelItem(account=$account, type=$type)"
    }
}
