/*
 * Codes for list rows: a total row is 0 and a data row is 1.
 */
package com.belnerel.bk.bean.db

enum class ItemType(val type: Int) {
    TYPE_TOTAL(0),
    TYPE_DATA(1)
}
