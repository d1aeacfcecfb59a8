/*
 * Carries a phone contact between Android components as a Parcel: writeToParcel writes the three
 * strings in a fixed order, and the Parcel constructor reads them back in that same order, so the
 * two must change together.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable

/**
 * A phone contact: name, number and the first letter the list groups it under.
 */
data class ContactInfo(
        var userName: String = "",
        var mobilePhone: String = "",
        var firstLetterOfName: String = ""
) : Parcelable {

    /**
     * A null string read from the parcel becomes an empty string, so the non-null properties
     * always get a value.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: ""
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(userName)
        writeString(mobilePhone)
        writeString(firstLetterOfName)
    }

    companion object CREATOR : Parcelable.Creator<ContactInfo> {
        override fun createFromParcel(parcel: Parcel): ContactInfo = ContactInfo(parcel)
        override fun newArray(size: Int): Array<ContactInfo?> = arrayOfNulls(size)
    }
}
