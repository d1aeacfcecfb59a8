/*
 * Describes a warehouse row with a name, an ordering number and sync fields, and moves it across
 * components as a Parcelable.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class Warehouse(
        var warehouseId: String = "",
        var name: String = "",
        var orderNum: Int = 0,
        var groupId: String = "",
        var userId: String = "",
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
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readInt()
    )

    override fun describeContents() = 0

    /**
     * Writes the nine fields in declaration order; the Parcel constructor reads them in that
     * order, so both sides must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(warehouseId)
        writeString(name)
        writeInt(orderNum)
        writeString(groupId)
        writeString(userId)
        writeString(addTime)
        writeString(updateTime)
        // version is written with writeLong and must be read with readLong, or the following
        // operatorType is misread.
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field used to rebuild a
     * Warehouse from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Warehouse> {
        override fun createFromParcel(parcel: Parcel): Warehouse = Warehouse(parcel)
        override fun newArray(size: Int): Array<Warehouse?> = arrayOfNulls(size)
    }
}
