/*
 * Couples a filter name with its SearchFilterType; equality compares both fields.
 */
package com.belnerel.bk.bean.db

data class SearchFilterData(
    //筛选名称
    val filterName: String,
    //筛选类型
    val filterType: SearchFilterType
)
