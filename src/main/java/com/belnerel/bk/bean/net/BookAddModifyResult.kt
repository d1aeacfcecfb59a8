/*
 * Jackson fills book from bk_book and billTypeList from bk_bill_type, and reads hasSameNameBook
 * under its own name.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Book
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Desc:         添加/修改账本时返回的数据
 */
class BookAddModifyResult {
    @JsonProperty("bk_book")
    var book: Book? = null

    @JsonProperty("bk_bill_type")
    var billTypeList: List<BillType>? = null

    var hasSameNameBook: Boolean = false
}
