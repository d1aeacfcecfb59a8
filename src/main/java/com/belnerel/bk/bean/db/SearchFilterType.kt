package com.belnerel.bk.bean.db

/**
 * Reordering these constants changes their ordinal values and compareTo results.
 */
enum class SearchFilterType {
    //账本筛选
    TYPE_BOOK,
    //项目筛选
    TYPE_PROJECT,
    //日期筛选
    TYPE_DATE,
    //交易人筛选
    TYPE_TRADER,
    //交易类型筛选
    TYPE_TRADE_TYPE
}
