/*
 * Pairs a numeric type id with the name shown for it; equality compares both.
 */
package com.belnerel.bk.bean.db

data class IncomePurchaseType(var typeId: Int, var typeName: String)
