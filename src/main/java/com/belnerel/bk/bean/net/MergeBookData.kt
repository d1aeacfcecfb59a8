/*
 * Bundles optional Book, Trade and BillType lists with one UserExtra record into a single
 * read-only value.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.UserExtra

/**
 * Every part defaults to null rather than an empty list, so any subset can be left out.
 */
data class MergeBookData(
        val bookList: List<Book>? = null,
        val tradeList: List<Trade>? = null,
        val billTypeList: List<BillType>? = null,
        val userExtra: UserExtra? = null
)
