/*
 * Holds a warehouse id, name and money amount as a Parcelable, written and read in that field
 * order.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable

data class WarehouseItem(
    var warehouseId: String = "",
    var name: String = "",
    var money: Double = 0.0
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<WarehouseItem> {
        override fun createFromParcel(parcel: Parcel): WarehouseItem {
            return WarehouseItem(parcel)
        }

        override fun newArray(size: Int): Array<WarehouseItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null string read becomes an empty string, so both String fields stay non-null after
     * unparcelling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readDouble()
    )

    /**
     * Must keep the same order as the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(warehouseId)
        parcel.writeString(name)
        parcel.writeDouble(money)
    }

    override fun describeContents(): Int {
        return 0
    }
}
