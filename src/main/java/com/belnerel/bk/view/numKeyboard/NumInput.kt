/*
 * Represents one keypad token. The Int constructor makes an operator with numeric true and number
 * "0". The String constructor makes a number of type TYPE_EMPTY. Equality and hashing compare only
 * a generated id, never content.
 */
package com.belnerel.bk.view.numKeyboard

import com.belnerel.bk.utils.UuidUtil

class NumInput {
    val numeric: Boolean
    val type: Int
    val number: String
    private val uniqueId: String

    companion object {
        const val TYPE_ADD = 0
        const val TYPE_SUBTRACT = 1
        const val TYPE_MULTIPLY = 2
        const val TYPE_DIVIDE = 3
        const val TYPE_EMPTY = -1
    }

    constructor(n: Int) {
        this.numeric = true
        this.type = n
        this.number = "0"
        this.uniqueId = UuidUtil.generateUuid()
    }

    constructor(number: String) {
        this.numeric = false
        this.type = TYPE_EMPTY
        this.number = number
        this.uniqueId = UuidUtil.generateUuid()
    }

    /**
     * FormulaCalculator's remove(params.last()) uses this equality to find the trailing token.
     */
    override fun equals(other: Any?): Boolean {
        return uniqueId == (other as? NumInput)?.uniqueId
    }

    override fun hashCode(): Int {
        return uniqueId.hashCode()
    }
}
