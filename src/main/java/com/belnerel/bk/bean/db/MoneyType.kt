/*
 * A money type id and name, compared by both values.
 */
package com.belnerel.bk.bean.db

class MoneyType(var typeId: Int, var typeName: String) {

    override fun equals(other: Any?): Boolean {
        return if (other is MoneyType) {
            other.typeName.equals(this.typeName, false) && other.typeId == this.typeId
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Hashes the id and name joined as text, matching the fields that equals checks.
        return ("" + this.typeId + this.typeName).hashCode()
    }
}
