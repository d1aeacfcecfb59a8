package com.belnerel.bk.bean.db

/**
 * A bill-type icon to pick from.
 */
data class BillTypeData(var icon: String? = null)
