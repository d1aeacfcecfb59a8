/*
 * Represents a project row of a book set with its state, cover, ordering and sync fields, and
 * passes it between components as a Parcelable.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class Project(
        var projectId: String = "",
        var projectName: String = "",
        var projectState: Int = 0,
        var cover: String = "",
        var memo: String? = null,
        var orderNum: Int = 0,
        var bookSetId: String = "",
        var groupId: String = "",
        var userId: String = "",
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
            parcel.readString(),
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readInt()
    )

    override fun describeContents() = 0

    /**
     * Writes the 13 fields in declaration order; the Parcel constructor reads them back in that
     * order, so any change must be made in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(projectId)
        writeString(projectName)
        writeInt(projectState)
        writeString(cover)
        // memo is the only string kept nullable on reading; every other string read as null
        // becomes empty.
        writeString(memo)
        writeInt(orderNum)
        writeString(bookSetId)
        writeString(groupId)
        writeString(userId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * The CREATOR companion supplies the static field Android uses to rebuild a Project.
     */
    companion object CREATOR : Parcelable.Creator<Project> {
        override fun createFromParcel(parcel: Parcel): Project = Project(parcel)
        override fun newArray(size: Int): Array<Project?> = arrayOfNulls(size)
    }
}
