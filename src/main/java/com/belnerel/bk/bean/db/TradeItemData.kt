/*
 * Carries one trade record with its display names, project, member, images and inventory records,
 * and makes it a Parcelable so it can be passed between Android components. The parcel constructor
 * reads values in exactly the sequence writeToParcel writes them, and CREATOR builds instances
 * through that constructor. Adding, removing or reordering a field means changing both methods
 * together.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord

class TradeItemData: Parcelable {
    var tradeId: String = ""
    var date: String = ""
    var money: Double = 0.0
    var tradeType: Int = 0
    var bookId: String = ""
    var type: Int = 0
    var typeId: String? = null
    var userId: String = ""
    var groupId: String = ""
    var traderId: String? = null
    var payTypeId: String? = null
    var billId: String = ""
    var updateTime: String = ""
    var name: String? = null
    var icon: String? = null
    var color: String? = null
    var memo: String? = null
    var state: Int = 0
    var projectId: String? = null
    var projectName: String? = null
    var projectState: Int = 0
    var addTime: String? = null
    var accountName: String? = null
    var memberId: String? = null
    var memberName: String? = null
    var imageList: List<Image>? = null
    var inventoryRecordList: List<InventoryRecord>? = null
    /**
     * tradeRelatedList, traderName and inventoryRecordData are never written to the parcel, so an
     * instance rebuilt by CREATOR has them at their defaults: an empty list and two nulls.
     */
    var tradeRelatedList: ArrayList<TradeItemData> = ArrayList()
    var traderName: String? = null
    var inventoryRecordData: List<Pair<String, String>>? = null
    var backMoney: Double = 0.0

    /**
     * Android looks up the static CREATOR field to unparcel this type, which is why the companion
     * carries that name; newArray only allocates a null-filled array.
     */
    companion object CREATOR : Parcelable.Creator<TradeItemData> {
        override fun createFromParcel(parcel: Parcel): TradeItemData {
            return TradeItemData(parcel)
        }

        override fun newArray(size: Int): Array<TradeItemData?> {
            return arrayOfNulls(size)
        }
    }

    constructor()

    constructor(parcel: Parcel) : this() {
        // Non-null String fields turn a null read into an empty string, while nullable ones keep
        // the null as read.
        tradeId = parcel.readString() ?: ""
        date = parcel.readString() ?: ""
        money = parcel.readDouble()
        tradeType = parcel.readInt()
        bookId = parcel.readString() ?: ""
        type = parcel.readInt()
        typeId = parcel.readString()
        userId = parcel.readString() ?: ""
        groupId = parcel.readString() ?: ""
        traderId = parcel.readString()
        payTypeId = parcel.readString()
        billId = parcel.readString() ?: ""
        updateTime = parcel.readString() ?: ""
        name = parcel.readString()
        icon = parcel.readString()
        color = parcel.readString()
        memo = parcel.readString()
        state = parcel.readInt()
        projectId = parcel.readString()
        projectName = parcel.readString()
        projectState = parcel.readInt()
        addTime = parcel.readString()
        accountName = parcel.readString()
        memberId = parcel.readString()
        memberName = parcel.readString()
        // Passing the Image companion as the creator rebuilds each element; a list written as null
        // comes back as null rather than empty.
        imageList = parcel.createTypedArrayList(Image)
        inventoryRecordList = parcel.createTypedArrayList(InventoryRecord)
        // backMoney is written last, after both typed lists, so it must also be read last.
        backMoney = parcel.readDouble()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tradeId)
        parcel.writeString(date)
        parcel.writeDouble(money)
        parcel.writeInt(tradeType)
        parcel.writeString(bookId)
        parcel.writeInt(type)
        parcel.writeString(typeId)
        parcel.writeString(userId)
        parcel.writeString(groupId)
        parcel.writeString(traderId)
        parcel.writeString(payTypeId)
        parcel.writeString(billId)
        parcel.writeString(updateTime)
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeString(color)
        parcel.writeString(memo)
        parcel.writeInt(state)
        parcel.writeString(projectId)
        parcel.writeString(projectName)
        parcel.writeInt(projectState)
        parcel.writeString(addTime)
        parcel.writeString(accountName)
        parcel.writeString(memberId)
        parcel.writeString(memberName)
        parcel.writeTypedList(imageList)
        parcel.writeTypedList(inventoryRecordList)
        parcel.writeDouble(backMoney)
    }

    /**
     * Returns 0 since no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }
}
