package com.belnerel.bk.bean.db

/**
 * A book type as the raw book_type file lists it; the property names are its JSON keys.
 */
data class BookData(
        var book_type_id: String = "",
        var name: String = "",
        var memo: String? = null
)
