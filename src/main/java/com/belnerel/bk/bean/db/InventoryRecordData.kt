/*
 * Holds one stock movement (in or out) for a commodity in a warehouse, with its unit, amount, date
 * and optional links, and lets Android pass it between components as a Parcelable. writeToParcel
 * and the Parcel constructor share one fixed field order, and CREATOR sends createFromParcel to
 * that constructor. Equality and hashing use only inventoryRecordId, so records with the same ID
 * but different contents count as equal in sets and maps.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable

/**
 * 库存记录
 */
data class InventoryRecordData(
    val inventoryRecordId: String = "",   // 库存记录ID
    val commodityId: String = "",         // 商品ID
    val commodityName: String = "",       // 商品名称
    var cover: String? = null,            // 商品封面
    val specification: String? = null,    // 商品规格
    val commodityUnitId: String = "",     // 商品计算单位
    val commodityUnitName: String = "",   // 商品单位名称
    val amount: Double = 0.0,             // 库存记录金额
    val date: String = "",                // 库存记录时间
    val tradeId: String? = null,          // 交易ID
    val type: Int = 0,                    // 库存记录类型(入库/出库)
    val typeId: String? = null,           // 库存记录分类ID
    val memo: String? = null,             // 库存记录备注
    val sameGroupId: String? = null,      // 关联组的ID
    val sameCommodityId: String? = null,  // 相同商品的ID
    var warehouseId: String = "",         // 仓库ID
    var warehouseName: String = "",       // 仓库名称
    var inventoryRecordOpType: Int = 0    // 库存记录操作类型
) : Parcelable {

    /**
     * Each read must line up with the write at the same position in writeToParcel; a shift would,
     * for example, send the bytes of amount (a Double) into date. Non-null String fields fall back
     * to "" when the read String is null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readDouble(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    //只判断ID
    override fun equals(other: Any?): Boolean {
        // The safe cast returns false for null and for any object that is not an
        // InventoryRecordData.
        val inventoryRecordData = other as? InventoryRecordData ?: return false
        return inventoryRecordId == inventoryRecordData.inventoryRecordId
    }

    //只用ID判断
    override fun hashCode(): Int {
        // This matches equals because both use only the ID, so a HashSet keeps one record per
        // inventoryRecordId.
        return inventoryRecordId.hashCode()
    }

    /**
     * This write order is the parcel format; a new field must be added here and in the Parcel
     * constructor at the same position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(inventoryRecordId)
        parcel.writeString(commodityId)
        parcel.writeString(commodityName)
        parcel.writeString(cover)
        parcel.writeString(specification)
        parcel.writeString(commodityUnitId)
        parcel.writeString(commodityUnitName)
        parcel.writeDouble(amount)
        parcel.writeString(date)
        parcel.writeString(tradeId)
        parcel.writeInt(type)
        parcel.writeString(typeId)
        parcel.writeString(memo)
        parcel.writeString(sameGroupId)
        parcel.writeString(sameCommodityId)
        parcel.writeString(warehouseId)
        parcel.writeString(warehouseName)
        parcel.writeInt(inventoryRecordOpType)
    }

    override fun describeContents(): Int {
        // 0 tells Android the parcel carries no special objects such as file descriptors.
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InventoryRecordData> {
        override fun createFromParcel(parcel: Parcel): InventoryRecordData {
            return InventoryRecordData(parcel)
        }

        override fun newArray(size: Int): Array<InventoryRecordData?> {
            // The array starts with null slots for Android to fill with unparceled records.
            return arrayOfNulls(size)
        }
    }

}
