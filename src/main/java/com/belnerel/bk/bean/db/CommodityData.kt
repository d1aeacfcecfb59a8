/*
 * Holds one commodity's stock, price, unit, warehouse and category fields and passes them between
 * Android components as a Parcelable. The Parcel constructor reads values in exactly the order
 * writeToParcel writes them, so both must change together. Equality and hashing use only
 * commodityId, so two instances with different stock or price still compare equal.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable

data class CommodityData(
    /** 商品id */
    var commodityId: String = "",
    /** 业务名称 */
    var name: String = "",
    /** 总库存 */
    var amount: Double = 0.0,
    /** 可销数量 */
    var selAmount: Double = 0.0,
    /** 封面 */
    var cover: String? = null,
    /** 型号 */
    var specification: String? = null,
    /** 备注 */
    var memo: String? = null,
    /** 进货价格 */
    var priceIn: Double = 0.0,
    /** 出货价格 */
    var priceOut: Double? = null,
    /** 当前商品状态 */
    var state: Int = 1,
    /** 当前单位id */
    var unitId: String = "",
    /** 当前单位名称 */
    var unitName: String = "",
    /** 当前仓库id */
    var warehouseId: String = "",
    /** 当前仓库名称 */
    var warehouseName: String = "",
    /** 同业务的商品id */
    var sameCommodityId: String = "",
    /** 商品分类id */
    var commodityTypeId: String = "",
    /** 商品分类名称 */
    var commodityTypeName: String = "",
) : Parcelable {

    /**
     * The platform looks up this Creator to rebuild instances; createFromParcel hands the Parcel
     * to the secondary constructor.
     */
    companion object CREATOR : Parcelable.Creator<CommodityData> {
        override fun createFromParcel(parcel: Parcel): CommodityData {
            return CommodityData(parcel)
        }

        override fun newArray(size: Int): Array<CommodityData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads in the same order as writeToParcel; a null string for a non-null field becomes "",
     * while priceOut comes back null if null was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
    )

    /**
     * When other is not a CommodityData, otherData is null and the non-null commodityId never
     * equals null, so the result is false.
     */
    override fun equals(other: Any?): Boolean {
        val otherData = (other as? CommodityData)
        return commodityId == otherData?.commodityId
    }

    /**
     * Hashes the same single field that equals compares, keeping equal objects' hashes equal.
     */
    override fun hashCode(): Int {
        return commodityId.hashCode()
    }

    /**
     * Lists every field even though equality depends only on commodityId.
     */
    override fun toString(): String {
        return "CommodityData(commodityId=$commodityId, name=$name, amount=$amount, " +
                "selAmount=$selAmount, cover=$cover, specification=$specification, memo=$memo, " +
                "priceIn=$priceIn, priceOut=$priceOut, state=$state, unitId=$unitId, " +
                "unitName=$unitName, warehouseId=$warehouseId, warehouseName=$warehouseName, " +
                "sameCommodityId=$sameCommodityId, commodityTypeId=$commodityTypeId" +
                ", commodityTypeName=$commodityTypeName)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(commodityId)
        parcel.writeString(name)
        parcel.writeDouble(amount)
        parcel.writeDouble(selAmount)
        parcel.writeString(cover)
        parcel.writeString(specification)
        parcel.writeString(memo)
        parcel.writeDouble(priceIn)
        // writeValue is used because priceOut is nullable and writeDouble cannot carry null.
        parcel.writeValue(priceOut)
        parcel.writeInt(state)
        parcel.writeString(unitId)
        parcel.writeString(unitName)
        parcel.writeString(warehouseId)
        parcel.writeString(warehouseName)
        parcel.writeString(sameCommodityId)
        parcel.writeString(commodityTypeId)
        parcel.writeString(commodityTypeName)
    }

    /**
     * Returning 0 declares no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
