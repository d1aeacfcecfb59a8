/*
 * Saves a transfer row together with its tradeOut, tradeInto and optional tradeCost rows, and
 * reads transfers and their trades back per user. Both write paths run in one BkDb transaction and
 * write trades through the same database's tradeDao. The visitor path runs inside Single.create
 * and stamps every row with one time, one version and operatorType 0. The other path takes the
 * rows as given and chooses insert or update from the edit-type codes.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.bean.db.AccountNameIcon
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Transfer
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single

@Dao
abstract class TransferDao {

    /**
     * With REPLACE, inserting a transfer whose id already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(transfer: Transfer)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun update(transfer: Transfer)

    @Query("select * from transfer where id = :transferId and userId=:userId and operatorType != 2")
    abstract fun getTransferById(transferId: String, userId: String): Single<Transfer>

    /**
     * Maps transfer rows to AccountNameIcon and excludes the transfer with the given id. Room
     * fills only the result columns whose names match fields of that class.
     */
    @Query("select * from transfer where userId=:userId and bookSetId=:bookSetId and id != :id and operatorType != 2")
    abstract fun getTransferAccountName(userId: String, bookSetId: String, id: String): MutableList<AccountNameIcon>

    /**
     * Unlike the lookup by id, this read also returns rows with operatorType 2.
     */
    @Query("select * from transfer where userId=:userId order by time desc")
    abstract fun getAllTransfer(userId: String): Single<List<Transfer>>

    /**
     * Ordering by tradeType returns a transfer's trades in a fixed order. This read does not
     * filter on operatorType.
     */
    @Query("select * from trade where transferId = :transferId and userId=:userId order by tradeType")
    abstract fun getTransferTrades(transferId: String, userId: String): Single<MutableList<Trade>>

    /**
     * 游客添加转账
     */
    fun addVisitorUserTransfer(transfer: Transfer, tradeOut: Trade, tradeInto: Trade, tradeCost: Trade?): Single<Transfer> {
        // Runs only on subscription, and an exception thrown inside the transaction reaches the
        // subscriber as an error.
        return Single.create { emitter ->
            BkDb.getInstance().runInTransaction {
                // The transfer and its two or three trades all share this one time and version.
                val time = DateUtils.formatCurrentTime()
                val version = System.currentTimeMillis()

                transfer.addTime = time
                transfer.updateTime = time
                transfer.version = version
                transfer.operatorType = 0
                insert(transfer)

                val tradeDao = BkDb.getInstance().tradeDao()
                tradeOut.addTime = time
                tradeOut.updateTime = time
                tradeOut.version = version
                tradeOut.operatorType = 0
                tradeDao.insert(tradeOut);

                tradeInto.addTime = time
                tradeInto.updateTime = time
                tradeInto.version = version
                tradeInto.operatorType = 0
                tradeDao.insert(tradeInto)

                // When there is no cost trade, only the transfer and two trades are written.
                if (tradeCost != null) {
                    tradeCost.addTime = time
                    tradeCost.updateTime = time
                    tradeCost.version = version
                    tradeCost.operatorType = 0

                    tradeDao.insert(tradeCost)
                }
                emitter.onSuccess(transfer)
            }
        }
    }

    /**
     * 添加、修改或删除转账
     */
    fun addModifyDeleteTransfer(transfer: Transfer, tradeOut: Trade, tradeInto: Trade,
                                tradeCost: Trade?, transferEditType: Int, costEditType: Int) {
        BkDb.getInstance().runInTransaction {
            val tradeDao = BkDb.getInstance().tradeDao()
            // 0 插入，1、2 更新
            when(transferEditType) {
                // A transferEditType outside 0, 1 and 2 matches no branch, so the transaction
                // commits with nothing written. In the insert branch, costEditType is not read.
                0 -> {
                    insert(transfer)
                    tradeDao.insert(tradeOut)
                    tradeDao.insert(tradeInto)
                    if (tradeCost != null) {
                        tradeDao.insert(tradeCost)
                    }
                }
                1, 2 -> {
                    update(transfer)
                    tradeDao.update(tradeOut)
                    tradeDao.update(tradeInto)
                    if (tradeCost != null) {
                        // When the transfer is updated, costEditType decides for the cost trade
                        // alone. 0 inserts it as a cost trade not yet stored, 1 or 2 update it,
                        // and any other value skips it.
                        when(costEditType) {
                            0 -> tradeDao.insert(tradeCost)
                            1, 2 -> tradeDao.update(tradeCost)
                        }
                    }
                }
            }
        }
    }
}
