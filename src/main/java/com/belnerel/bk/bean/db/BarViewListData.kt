package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable

/**
 * One bar of the statistics chart: a trader's or a type's money, and how much of it is settled.
 */
data class BarViewListData(
        var name: String? = null,
        var money: Double = 0.0,
        var backMoney: Double = 0.0,
        var tradeId: String? = null,
        var tradeType: Int = 0,
        var traderId: String? = null,
        var type: Int = 0,
        var typeId: String? = null
) : Parcelable {
    // Set by the analysis page for the rows it shows; not parcelled.
    var percent: Float = 0f
    var colorInt: Int = 0
    var barPercent: Float = 0f


    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(name)
        writeDouble(money)
        writeDouble(backMoney)
        writeString(tradeId)
        writeInt(tradeType)
        writeString(traderId)
        writeInt(type)
        writeString(typeId)
    }

    companion object CREATOR : Parcelable.Creator<BarViewListData> {
        override fun createFromParcel(parcel: Parcel): BarViewListData = BarViewListData(parcel)
        override fun newArray(size: Int): Array<BarViewListData?> = arrayOfNulls(size)
    }
}
