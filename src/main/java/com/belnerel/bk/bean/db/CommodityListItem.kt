/*
 * Wraps either a commodity row or a category total row for a multi-type list adapter, with
 * itemType telling which payload is set. The two factory functions build each kind with a freshly
 * generated id. Because equality includes that id, two items built from the same data are not
 * equal.
 */
package com.belnerel.bk.bean.db

import com.belnerel.bk.utils.UuidUtil
import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * The default id is a new UUID per instance, so items made without an explicit id are distinct.
 */
data class CommodityListItem(
    val id: String = UuidUtil.generateUuid(),
    /** 商品分类id */
    val commodityTypeId: String = "",
    /** 对象类型 */
    val itemType: ItemType = ItemType.TYPE_DATA,
    /** 商品资料 */
    val commodityData: CommodityData? = null,
    /** 分装合计资料 */
    val commodityTypeData: CommodityTypeData? = null
) : MultiItemEntity {
    /**
     * Gives the adapter the enum's int code to choose the row layout.
     */
    override fun getItemType(): Int = itemType.type

    companion object {
        /**
         * 创建商品资料对象
         */
        fun newCommodityListItem(commodityTypeId: String, commodityData: CommodityData): CommodityListItem {
            // Sets commodityData only, leaving commodityTypeData null for a data row.
            return CommodityListItem(
                id = UuidUtil.generateUuid(),
                commodityTypeId = commodityTypeId,
                itemType = ItemType.TYPE_DATA,
                commodityData = commodityData,
                commodityTypeData = null
            )
        }

        /**
         * 创建分装合计资料对象
         */
        fun newCommodityTypeListItem(commodityTypeId: String, commodityTypeData: CommodityTypeData): CommodityListItem {
            // Sets commodityTypeData only, leaving commodityData null for a total row.
            return CommodityListItem(
                id = UuidUtil.generateUuid(),
                commodityTypeId = commodityTypeId,
                itemType = ItemType.TYPE_TOTAL,
                commodityData = null,
                commodityTypeData = commodityTypeData
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommodityListItem) return false

        if (id != other.id) return false
        if (commodityTypeId != other.commodityTypeId) return false
        if (itemType != other.itemType) return false
        // Uses CommodityData.equals, which compares only commodityId.
        if (commodityData != other.commodityData) return false
        if (commodityTypeData != other.commodityTypeData) return false

        return true
    }

    /**
     * Combines the same fields with a multiplier of 31; a null payload adds 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + commodityTypeId.hashCode()
        result = 31 * result + itemType.hashCode()
        result = 31 * result + (commodityData?.hashCode() ?: 0)
        result = 31 * result + (commodityTypeData?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CommodityListItem(id=$id, commodityTypeId=$commodityTypeId, itemType=$itemType, " +
                "commodityData=$commodityData, commodityTypeData=$commodityTypeData)"
    }
}
