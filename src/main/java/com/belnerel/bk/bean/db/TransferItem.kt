/*
 * Groups a transfer with the name and icon of its outgoing and incoming accounts, and parcels all
 * three as nested Parcelables.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable
import com.belnerel.bk.db.table.Transfer

data class TransferItem(
    val transfer: Transfer = Transfer(),
    val accountOutNameIcon: AccountNameIcon = AccountNameIcon(),
    val accountInNameIcon: AccountNameIcon = AccountNameIcon(),
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<TransferItem> {
        override fun createFromParcel(parcel: Parcel): TransferItem {
            return TransferItem(parcel)
        }

        override fun newArray(size: Int): Array<TransferItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads in the order writeToParcel writes: transfer, outgoing account, incoming account. Both
     * accounts share a type, so swapping that order would silently swap them. A null read falls
     * back to a default instance.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Transfer::class.java.classLoader) ?: Transfer(),
        parcel.readParcelable(AccountNameIcon::class.java.classLoader) ?: AccountNameIcon(),
        parcel.readParcelable(AccountNameIcon::class.java.classLoader) ?: AccountNameIcon()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(transfer, flags)
        parcel.writeParcelable(accountOutNameIcon, flags)
        parcel.writeParcelable(accountInNameIcon, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
