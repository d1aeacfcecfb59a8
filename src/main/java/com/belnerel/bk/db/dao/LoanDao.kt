/*
 * Stores loans with their trades and images through Room, and reads loans and loan trades back
 * filtered by group, loan type, user and operatorType. Each write method runs all its steps in one
 * BkDb transaction, so the loan, trade and image rows are committed together or, if any step
 * throws, rolled back together. Trades and images are written through the tradeDao and imageDao of
 * the same BkDb instance. The visitor methods run inside Single.create and give every saved row
 * one shared time string, one millisecond version and operatorType 0 before writing. Every read
 * except queryForLoanId skips rows whose operatorType is 2.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.bean.db.LoanData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single

/**
 * The class is abstract so that Room generates the annotated queries, while the concrete methods
 * combine those queries with the other DAOs.
 */
@Dao
abstract class LoanDao {

    /**
     * 结清借贷
     */
    fun addFinalSettleLoan(
        loan: Loan,
        loanTrade: Trade?,
        incomeExpenseTrade: Trade?,
        imageList: MutableList<Image>?
    ) {
        // The loan update and the trade and image writes share this transaction, so an exception
        // from any nested DAO call leaves none of them stored.
        BkDb.getInstance().runInTransaction {
            update(loan)
            val tradeDao = BkDb.getInstance().tradeDao()
            // Both trades are optional, and each one is inserted only when it is non-null.
            if (loanTrade != null) {
                tradeDao.insert(loanTrade)
            }
            if (incomeExpenseTrade != null) {
                tradeDao.insert(incomeExpenseTrade)
            }
            if (imageList != null) {
                val imageDao = BkDb.getInstance().imageDao()
                for (image in imageList) {
                    //避免数据有误，导致插入重复
                    val dbImage = imageDao.queryImageByName(image.imageName)
                    // A null result means no stored image has this name, so the image is inserted.
                    // Otherwise it is updated, and Room's update matches on the image's primary
                    // key, not on the name it was found by.
                    if (dbImage == null) {
                        imageDao.insert(image)
                    } else {
                        imageDao.update(image)
                    }
                }
            }

        }
    }


    /**
     * 添加或修改借贷
     */
    fun addModifyLoan(loan: Loan?, loanTrade: Trade?, imageList: MutableList<Image>?, isModify: Boolean) {
        // isModify picks update or insert for the loan and the trade alike. For a modify both rows
        // must already exist, and for an add both must be new.
        BkDb.getInstance().runInTransaction {
            if (loan != null) {
                if (isModify) {
                    update(loan)
                } else {
                    insert(loan)
                }
            }
            if (loanTrade != null) {
                val tradeDao = BkDb.getInstance().tradeDao()
                if (isModify) {
                    tradeDao.update(loanTrade)
                } else {
                    tradeDao.insert(loanTrade)
                }
            }
            if (imageList != null) {
                val imageDao = BkDb.getInstance().imageDao()
                // On an add every image is new, so the whole list is inserted in one call. On a
                // modify the list may mix stored and new images, so each one is checked by name.
                if (!isModify) {
                    imageDao.insert(imageList)
                } else {
                    for (image in imageList) {
                        //避免数据有误，导致插入重复
                        val dbImage = imageDao.queryImageByName(image.imageName)
                        if (dbImage == null) {
                            imageDao.insert(image)
                        } else {
                            imageDao.update(image)
                        }
                    }
                }
            }

        }
    }

    /**
     * 游客添加借贷
     */
    fun addVisitorUserLoan(loan: Loan, loanTrade: Trade): Single<Loan> {
        // Nothing runs until the Single is subscribed, and the transaction then runs on the
        // subscribing thread. An exception thrown inside it reaches the subscriber as an error
        // instead of a success.
        return Single.create { emitter ->
            BkDb.getInstance().runInTransaction {
                // Time and version are read once, so the loan and its trade get identical stamps.
                // For example, both rows take the same currentTimeMillis value as their version.
                val time = DateUtils.formatCurrentTime()
                val version = System.currentTimeMillis()

                loan.addTime = time
                loan.updateTime = time
                loan.version = version
                // operatorType 0 passes every read here, because the reads exclude only 2.
                loan.operatorType = 0
                insert(loan)

                loanTrade.addTime = time
                loanTrade.updateTime = time
                loanTrade.version = version
                loanTrade.operatorType = 0
                BkDb.getInstance().tradeDao().insert(loanTrade)

                // onSuccess is called inside the transaction block, before runInTransaction
                // returns.
                emitter.onSuccess(loan)
            }
        }
    }

    /**
     * 游客结清借贷
     */
    fun addVisitorUserFinalSettleLoan(loan: Loan, loanTrade: Trade?, incomeExpenseTrade: Trade?): Single<Loan> {
        return Single.create { emitter ->
            BkDb.getInstance().runInTransaction {
                val time = DateUtils.formatCurrentTime()
                val version = System.currentTimeMillis()

                loan.addTime = time
                loan.updateTime = time
                loan.version = version
                loan.operatorType = 0
                // The loan must already be stored, since it is updated rather than inserted. All
                // four stamp fields, addTime included, take the new values.
                update(loan)

                val tradeDao = BkDb.getInstance().tradeDao()
                // Each optional trade is stamped and inserted only when it is present, so passing
                // both as null updates the loan alone.
                if (loanTrade != null) {
                    loanTrade.addTime = time
                    loanTrade.updateTime = time
                    loanTrade.version = version
                    loanTrade.operatorType = 0
                    tradeDao.insert(loanTrade)
                }
                if (incomeExpenseTrade != null) {
                    incomeExpenseTrade.addTime = time
                    incomeExpenseTrade.updateTime = time
                    incomeExpenseTrade.version = version
                    incomeExpenseTrade.operatorType = 0
                    tradeDao.insert(incomeExpenseTrade)
                }

                emitter.onSuccess(loan)
            }
        }
    }

    /**
     * No row is removed here. The method only writes back the field values the caller set on the
     * loan and its trades, so for them to drop out of the reads below, those values must include
     * operatorType 2.
     */
    fun deleteLoan(loan: Loan, loanTrades: MutableList<Trade>) {
        BkDb.getInstance().runInTransaction {
            update(loan)
            BkDb.getInstance().tradeDao().update(loanTrades)
        }
    }

    /**
     * @param type 0 全部未完结借贷；1 全部已完结借贷；2 全部烂账借贷
     */
    fun queryLoanData(groupId: String, loanType: Int, type: Int): Single<List<LoanData>> {
        // Any type other than 0 or 1, for example 2 or -1, falls through to the bad-debt query.
        return when (type) {
            0 -> {
                queryAllUnFinishLoanData(groupId, loanType)
            }
            1 -> {
                queryAllFinishLoanData(groupId, loanType)
            }
            else -> {
                queryAllBadFinishLoanData(groupId, loanType)
            }
        }
    }

    /**
     * With REPLACE, inserting a loan whose id already exists replaces that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(loan: Loan)

    /**
     * The update matches the row by primary key. If the update causes a constraint conflict,
     * REPLACE resolves it by replacing the conflicting row.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun update(loan: Loan)

    /**
     * 全部未完结的借贷
     */
    @Query("select * from loan where groupId=:groupId and loanType=:loanType and isFinish=0 and operatorType!=2 order by isBacklog desc, time asc")
    abstract fun queryAllUnFinishLoanData(groupId: String, loanType: Int): Single<List<LoanData>>

    /**
     * 查询全部已完结的借贷（没有烂账的借贷）
     */
    @Query("select * from loan where groupId=:groupId and loanType=:loanType and isFinish=1 and operatorType!=2 order by time desc")
    abstract fun queryAllFinishLoanData(groupId: String, loanType: Int): Single<List<LoanData>>

    /**
     * 查询全部烂账借贷
     */
    @Query("select * from loan where groupId=:groupId and loanType=:loanType and operatorType!=2 order by time desc")
    abstract fun queryAllBadFinishLoanData(groupId: String, loanType: Int): Single<List<LoanData>>

    /**
     * Returns null when the id is absent or its row has operatorType 2. It runs synchronously,
     * unlike queryForLoanId, which returns a Single and does not filter on operatorType.
     */
    @Query("select * from loan where id=:loanId and operatorType!=2")
    abstract fun queryLoanData(loanId: String): LoanData?

    @Query("select * from loan where id=:loanId")
    abstract fun queryForLoanId(loanId: String): Single<Loan>

    /**
     * 查找借贷对应的收付款交易记录
     */
    @Query("select * from trade where loanId=:loanId and operatorType!=2 and userId=:userId and isFinalSettle=0")
    abstract fun queryLoanTrades(loanId: String, userId: String): Single<List<Trade>>

    /**
     * 查找借贷对应的收付款交易记录 剔除掉 结算 类型的交易记录
     */
    @Query("select t.id, t.loanId, t.projectId, t.bookSetId, t.warehouseId, t.accountId, t.costId, amount, mainType, tradeType, remark, latitude, longitude, t.isMainChange, isFinalSettle, isLoanBreach, t.isTransferInto, t.operatorType, t.userId, t.addTime, t.updateTime, time, t.version, t.isDelete, a.accountName, v.id as vipId, v.vipName vipName, costName from trade t left join account a on t.accountId = a.id left join vip v on t.vipId = v.id left join cost c on t.costId = c.id where loanId=:loanId and t.operatorType!=2 and t.userId=:userId and isFinalSettle=0 and tradeType!=:tradeType order by time asc")
    abstract fun queryLoanTradeTradeItemDatas(loanId: String, tradeType: Int, userId: String): Single<List<TradeItemData>>
}
