/*
 * Carries a group member row, including four integer permission flags, and passes it between
 * Android components as a Parcelable through the matched writeToParcel and Parcel constructor.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

data class GroupMemberNew(
        var groupMemberId: String = "",
        var groupId: String = "",
        var memberId: String = "",
        var memberIcon: String? = null,
        var memberName: String? = null,
        var hasBkAuthority: Int = 0,
        var queryOtherMemberTrade: Int = 0,
        var updateOtherMemberTrade: Int = 0,
        var bkVerify: Int = 0,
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
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readInt()
    )

    override fun describeContents() = 0

    /**
     * Writes all 13 fields in declaration order and ignores flags; any field added, removed or
     * moved must change here and in the Parcel constructor together, or each later value lands in
     * the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(groupMemberId)
        writeString(groupId)
        writeString(memberId)
        // memberIcon and memberName are the only strings read back as nullable; every other string
        // read as null becomes an empty string.
        writeString(memberIcon)
        writeString(memberName)
        writeInt(hasBkAuthority)
        writeInt(queryOtherMemberTrade)
        writeInt(updateOtherMemberTrade)
        writeInt(bkVerify)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<GroupMemberNew> {
        override fun createFromParcel(parcel: Parcel): GroupMemberNew = GroupMemberNew(parcel)
        override fun newArray(size: Int): Array<GroupMemberNew?> = arrayOfNulls(size)
    }
}
