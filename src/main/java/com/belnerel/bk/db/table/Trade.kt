/*
 * Models one bill entry (amount, trade type, book, group and user ids, timestamps, version,
 * optional images) that moves between Android components as a Parcelable and is mapped to JSON
 * with Jackson. The Parcel constructor, reached through CREATOR, reads values in the same order
 * that writeToParcel writes them, so the two sequences must be changed together. imageList's field
 * carries Jackson's JsonIgnore, so JSON mapping leaves it out, but it still travels through the
 * Parcel.
 */
package com.belnerel.bk.db.table

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonIgnore

data class Trade(
        /**
         * 账单id
         */
        var tradeId: String = "",
        /**
         * 账单金额
         */
        var money: Double = 0.0,
        /**
         * 交易类型
         *
         * @see TradeType
         */
        @TradeType
        var tradeType: Int = 0,
        /**
         * 交易方式id
         */
        var payTypeId: String? = null,
        /**
         * 交易时间
         */
        var date: String = "",
        /**
         * 备注
         */
        var memo: String? = null,
        /**
         * 账本id
         */
        var bookId: String = "",
        /**
         * 团队id
         */
        var groupId: String = "",
        /**
         * 账单所属用户
         */
        var userId: String = "",
        /**
         * 账单类型
         *
         * @see Type
         */
        @Type
        var type: Int = 0,
        /**
         * 标签id 或者分类id
         */
        var typeId: String? = null,
        /**
         * 账单分类id
         */
        var billTypeId: String = "",
        /**
         * 交易人
         */
        var traderId: String? = null,
        /**
         * 是否审核通过
         *
         * @see State
         */
        @State
        var state: Int = 0,
        /**
         * 项目Id
         */
        var projectId: String? = null,
        /**
         * 账单添加时间
         */
        var addTime: String = "",
        /**
         * 修改时间
         */
        var updateTime: String = "",
        /**
         * 修改版本
         */
        var version: Long = 0,
        /**
         * 操作类型
         */
        var operatorType: Int = 0,
        /**
         * 图片信息
         */
        @field:JsonIgnore
        var imageList: List<Image>? = null,
        /**
         * 校验状态
         *
         * @see VerifyState
         */
        var verifyState: Int = 0
) : Parcelable {

    /**
     * Reads each value back in declaration order. A null read into a non-nullable String becomes
     * "", so a Trade written with tradeId = "" and sent across comes back equal, while nullable
     * fields such as memo keep null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readDouble(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readInt(),
            parcel.createTypedArrayList(Image.CREATOR),
            parcel.readInt()
    )

    override fun describeContents() = 0

    /**
     * Each write targets the parcel through with, and the order must mirror the Parcel constructor
     * exactly; swapping two writeString calls would silently move values into the wrong fields on
     * the reading side.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(tradeId)
        writeDouble(money)
        writeInt(tradeType)
        writeString(payTypeId)
        writeString(date)
        writeString(memo)
        writeString(bookId)
        writeString(groupId)
        writeString(userId)
        writeInt(type)
        writeString(typeId)
        writeString(billTypeId)
        writeString(traderId)
        writeInt(state)
        writeString(projectId)
        writeString(addTime)
        writeString(updateTime)
        writeLong(version)
        writeInt(operatorType)
        // A null imageList is written as a null list, which createTypedArrayList in the
        // constructor turns back into null rather than an empty list.
        writeTypedList(imageList)
        writeInt(verifyState)
    }

    /**
     * Naming the companion CREATOR gives Trade the static CREATOR field that Parcel uses to
     * rebuild instances. newArray returns an array of the requested size filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<Trade> {
        override fun createFromParcel(parcel: Parcel): Trade = Trade(parcel)
        override fun newArray(size: Int): Array<Trade?> = arrayOfNulls(size)
    }

    /**
     * With SOURCE retention these markers are dropped at compile time, so they only tag which Int
     * properties hold which kind of code.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class TradeType

    @Retention(AnnotationRetention.SOURCE)
    annotation class Type

    @Retention(AnnotationRetention.SOURCE)
    annotation class State

    @Retention(AnnotationRetention.SOURCE)
    annotation class VerifyState
}
