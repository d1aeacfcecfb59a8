/*
 * Pairs a loan with its trades and makes the pair Parcelable, so the loan and its trades are
 * written and read back as one object.
 */
package com.belnerel.bk.adapter

import android.os.Parcel
import android.os.Parcelable
import com.belnerel.bk.bean.db.LoanData
import com.belnerel.bk.db.table.Trade

data class LoanListItem(
        val loanData: LoanData,
        val tradeList: List<Trade>
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them, falling back to an empty LoanData
     * or list when a read yields null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable<LoanData>(LoanData::class.java.classLoader) ?: LoanData(),
            parcel.createTypedArrayList(Trade.CREATOR) ?: ArrayList()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(loanData, flags)
        parcel.writeTypedList(tradeList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LoanListItem> {
        override fun createFromParcel(parcel: Parcel): LoanListItem {
            return LoanListItem(parcel)
        }

        override fun newArray(size: Int): Array<LoanListItem?> {
            return arrayOfNulls(size)
        }
    }
}
