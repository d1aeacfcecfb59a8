/*
 * Provides Room data access for books: generated insert, update and query methods, plus
 * hand-written methods that apply the results of add, edit, delete, merge and reorder operations.
 * The hand-written ones take result objects whose fields may be null and write only the non-null
 * parts. Most do so inside BkDb.runInTransaction, so the book and its related trades, bill types,
 * recycle-bin entry and inventory records change together. Queries returning Single run when
 * subscribed; the others run on the calling thread. Most reads skip soft-deleted rows through
 * is_delete<1.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.belnerel.bk.bean.net.BookAddModifyResult
import com.belnerel.bk.bean.net.BookDeleteResult
import com.belnerel.bk.bean.net.MergeBookData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import io.reactivex.Single

@Dao
abstract class BookDao {

    @Insert
    abstract fun insert(book: Book)

    @Insert
    abstract fun insert(bookList: List<Book>)

    @Update
    abstract fun update(book: Book)

    @Update
    abstract fun update(bookList: List<Book>)

    /**
     * 查询账套对应的还不能被删除的账本
     */
    @Transaction
    @Query("select * from `bk_book`" +
            " where `bk_book`.`user_id` in(select `user_id` from `bk_group_member`" +
            " where group_id=:groupId and join_state=1)" +
            " and `bk_book`.`is_delete`<1 and `bk_book`.`book_set_id`=:bookSetId")
    /**
     * Membership-based lookup: a book counts if its owner has a bk_group_member row in the group
     * with join_state=1, rather than by the book's own group_id as queryAllBookInBookSet does.
     */
    abstract fun queryAllBookInBookSetOld(groupId: String, bookSetId: String): Single<MutableList<Book>>

    @Transaction
    @Query("select * from `bk_book`" +
            " where `bk_book`.`group_id`=:groupId and `bk_book`.`is_delete`<1 and `bk_book`.`book_set_id`=:bookSetId" +
            " order by `book_order` asc,`is_oly_income_book` desc, `is_def_new_type_book` desc, `add_time` asc")
    /**
     * Sorted by book_order first; among ties, books flagged is_oly_income_book come first, then
     * those flagged is_def_new_type_book, then the oldest add_time.
     */
    abstract fun queryAllBookInBookSet(groupId: String, bookSetId: String): Single<MutableList<Book>>

    /**
     * 传入组id 返回所有账本
     */
    @Transaction
    @Query("select * from `bk_book` where `bk_book`.`group_id`=:groupId and `bk_book`.`is_delete`<1")
    abstract fun queryAllBook(groupId: String): Single<MutableList<Book>>

    /**
     * Looks only at non-deleted books of one book set, in any group; when there is no such book,
     * max() yields SQL NULL.
     */
    @Query("select max(`book_order`) from `bk_book` where `bk_book`.`is_delete`<1 and `bk_book`.`book_set_id`=:bookSetId")
    abstract fun getMaxOrder(bookSetId: String): Int

    /**
     * Unlike queryForBookId, returns the row whether or not it is soft-deleted.
     */
    @Query("select * from `bk_book` where `bk_book`.`book_id`=:bookId")
    abstract fun queryByBookId(bookId: String): Book

    /**
     * 根据id返回账本数据
     */
    @Query("select * from `bk_book` where `bk_book`.`book_id`=:bookId and `bk_book`.`is_delete`<1")
    abstract fun queryForBookId(bookId: String): Single<Book>

    /**
     * Finds the book only while it is soft-deleted (is_delete>0).
     */
    @Query("select * from `bk_book` where `bk_book`.`book_id`=:bookId and `bk_book`.`is_delete`>0")
    abstract fun queryDeleteBookById(bookId: String): Book

    /**
     * 在同一分组 账套 查找同名的账本
     */
    @Query("select * from `bk_book` where `bk_book`.`group_id`=:groupId and `bk_book`.`book_set_id`=:bookSetId and `bk_book`.`name`=:name and `bk_book`.`book_id`!=:bookId and `bk_book`.`is_delete`<1")
    abstract fun querySameNameBook(groupId: String, bookSetId: String, name: String, bookId: String): Book

    /**
     * Undeletes the book only when user_id also matches, setting operator_type 1 with the new
     * version and time; for a non-matching user nothing changes.
     */
    @Query("update `bk_book` set `is_delete`=0,`version`=:version,`operator_type`=1,`update_time`=:updateTime where `bk_book`.`user_id`=:userId and `bk_book`.`book_id`=:bookId")
    abstract fun restore(bookId: String, version: Long, updateTime: String, userId: String)

    /**
     * With limit 1, an arbitrary one is returned if several live books carry the flag, and null
     * when none do.
     */
    @Query("select * from `bk_book` where `bk_book`.`is_delete`<1 and `bk_book`.`is_oly_income_book`>0 limit 1")
    abstract fun queryOleIncomeBook(): Book?

    @Query("select * from `bk_book` where `bk_book`.`is_delete`<1 and `bk_book`.`is_def_new_type_book`>0 limit 1")
    abstract fun queryDefNewTypeBook(): Book?

    fun addModifyBook(bookAddModifyResult: BookAddModifyResult, isUpdate: Boolean) {
        val bkDb = BkDb.getInstance()
        // On add, the book and its bill types are inserted in the same transaction; on update only
        // the book is written and billTypeList is ignored.
        bkDb.runInTransaction {
            bookAddModifyResult.book?.let {
                if (isUpdate) this.update(it) else this.insert(it)
            }
            if (!isUpdate) {
                bookAddModifyResult.billTypeList?.let {
                    bkDb.billTypeDao().insert(it)
                }
            }
        }
    }

    fun deleteBook(bookDeleteResult: BookDeleteResult) {
        // All four writes share one transaction, so a failure in any of them leaves the book,
        // trades, recycle bin and inventory records unchanged.
        BkDb.getInstance().runInTransaction {
            bookDeleteResult.book?.let {
                this.update(it)
            }
            bookDeleteResult.tradeList?.let {
                BkDb.getInstance().tradeDao().update(it)
            }
            bookDeleteResult.recycleBin?.let {
                BkDb.getInstance().recycleBinDao().insert(it)
            }
            bookDeleteResult.inventoryRecordList?.let {
                BkDb.getInstance().inventoryRecordDao().update(it)
            }
        }
    }

    /**
     * Unlike the other write helpers here, this opens no transaction of its own; the book inserts
     * and the trade and bill type updates are atomic only if the caller runs them inside one.
     */
    fun mergeBook(mergeBookData: MergeBookData) {
        mergeBookData.bookList?.let {
            this.insert(it)
        }
        mergeBookData.tradeList?.let {
            BkDb.getInstance().tradeDao().update(it)
        }
        mergeBookData.billTypeList?.let {
            BkDb.getInstance().billTypeDao().update(it)
        }
    }

    /**
     * A null list writes nothing; a non-null one is updated in a single batch, carrying whatever
     * book_order values the caller set.
     */
    fun saveOrder(list: MutableList<Book>?) {
        BkDb.getInstance().runInTransaction {
            list?.let {
                this.update(it)
            }
        }
    }
}
