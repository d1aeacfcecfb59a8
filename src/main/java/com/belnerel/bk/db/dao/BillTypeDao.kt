package com.belnerel.bk.db.dao

import com.belnerel.bk.db.table.BillType
import io.reactivex.Single

/**
 * Bill types of a book; type 0 is income, 1 expense.
 */
abstract class BillTypeDao {
    abstract fun insert(type: BillType)

    abstract fun insert(list: List<BillType>)

    abstract fun update(type: BillType)

    abstract fun update(list: List<BillType>)

    abstract fun deleteById(billId: String, updateTime: String, version: Long)

    abstract fun getBookBtList(groupId: String?, bookId: String, type: Int): Single<List<BillType>>

    abstract fun queryForBtId(btId: String): Single<BillType>

    abstract fun getMaxOrder(groupId: String?, bookId: String): Int

    abstract fun getBookBtIgnoreTypeList(groupId: String?, bookId: String): List<BillType>

    abstract fun getBtByName(groupId: String?, billId: String, bookId: String, type: Int, name: String): BillType?

    abstract fun getBillIdsInBooksWithName(bookIds: List<String>, name: String): List<String>

    /**
     * Marks the bill type the server deleted as deleted here, with the server's time and version.
     */
    fun deleteBillType(billType: BillType) {
        deleteById(billType.billId, billType.updateTime, billType.version)
    }
}
