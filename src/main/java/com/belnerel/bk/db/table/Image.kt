/*
 * Describes an image record tied to another row through foreignId, with an upload state and sync
 * fields, and passes it between components as a Parcelable.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class Image(
        var imageName: String = "",
        var foreignId: String = "",
        var uploadState: Int = 0,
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
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readInt()
    )

    override fun describeContents() = 0

    /**
     * Writes the nine fields in declaration order; the Parcel constructor must read them in the
     * same order and with the same types, or later fields receive the wrong values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(imageName)
        writeString(foreignId)
        writeInt(uploadState)
        writeString(userId)
        writeString(groupId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * The companion named CREATOR supplies the static field Android looks up to rebuild an Image
     * from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Image> {
        override fun createFromParcel(parcel: Parcel): Image = Image(parcel)
        override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
    }
}
