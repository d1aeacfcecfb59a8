/*
 * Mutable record of nine fields that can be written to and rebuilt from an Android Parcel. The
 * Parcel constructor reads seven strings, then a long and an int, in the order writeToParcel
 * writes them. A null string read back becomes an empty string, because every text field here is
 * non-null.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class CommodityType(
        var commodityTypeId: String = "",
        var name: String = "",
        var warehouseId: String = "",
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
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readInt()
    )

    /**
     * Returns 0, as no file descriptors are written.
     */
    override fun describeContents() = 0

    /**
     * This sequence is the Parcel layout; adding or moving a field requires the same change in the
     * Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(commodityTypeId)
        writeString(name)
        writeString(warehouseId)
        writeString(userId)
        writeString(groupId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * The CREATOR companion lets Android rebuild CommodityType instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<CommodityType> {
        override fun createFromParcel(parcel: Parcel): CommodityType = CommodityType(parcel)
        override fun newArray(size: Int): Array<CommodityType?> = arrayOfNulls(size)
    }
}
