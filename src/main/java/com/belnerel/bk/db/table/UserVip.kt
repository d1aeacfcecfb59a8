/*
 * Holds one user's VIP record and passes it between Android components as a Parcel, where the
 * reading constructor must consume fields in exactly the order writeToParcel writes them.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class UserVip(
    var userId: String = "",
    var vipType: Int = 0,
    var startTime: String = "",
    var endTime: String = "",
    var hasReceive: Int = 0,
    var addTime: String = "",
    var updateTime: String = "",
    var operatorType: Int = 0,
) : Parcelable {

    /**
     * A null string read from the parcel becomes an empty string, matching the property defaults.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt(),
    )

    /**
     * Keep this order identical to the reading constructor; reordering puts values into the wrong
     * properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeInt(vipType)
        parcel.writeString(startTime)
        parcel.writeString(endTime)
        parcel.writeInt(hasReceive)
        parcel.writeString(addTime)
        parcel.writeString(updateTime)
        parcel.writeInt(operatorType)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserVip> {
        override fun createFromParcel(parcel: Parcel): UserVip {
            return UserVip(parcel)
        }

        override fun newArray(size: Int): Array<UserVip?> {
            return arrayOfNulls(size)
        }
    }
}
