/*
 * Models a trader row with contact details, gender, type and sync fields, and sends it across
 * components as a Parcelable.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class Trader(
        var traderId: String = "",
        var name: String = "",
        var phone: String? = null,
        var userAvatar: String? = null,
        var memo: String? = null,
        var gender: Int = 0,
        var traderType: Int = 0,
        var birthday: String? = null,
        var weiXin: String? = null,
        var userId: String = "",
        var groupId: String = "",
        var addTime: String = "",
        var updateTime: String = "",
        var version: Long = 0,
        var operatorType: Int = 0
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readInt()
    )

    override fun describeContents() = 0

    /**
     * Writes all 15 fields in declaration order; the Parcel constructor reads in the same order,
     * so a change on one side without the other shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(traderId)
        writeString(name)
        // phone, userAvatar, memo, birthday and weiXin are written and read as nullable, so a null
        // in them survives; the other strings read as null turn into empty strings.
        writeString(phone)
        writeString(userAvatar)
        writeString(memo)
        writeInt(gender)
        writeInt(traderType)
        writeString(birthday)
        writeString(weiXin)
        writeString(userId)
        writeString(groupId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * Naming the companion CREATOR yields the static CREATOR field that Parcelable needs to
     * rebuild a Trader.
     */
    companion object CREATOR : Parcelable.Creator<Trader> {
        override fun createFromParcel(parcel: Parcel): Trader = Trader(parcel)
        override fun newArray(size: Int): Array<Trader?> = arrayOfNulls(size)
    }
}
