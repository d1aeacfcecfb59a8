/*
 * Groups several InventoryRecordData entries that share one type, category, date and memo, so that
 * a list can show them together, and parcels the group as one unit. The nested records are written
 * with writeTypedList and rebuilt through InventoryRecordData.CREATOR, so each element uses that
 * class's own field order.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable

/**
 * 显示库存记录列表(聚合在一起)
 */
data class InventoryRecordListData(
    var type: Int = 0,                                    // 库存记录类型(入库/出库)
    var typeId: String = "",                              // 库存记录分类ID
    var date: String = "",                                // 库存记录时间
    var memo: String? = null,                             // 库存记录备注
    var inventoryRecordDatas: MutableList<InventoryRecordData> = mutableListOf(), // 库存记录列表
) : Parcelable {

    /**
     * When createTypedArrayList returns null, the list becomes an empty ArrayList, so
     * inventoryRecordDatas is never null after unparceling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.createTypedArrayList(InventoryRecordData.CREATOR) ?: arrayListOf()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeString(typeId)
        parcel.writeString(date)
        parcel.writeString(memo)
        // The list is written last, and the constructor reads it last; both orders must stay in
        // step.
        parcel.writeTypedList(inventoryRecordDatas)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InventoryRecordListData> {
        override fun createFromParcel(parcel: Parcel): InventoryRecordListData {
            return InventoryRecordListData(parcel)
        }

        override fun newArray(size: Int): Array<InventoryRecordListData?> {
            return arrayOfNulls(size)
        }
    }
}
