/*
 * Models a money transfer from one account to another with an optional fee, and passes it between
 * components as a Parcelable. The nullable fee and feeType travel with writeValue, so a null in
 * them is kept.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class Transfer(
        var transferId: String = "",
        var accountOutId: String = "",
        var accountInId: String = "",
        var money: Double = 0.0,
        var fee: Double? = null,
        var feeType: Int? = null,
        var date: String = "",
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
            parcel.readString() ?: "",
            parcel.readDouble(),
            parcel.readValue(Double::class.java.classLoader) as? Double,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString() ?: "",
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
     * Writes the 14 fields in declaration order; the Parcel constructor must read them in the same
     * order and with matching methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(transferId)
        writeString(accountOutId)
        writeString(accountInId)
        writeDouble(money)
        // writeValue prefixes a type tag, so a null fee or feeType reads back as null through
        // readValue and the as? cast; writeDouble or writeInt could not record null.
        writeValue(fee)
        writeValue(feeType)
        writeString(date)
        writeString(memo)
        writeString(userId)
        writeString(groupId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * Whether the fee is taken out of the transferred money (TypeInMoney) or paid on top of it.
     */
    enum class FeeType(val type: Int) {
        /**
         * Each constant carries its int in type; the feeType field itself is an Int?, not this
         * enum.
         */
        TypeInMoney(0),
        TypeOutMoney(1)
    }

    /**
     * The CREATOR companion is the static field Android uses to rebuild a Transfer.
     */
    companion object CREATOR : Parcelable.Creator<Transfer> {
        override fun createFromParcel(parcel: Parcel): Transfer = Transfer(parcel)
        override fun newArray(size: Int): Array<Transfer?> = arrayOfNulls(size)
    }
}
