package com.belnerel.bk.bean.db

/**
 * Equality and hashing compare both the book id and the name.
 */
data class BookItem(
    val bookId: String,
    val bookName: String
)
