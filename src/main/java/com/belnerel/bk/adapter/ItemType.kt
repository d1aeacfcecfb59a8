package com.belnerel.bk.adapter

/**
 * Row kinds of the select lists: the select-all header row, then one row per item.
 */
enum class ItemType(val itemType: Int) {
    ITEM_HEAD(0),
    ITEM_DATA(1)
}
