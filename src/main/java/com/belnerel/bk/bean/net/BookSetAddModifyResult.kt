/*
 * Jackson maps each bk_ key onto a property: one book set, its books, their bill types and one
 * project.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.Project
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Desc:         添加/修改账套时返回的数据
 */
class BookSetAddModifyResult {
    @JsonProperty("bk_book_set")
    var bookSet: BookSet? = null

    @JsonProperty("bk_book")
    var bookList: List<Book>? = null

    @JsonProperty("bk_bill_type")
    var billTypeList: List<BillType>? = null

    @JsonProperty("bk_project")
    var project: Project? = null

    /**
     * This property has no annotation, so Jackson matches it by its property name; it stays false
     * when the key is absent.
     */
    var hasSameNameBookSet: Boolean = false
}
