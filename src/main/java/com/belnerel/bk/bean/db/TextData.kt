package com.belnerel.bk.bean.db

/**
 * A paragraph of text and the kind of row that shows it.
 */
data class TextData(var textContent: String = "", var textType: Int = 0)
