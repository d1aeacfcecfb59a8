/*
 * Enumerates filter row kinds, each with a distinct int code from 0 to 10 used as view type.
 */
package com.belnerel.bk.bean.db

enum class FilterType(val type: Int) {
    TYPE_ALL(0),

    TYPE_BOOK_LIST_ALL(1),

    TYPE_BOOK_LIST(2),

    TYPE_PROJECT_LIST_ALL(3),

    TYPE_PROJECT_LIST(4),

    TYPE_TRADER_LIST_ALL(5),

    TYPE_TRADER_LIST(6),

    TYPE_TRADE_TYPE_LIST_ALL(7),

    TYPE_TRADE_TYPE_LIST(8),

    TYPE_WAREHOUSE_LIST_ALL(9),

    TYPE_WAREHOUSE_LIST(10);
}
