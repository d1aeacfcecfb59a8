/*
 * Provides Room data access for book sets, following the same pattern as BookDao: generated
 * queries and writes, plus helpers that apply add, edit and delete results in one BkDb
 * transaction. Listing and single lookups attach a book_num count of live books per set, and reads
 * skip soft-deleted rows through is_delete<1. On delete, the set, its books, trades, projects and
 * inventory records are written as updates and a recycle-bin entry is inserted.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.bean.net.BookSetAddModifyResult
import com.belnerel.bk.bean.net.BookSetDeleteResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.BookSet
import io.reactivex.Single

@Dao
abstract class BookSetDao {

    @Insert
    abstract fun insert(bookSet: BookSet)

    @Update
    abstract fun update(bookSet: BookSet)

    /**
     * 传入组id 返回所有账套
     */
    @Query("select *,(select count(`book_id`) from `bk_book` where `bk_book`.`is_delete`<1 and `bk_book`.`book_set_id`=`bk_book_set`.`book_set_id`) as `book_num`" +
            " from `bk_book_set` where `bk_book_set`.`group_id`=:groupId and `bk_book_set`.`is_delete`<1" +
            " order by `add_time` asc")
    /**
     * book_num is a correlated subquery counting each set's books with is_delete<1, so a set with
     * no live books gets 0; sets come back oldest first.
     */
    abstract fun queryAllBookSet(groupId: String): Single<MutableList<BookSet>>

    /**
     * 根据id返回账套数据
     */
    @Query("select *,(select count(`book_id`) from `bk_book` where `bk_book`.`is_delete`<1 and `bk_book`.`book_set_id`=:bookSetId) as `book_num` from `bk_book_set`" +
            " where `bk_book_set`.`book_set_id`=:bookSetId and `bk_book_set`.`is_delete`<1")
    /**
     * Here the count filters on the bookSetId argument rather than correlating on the row; a
     * missing or deleted set makes the Single fail instead of emitting.
     */
    abstract fun queryForBookSetId(bookSetId: String): Single<BookSet>

    /**
     * Finds the set only while it is soft-deleted (is_delete>0).
     */
    @Query("select * from `bk_book_set` where `bk_book_set`.`book_set_id`=:bookSetId and `bk_book_set`.`is_delete`>0")
    abstract fun queryDeleteBookSetById(bookSetId: String): BookSet

    /**
     * 在同一分组 查找同名的账套
     */
    @Query("select * from `bk_book_set` where `bk_book_set`.`group_id`=:groupId and `bk_book_set`.`book_set_name`=:name" +
            " and `bk_book_set`.`book_set_id`!=:bookSetId and `bk_book_set`.`is_delete`<1")
    /**
     * The set's own id is excluded, so renaming a set to its current name finds no clash.
     */
    abstract fun querySameNameBookSet(groupId: String, name: String, bookSetId: String): BookSet

    /**
     * Restores the set only if userId owns the row, setting operator_type 1 and the given version
     * and time.
     */
    @Query("update `bk_book_set` set `is_delete`=0,`version`=:version,`operator_type`=1,`update_time`=:updateTime where `bk_book_set`.`user_id`=:userId and `bk_book_set`.`book_set_id`=:bookSetId")
    abstract fun restore(bookSetId: String, version: Long, updateTime: String, userId: String)

    fun addModifyBookSet(bookSetAddModifyResult: BookSetAddModifyResult, isUpdate: Boolean) {
        val bkDb = BkDb.getInstance()
        // On add, the set, its books, their bill types and the project are inserted together; on
        // update only the set is written and the other lists are ignored.
        bkDb.runInTransaction {
            bookSetAddModifyResult.bookSet?.let {
                if (isUpdate) this.update(it) else this.insert(it)
            }
            if (!isUpdate) {
                val bookList = bookSetAddModifyResult.bookList
                val billTypeList = bookSetAddModifyResult.billTypeList
                val project = bookSetAddModifyResult.project
                bookList?.let { bkDb.bookDao().insert(it) }
                billTypeList?.let { bkDb.billTypeDao().insert(it) }
                project?.let { bkDb.projectDao().insert(it) }
            }
        }
    }

    fun deleteBookSet(bookSetDeleteResult: BookSetDeleteResult) {
        // Every part is optional and skipped when null; all writes commit or roll back together.
        BkDb.getInstance().runInTransaction {
            bookSetDeleteResult.bookSet?.let {
                this.update(it)
            }
            bookSetDeleteResult.bookList?.let {
                BkDb.getInstance().bookDao().update(it)
            }
            bookSetDeleteResult.tradeList?.let {
                BkDb.getInstance().tradeDao().update(it)
            }
            bookSetDeleteResult.projectList?.let {
                BkDb.getInstance().projectDao().update(it)
            }
            bookSetDeleteResult.recycleBin?.let {
                BkDb.getInstance().recycleBinDao().insert(it)
            }
            bookSetDeleteResult.inventoryRecordList?.let {
                BkDb.getInstance().inventoryRecordDao().update(it)
            }
        }
    }
}
