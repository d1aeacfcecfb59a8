/*
 * Sends a pie slice between Android components as a Parcel. writeToParcel writes all eight
 * constructor properties (strings, a double, ints and a float), and the Parcel constructor reads
 * them back in the same order and type. Adding or moving a property therefore means changing both
 * places, since one mismatch shifts every later read.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable

/**
 * One slice of the statistics pie: a bill type's money and its share of the total.
 */
data class PieViewListData(
        var billId: String? = null,
        var name: String? = null,
        var money: Double = 0.0,
        var icon: String? = null,
        var colorInt: Int = 0,
        var tradeType: Int = 0,
        var color: String? = null,
        var percent: Float = 0f
) : Parcelable {

    /**
     * Reads must match writeToParcel one for one, e.g. readDouble for money comes third because
     * writeDouble(money) is the third write.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readDouble(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readFloat()
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(billId)
        writeString(name)
        writeDouble(money)
        writeString(icon)
        writeInt(colorInt)
        writeInt(tradeType)
        writeString(color)
        // percent is a constructor property here, so unlike BarViewListData's percent it survives
        // parcelling.
        writeFloat(percent)
    }

    companion object CREATOR : Parcelable.Creator<PieViewListData> {
        override fun createFromParcel(parcel: Parcel): PieViewListData = PieViewListData(parcel)
        override fun newArray(size: Int): Array<PieViewListData?> = arrayOfNulls(size)
    }
}
