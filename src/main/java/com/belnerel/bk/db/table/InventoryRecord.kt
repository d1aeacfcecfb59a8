/*
 * Holds one inventory ledger entry tying a warehouse, a commodity and an amount to optional trade
 * and group links, a direction, an adjustment kind, a verification flag and sync metadata. It
 * implements Parcelable: writeToParcel writes all seventeen fields in declaration order and the
 * Parcel constructor reads them back in that same order, so the two lists must change together.
 * The companion constants define the allowed codes, and the annotation classes let lint check
 * them.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IntDef
import androidx.annotation.StringDef

/**
 * 库存流水表
 */
data class InventoryRecord(
    var inventoryRecordId: String = "",//流水ID
    var warehouseId: String = "",//关联货仓ID
    var commodityId: String = "",//关联商品ID
    var amount: Double = 0.0,//库存总量
    var tradeId: String? = null,//关联交易记录ID
    var sameGroupId: String? = null,//同组ID

    var date: String? = null,//日期
    var type: Int = TYPE_OUT,//1:入库;0:出库
    var typeId: String? = null,//1:调账;2:转账
    var memo: String? = null,//备注
    var verifyState: Int = STATE_FINISH_NOT,//0:未核对;1:已核对

    //数据同步相关
    var userId: String = "",
    var groupId: String = "",
    var addTime: String = "",
    var updateTime: String = "",
    var version: Long = 0,
    var operatorType: Int = 0
) : Parcelable {
    /**
     * The companion also serves as the Parcelable CREATOR that Android looks up when rebuilding
     * records from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<InventoryRecord> {
        //1:入库;0:出库
        const val TYPE_OUT = 0//出库
        const val TYPE_IN = 1//入库
        /**
         * A third value for type besides in and out, also accepted by the Type annotation.
         */
        const val TYPE_TRANSFER = 2//转账
        /**
         * These are String codes meant for typeId and are compared as text, separate from the Int
         * type codes.
         */
        const val TYPE_TRANSFER_ID = "2"
        const val TYPE_ADJUSTED_BALANCE_ID = "1"

        const val STATE_FINISH_NOT = 0
        const val STATE_FINISH_YES = 1

        override fun createFromParcel(parcel: Parcel): InventoryRecord {
            return InventoryRecord(parcel)
        }

        override fun newArray(size: Int): Array<InventoryRecord?> {
            return arrayOfNulls(size)
        }
    }

    @IntDef(
        TYPE_OUT, TYPE_IN, TYPE_TRANSFER
    )
    /**
     * SOURCE retention means these annotations only guide lint, so nothing checks the values at
     * runtime or during parcelling.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Type

    @StringDef(
        TYPE_ADJUSTED_BALANCE_ID, TYPE_TRANSFER_ID
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class TypeId

    @IntDef(
        STATE_FINISH_NOT, STATE_FINISH_YES
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class VerifyState;

    /**
     * Non-null String fields fall back to an empty string when the parcel holds null, while
     * nullable ones keep null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(inventoryRecordId)
        parcel.writeString(warehouseId)
        parcel.writeString(commodityId)
        parcel.writeDouble(amount)
        parcel.writeString(tradeId)
        parcel.writeString(sameGroupId)
        parcel.writeString(date)
        // Positions matter, so a write of the wrong kind here shifts every later read.
        parcel.writeInt(type)
        parcel.writeString(typeId)
        parcel.writeString(memo)
        parcel.writeInt(verifyState)
        parcel.writeString(userId)
        parcel.writeString(groupId)
        parcel.writeString(addTime)
        parcel.writeString(updateTime)
        parcel.writeLong(version)
        parcel.writeInt(operatorType)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }
}
