/*
 * Describes one row of a filter list for a multi-type adapter, where itemType selects the row kind
 * and optional lists carry book, project, trader, trade type or warehouse entries. Equality and
 * hashing cover every field.
 */
package com.belnerel.bk.bean.db

import com.chad.library.adapter.base.entity.MultiItemEntity

data class FilterData(
    val itemType: FilterType,
    val bookItems: List<BookItem>? = null,
    val projectItems: List<ProjectItem>? = null,
    val traderItems: List<TraderItem>? = null,
    val tradeTypeItems: List<TradeTypeItem>? = null,
    val warehouseItems: List<WarehouseFilterItem>? = null,
) : MultiItemEntity {

    /**
     * Returns the FilterType's int code as the adapter view type.
     */
    override fun getItemType(): Int = itemType.type

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterData) return false

        if (itemType != other.itemType) return false
        // List equality compares elements in order with each element's equals; null equals only
        // null.
        if (bookItems != other.bookItems) return false
        if (projectItems != other.projectItems) return false
        if (traderItems != other.traderItems) return false
        if (tradeTypeItems != other.tradeTypeItems) return false
        if (warehouseItems != other.warehouseItems) return false

        return true
    }

    /**
     * Each null list contributes 0 before multiplying by 31.
     */
    override fun hashCode(): Int {
        var result = itemType.hashCode()
        result = 31 * result + (bookItems?.hashCode() ?: 0)
        result = 31 * result + (projectItems?.hashCode() ?: 0)
        result = 31 * result + (traderItems?.hashCode() ?: 0)
        result = 31 * result + (tradeTypeItems?.hashCode() ?: 0)
        result = 31 * result + (warehouseItems?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FilterData(itemType=$itemType, bookItems=$bookItems, projectItems=$projectItems, traderItems=$traderItems, tradeTypeItems=$tradeTypeItems, warehouseItems=$warehouseItems)"
    }
}
