/*
 * Models a loan row and moves it between components as a Parcelable. The nullable Int fields
 * travel with writeValue and readValue so that null survives the trip, and the companion also
 * builds a Loan from a LoanData.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable
import com.belnerel.bk.bean.db.LoanData

data class Loan(
        var loanId: String = "",
        var traderId: String = "",
        var money: Double = 0.0,
        var accountId: String = "",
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
        var operatorType: Int = 0
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readDouble(),
            parcel.readString() ?: "",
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
            parcel.readInt()
    )

    override fun describeContents() = 0

    /**
     * Writes all 19 fields in declaration order; the Parcel constructor must mirror both the order
     * and the method, using readValue wherever writeValue was used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(loanId)
        writeString(traderId)
        writeDouble(money)
        writeString(accountId)
        writeInt(type)
        writeString(startTime)
        // writeValue stores a type tag before the value, so a null time comes back as null through
        // readValue and the as? Int cast; writeInt could not carry null.
        writeValue(time)
        writeValue(timeType)
        writeString(endTime)
        writeInt(state)
        writeString(memo)
        writeString(rate)
        writeValue(rateType)
        writeString(userId)
        writeString(groupId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * Naming the companion CREATOR provides the static field used when a Loan is read from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Loan> {
        override fun createFromParcel(parcel: Parcel): Loan = Loan(parcel)
        override fun newArray(size: Int): Array<Loan?> = arrayOfNulls(size)

        /**
         * Passes LoanData's fields positionally in constructor order, so the two lists must stay
         * aligned; only accountId gets a fallback, with null becoming an empty string.
         */
        fun copyFromLoanData(d: LoanData): Loan = Loan(d.loanId, d.traderId, d.money, d.accountId ?: "", d.type,
                d.startTime, d.time, d.timeType, d.endTime, d.state, d.memo, d.rate, d.rateType,
                d.userId, d.groupId, d.addTime, d.updateTime, d.version, d.operatorType)
    }
}
