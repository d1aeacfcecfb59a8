/*
 * Mutable record of seven fields that can be sent through an Android Parcel. The Parcel
 * constructor reads five strings, then a long and an int, in the same order writeToParcel writes
 * them. A null string read back becomes empty.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class Group(
        var groupId: String = "",
        var groupName: String = "",
        var adminId: String = "",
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
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readInt()
    )

    /**
     * Returns 0 since no file descriptors are written.
     */
    override fun describeContents() = 0

    /**
     * This order is the Parcel layout and must match the Parcel constructor field for field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(groupId)
        writeString(groupName)
        writeString(adminId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * Android finds this CREATOR companion to rebuild Group instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Group> {
        override fun createFromParcel(parcel: Parcel): Group = Group(parcel)
        override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
    }
}
