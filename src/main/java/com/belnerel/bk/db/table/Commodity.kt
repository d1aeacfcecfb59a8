/*
 * Mutable record of eighteen fields that can be sent through an Android Parcel and read from JSON
 * with Jackson. writeToParcel and the Parcel constructor walk the fields in the same order. They
 * use matching calls per type: writeDouble and readDouble for priceIn, writeValue and readValue
 * for the nullable priceOut, and plain int, long and string calls for the rest. A mismatch in
 * order or call shifts every later field.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * commonUse is an Int whose JVM getter is renamed to isCommonUse. Jackson treats an is-prefixed
 * getter as a property only when it returns a boolean, so the JsonProperty annotation keeps the
 * value in JSON under commonUse.
 */
data class Commodity(
        var commodityId: String = "",
        var name: String = "",
        var priceIn: Double = 0.0,
        var priceOut: Double? = null,
        var commodityTypeId: String = "",
        var unitId: String = "",
        var warehouseId: String = "",
        var sameCommodityId: String = "",
        var state: Int = 0,
        @get:JsonProperty("commonUse") @get:JvmName("isCommonUse") var commonUse: Int = 0,
        var specification: String? = null,
        var memo: String? = null,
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
            parcel.readDouble(),
            parcel.readValue(Double::class.java.classLoader) as? Double,
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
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

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(commodityId)
        writeString(name)
        writeDouble(priceIn)
        // writeValue writes a type tag before the value, so a null priceOut survives the round
        // trip; readValue with as? Double restores it. priceIn uses writeDouble and cannot be
        // null.
        writeValue(priceOut)
        writeString(commodityTypeId)
        writeString(unitId)
        writeString(warehouseId)
        writeString(sameCommodityId)
        writeInt(state)
        // state and commonUse are two consecutive ints, so swapping them here but not in the
        // reader would silently exchange their values.
        writeInt(commonUse)
        writeString(specification)
        writeString(memo)
        writeString(userId)
        writeString(groupId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * Android looks up this CREATOR companion to rebuild Commodity instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Commodity> {
        override fun createFromParcel(parcel: Parcel): Commodity = Commodity(parcel)
        override fun newArray(size: Int): Array<Commodity?> = arrayOfNulls(size)
    }
}
