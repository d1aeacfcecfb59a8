/*
 * Holds an account name and icon string so they can be passed through an Android Parcel.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable

data class AccountNameIcon
(
        var name: String = "",
        var icon: String = ""
) : Parcelable {
    // Reads name then icon, the same order writeToParcel writes them, and turns a null string into
    // an empty one.
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: ""
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(icon)
    }

    override fun describeContents(): Int {
        return 0
    }

    // The Android runtime looks up this object by the name CREATOR to rebuild instances.
    companion object CREATOR : Parcelable.Creator<AccountNameIcon> {
        override fun createFromParcel(parcel: Parcel): AccountNameIcon {
            return AccountNameIcon(parcel)
        }

        override fun newArray(size: Int): Array<AccountNameIcon?> {
            return arrayOfNulls(size)
        }
    }
}
