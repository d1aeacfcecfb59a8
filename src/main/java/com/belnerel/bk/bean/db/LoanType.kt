/*
 * Pairs a numeric loan type id with the name shown for it; equality compares both.
 */
package com.belnerel.bk.bean.db

data class LoanType(var typeId: Int, var typeName: String)
