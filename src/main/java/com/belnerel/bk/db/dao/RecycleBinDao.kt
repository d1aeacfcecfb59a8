/*
 * Finds recycle bin rows for a group, loads the deleted record a row refers to, and restores
 * deleted records. All reads and writes go through DAOs obtained from the BkDb singleton, so this
 * class coordinates the trade, book, book set, project and inventory record DAOs.
 * getRecycleBinRealData picks the DAO from the row's type code. Each restore method writes every
 * non-null part of a restore result, including the updated recycle bin row, inside one
 * runInTransaction block.
 */
package com.belnerel.bk.db.dao

import com.belnerel.bk.bean.net.RestoreBookResult
import com.belnerel.bk.bean.net.RestoreBookSetResult
import com.belnerel.bk.bean.net.RestoreProjectResult
import com.belnerel.bk.bean.net.RestoreTradeResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.RecycleBin
import io.reactivex.Single

abstract class RecycleBinDao {
    /**
     * 1.根据groupId 查询有所的回收站数据表的ids
     * */
    abstract fun getAllRecycleBin(groupId: String): Single<List<String>>

    abstract fun getRecycleBinById(recycleBinIds: List<String>): Single<List<RecycleBin>>

    /**
     * 2.根据groupId 查询回收站数据
     * */
    abstract fun getRecycleBinData(groupId: String): Single<List<RecycleBin>>

    /**
     * 获取回收站里面对应类型的数据
     * */
    abstract fun getRecycleBinTypeData(groupId: String, type: Int): Single<List<RecycleBin>>

    /**
     * The lookup runs when the Single is subscribed: type 0 reads a deleted trade, 1 a book, 2 a
     * book set and 3 a project, each by the row's typeId. For any other type no branch runs, so
     * the Single neither succeeds nor fails.
     */
    fun getRecycleBinRealData(recycleBin: RecycleBin): Single<Any> {
        return Single.create { emitter ->
            val typeId = recycleBin.typeId
            when (recycleBin.type) {
                0 -> {
                    //trade
                    emitter.onSuccess(BkDb.getInstance().tradeDao().getDeleteTradeByTradeId(typeId))
                }
                1 -> {
                    //book
                    emitter.onSuccess(BkDb.getInstance().bookDao().queryDeleteBookById(typeId))
                }
                2 -> {
                    //bookSet
                    emitter.onSuccess(BkDb.getInstance().bookSetDao().queryDeleteBookSetById(typeId))
                }
                3 -> {
                    //project
                    emitter.onSuccess(BkDb.getInstance().projectDao().queryDeleteProjectById(typeId))
                }
            }
        }
    }

    abstract fun insert(recycleBin: RecycleBin)

    abstract fun update(recycleBin: RecycleBin)

    abstract fun update(recycleBins: List<RecycleBin>)

    abstract fun deleteRecycleBinData(recycleBinIds: List<String>, groupId: String, version: Long)

    /**
     * Each part of the result is optional and a null part is skipped; the trade, the recycle bin
     * row, its inventory records and the settlement trades are written in that order within one
     * transaction.
     */
    fun restoreTrade(restoreTradeResult: RestoreTradeResult) {
        BkDb.getInstance().runInTransaction {
            restoreTradeResult.trade?.run {
                BkDb.getInstance().tradeDao().update(this)
            }
            restoreTradeResult.recycleBin?.run {
                BkDb.getInstance().recycleBinDao().update(this)
            }
            restoreTradeResult.inventoryRecordList?.run {
                BkDb.getInstance().inventoryRecordDao().update(this)
            }
            // Settlement trades use the list form of the trade DAO's update, the same one
            // restoreProject and restoreBook use for their trade lists.
            restoreTradeResult.settlementTradeList?.run {
                BkDb.getInstance().tradeDao().update(this)
            }
        }
    }

    fun restoreProject(restoreProjectResult: RestoreProjectResult) {
        BkDb.getInstance().runInTransaction {
            restoreProjectResult.project?.run {
                BkDb.getInstance().projectDao().update(this)
            }
            restoreProjectResult.tradeList?.run {
                BkDb.getInstance().tradeDao().update(this)
            }
            restoreProjectResult.recycleBin?.run {
                BkDb.getInstance().recycleBinDao().update(this)
            }
            restoreProjectResult.inventoryRecordList?.run {
                BkDb.getInstance().inventoryRecordDao().update(this)
            }
        }
    }

    /**
     * Same shape as restoreProject with the book in place of the project: book, trades, recycle
     * bin row, then inventory records, with nulls skipped.
     */
    fun restoreBook(restoreBookResult: RestoreBookResult) {
        BkDb.getInstance().runInTransaction {
            restoreBookResult.book?.run {
                BkDb.getInstance().bookDao().update(this)
            }
            restoreBookResult.tradeList?.run {
                BkDb.getInstance().tradeDao().update(this)
            }
            restoreBookResult.recycleBin?.run {
                BkDb.getInstance().recycleBinDao().update(this)
            }
            restoreBookResult.inventoryRecordList?.run {
                BkDb.getInstance().inventoryRecordDao().update(this)
            }
        }
    }

    /**
     * Restoring a book set touches the widest set of tables: the set, its books, projects and
     * trades, the recycle bin row and inventory records, all in one transaction.
     */
    fun restoreBookSet(restoreBookSetResult: RestoreBookSetResult) {
        BkDb.getInstance().runInTransaction {
            restoreBookSetResult.bookSet?.run {
                BkDb.getInstance().bookSetDao().update(this)
            }
            restoreBookSetResult.bookList?.run {
                BkDb.getInstance().bookDao().update(this)
            }
            restoreBookSetResult.projectList?.run {
                BkDb.getInstance().projectDao().update(this)
            }
            restoreBookSetResult.tradeList?.run {
                BkDb.getInstance().tradeDao().update(this)
            }
            restoreBookSetResult.recycleBin?.run {
                BkDb.getInstance().recycleBinDao().update(this)
            }
            restoreBookSetResult.inventoryRecordList?.run {
                BkDb.getInstance().inventoryRecordDao().update(this)
            }
        }
    }
}
