/*
 * Holds one loan record and carries it between Android components as a Parcelable. writeToParcel
 * writes every field in declaration order, the Parcel constructor reads them back in that same
 * order, and CREATOR calls that constructor.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable

data class LoanData(
var loanId: String = "",
var traderId: String = "",
var money: Double = 0.0,
var accountId: String? = "",
var type: Int = 0,
var startTime: String = "",
var time: Int? = null,
var timeType: Int? = null,
var endTime: String? = null,
var state: Int = 0,
var memo: String? = null,
var rate: String? = null,
var rateType: Int? = null,
var userId: String = "",
var groupId: String = "",
var addTime: String = "",
var updateTime: String = "",
var version: Long = 0,
var operatorType: Int = 0,
var accountName: String? = "",
var traderName: String = ""
) : Parcelable {
    /**
     * Each read must match the type and position of its write in writeToParcel. A null string read
     * for a non-null field becomes an empty string, and nullable Int fields use readValue so a
     * null survives.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readDouble(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(loanId)
        parcel.writeString(traderId)
        parcel.writeDouble(money)
        parcel.writeString(accountId)
        parcel.writeInt(type)
        parcel.writeString(startTime)
        // writeValue tags its value with a type, so a null Int is read back as null rather than 0.
        parcel.writeValue(time)
        parcel.writeValue(timeType)
        parcel.writeString(endTime)
        parcel.writeInt(state)
        parcel.writeString(memo)
        parcel.writeString(rate)
        parcel.writeValue(rateType)
        parcel.writeString(userId)
        parcel.writeString(groupId)
        parcel.writeString(addTime)
        parcel.writeString(updateTime)
        parcel.writeLong(version)
        parcel.writeInt(operatorType)
        parcel.writeString(accountName)
        parcel.writeString(traderName)
    }

    /**
     * Returns 0 because the written fields hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LoanData> {
        override fun createFromParcel(parcel: Parcel): LoanData {
            return LoanData(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<LoanData?> {
            return arrayOfNulls(size)
        }
    }
}
