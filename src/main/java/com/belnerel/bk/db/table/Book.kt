/*
 * Mutable data record that can also be written to and rebuilt from an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the thirteen fields in the same order with
 * the same types; a mismatch shifts every later read onto the wrong field.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class Book(
        var bookId: String = "",
        var name: String = "",
        var memo: String? = null,
        var cover: String = "",
        var orderNum: Int = 0,
        var bookTypeId: String = "",
        var bookSetId: String = "",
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
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readInt(),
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
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents() = 0

    /**
     * This write order is the Parcel layout, so a new field needs a matching read at the same
     * position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(bookId)
        writeString(name)
        // memo may be null and writeString accepts that; on read it stays null, while the other
        // strings fall back to empty on a null read.
        writeString(memo)
        writeString(cover)
        writeInt(orderNum)
        writeString(bookTypeId)
        writeString(bookSetId)
        writeString(userId)
        writeString(groupId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * The companion object named CREATOR is what Android looks up to rebuild a Book, or an array
     * of them, from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Book> {
        override fun createFromParcel(parcel: Parcel): Book = Book(parcel)
        override fun newArray(size: Int): Array<Book?> = arrayOfNulls(size)
    }
}
