/*
 * Declares the trade queries and writes as abstract methods and builds the app's combined trade
 * operations on top of them. Writes that span several tables are grouped in one
 * BkDb.runInTransaction block. These tables are a trade with its related trade, images, inventory
 * records or a recycle bin entry. Reads that need arithmetic are wrapped in RxJava Single.create,
 * so their work runs only when the Single is subscribed, and they wait on nested Singles with
 * blockingGet. Several readers first turn a yearMonth Date into start and end date strings: in
 * their default path a day of 31 means the whole year, any other day means that month, and an
 * optional date moves the start to that date's month. Type totals come from per-trade rows whose
 * backMoney is raised by the money of related trades before the rows are grouped by type.
 */
package com.belnerel.bk.db.dao

import com.belnerel.bk.bean.db.CurvePoint
import com.belnerel.bk.bean.db.BarViewListData
import com.belnerel.bk.bean.db.MoneyType
import com.belnerel.bk.bean.db.PieViewListData
import com.belnerel.bk.bean.db.ProjectTotalData
import com.belnerel.bk.bean.db.TotalData
import com.belnerel.bk.bean.db.TotalOutInMoney
import com.belnerel.bk.bean.db.TotalTypeMoney
import com.belnerel.bk.bean.db.TradeExportData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeMoneyData
import com.belnerel.bk.bean.net.MultiRpTradeSettleData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

/**
 * Concrete members call the abstract ones directly on this instance. They reach the image,
 * inventory record, book and recycle bin DAOs through BkDb.getInstance().
 */
abstract class TradeDao {
    abstract fun getTradesByTypeId(groupId: String, typeId: String): Single<List<Trade>>

    abstract fun getTradeByTypeId(groupId: String, typeId: String): Single<Trade>

    abstract fun getTradeByTradeId(tradeId: String): Single<Trade>

    /**
     * Synchronous and nullable, unlike the Single-returning getTradeByTradeId. addModifyTrade
     * relies on a null result here to choose between inserting and updating the related trade.
     */
    abstract fun getTradeByTradeIdIgnoreDelete(tradeId: String): Trade?

    abstract fun getTradesByTradeIds(tradeIds: List<String>): List<Trade>

    abstract fun getDeleteTradeByTradeId(tradeId: String): TradeItemData

    abstract fun getTradeDataByTradeId(tradeId: String): Single<TradeItemData>

    abstract fun getLoanTradeDataByTradeId(tradeId: String): Single<TradeItemData>

    abstract fun getRpTradeList(groupId: String, limit: Int): Single<List<TradeItemData>>

    abstract fun getTradeDataByVerifyState(groupId: String, verifyState: Int): Single<List<TradeItemData>>

    abstract fun getTradeMinDate(groupId: String): Single<String>

    abstract fun getErrorTradeWithBillIdIsNull(groupId: String): Single<List<Trade>>

    /**
     * This overload takes no project or trader lists. The overload and the two variants below take
     * both lists, only projectIds, or only traderIds. limit and offset page every one of them.
     */
    abstract fun getPvdTradeTotalData(groupId: String, bookIds: List<String>, startDate: String, endDate: String, limit: Int, offset: Int): Single<List<TradeItemData>>

    abstract fun getPvdTradeTotalData(groupId: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, limit: Int, offset: Int): Single<List<TradeItemData>>

    abstract fun getPvdTradeTotalDataWithProjectNotNullTraderNull(groupId: String, bookIds: List<String>, projectIds: List<String>, startDate: String, endDate: String, limit: Int, offset: Int): Single<List<TradeItemData>>

    abstract fun getPvdTradeTotalDataWithProjectNullTraderNotNull(groupId: String, bookIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, limit: Int, offset: Int): Single<List<TradeItemData>>

    /**
     * Bill type queries repeat the same four shapes as getPvdTradeTotalData, each adding a typeIds
     * list and the same limit and offset paging.
     */
    abstract fun getPvdTradeBillTypeData(groupId: String, bookIds: List<String>, typeIds: List<String>, startDate: String, endDate: String, limit: Int, offset: Int): Single<List<TradeItemData>>

    abstract fun getPvdTradeBillTypeData(groupId: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, typeIds: List<String>, startDate: String, endDate: String, limit: Int, offset: Int): Single<List<TradeItemData>>

    abstract fun getPvdTradeBillTypeDataWithProjectNotNullTraderNull(groupId: String, bookIds: List<String>, projectIds: List<String>, typeIds: List<String>, startDate: String, endDate: String, limit: Int, offset: Int): Single<List<TradeItemData>>

    abstract fun getPvdTradeBillTypeDataWithProjectNullTraderNotNull(groupId: String, bookIds: List<String>, traderIds: List<String>, typeIds: List<String>, startDate: String, endDate: String, limit: Int, offset: Int): Single<List<TradeItemData>>

    /**
     * The Bvd family has no offset; it takes a limit and a single Int type. The four members
     * differ only in whether projectIds and traderIds are passed.
     */
    abstract fun getBvdTradeData(groupId: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, limit: Int, type: Int): Single<List<TradeItemData>>

    abstract fun getBvdTradeDataWithProjectNotNullTraderNull(groupId: String, bookIds: List<String>, projectIds: List<String>, startDate: String, endDate: String, limit: Int, type: Int): Single<List<TradeItemData>>

    abstract fun getBvdTradeDataWithProjectNullTraderNotNull(groupId: String, bookIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, limit: Int, type: Int): Single<List<TradeItemData>>

    abstract fun getBvdTradeDataWithProjectNullTraderNull(groupId: String, bookIds: List<String>, startDate: String, endDate: String, limit: Int, type: Int): Single<List<TradeItemData>>

    /**
     * The Cvd family takes a list of types instead of a single type and has no limit or offset.
     */
    abstract fun getCvdTradeData(groupId: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<TradeItemData>>

    abstract fun getCvdTradeDataWithProjectNullTraderNull(groupId: String, bookIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<TradeItemData>>

    abstract fun getCvdTradeDataProjectNotNullTraderNull(groupId: String, bookIds: List<String>, projectIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<TradeItemData>>

    abstract fun getCvdTradeDataWithProjectNullTraderNotNull(groupId: String, bookIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<TradeItemData>>

    abstract fun getMonthTradeDate(groupId: String, bookIds: List<String>, startDate: String, endDate: String): Single<List<String>>

    abstract fun getTradeEarnestTrade(type: Int, typeId: String?, tradeId: String): Single<List<Trade>>

    /**
     * In the getTotalTypeMoneyIn* methods below, the money of each trade returned here is added to
     * the backMoney of the TradeMoneyData row whose type, typeId and tradeId were passed in.
     */
    abstract fun getRelatedTradeList(type: Int, typeId: String?, tradeId: String): Single<List<Trade>>

    abstract fun getTradeRelatedList(type: Int, typeId: String?, tradeId: String): Single<List<TradeItemData>>

    abstract fun getTradeTotalBackMoney(groupId: String, tradeId: String, type: Int, typeId: String): Double

    abstract fun getSettlementTradeList(groupId: String, tradeId: String, typeId: String): Single<List<Trade>>

    /**
     * The single and list forms of insert and update are the only trade writes the concrete
     * methods below use. The list forms serve deleteTrade and multiRpTradeSettle.
     */
    abstract fun insert(trade: Trade)

    abstract fun insert(trades: List<Trade>)

    abstract fun update(trade: Trade)

    abstract fun update(trades: List<Trade>)

    /**
     * getTotalMoneyInProject reads these rows by tradeType: 0 feeds the incoming side and any
     * other value the outgoing side.
     */
    abstract fun getAllTradeMoneyInProject(groupId: String, projectId: String, bookIds: List<String>): List<TotalOutInMoney>

    abstract fun getTotalMoneyInTrader(groupId: String, traderId: String): List<TotalOutInMoney>

    /**
     * getYearMonthTradeTotalMoney calls this when moneyType.typeId is -1 or 0. It calls
     * getTypeTradeMoney below for every other typeId, giving both the same computed start and end
     * dates.
     */
    abstract fun getAllTradeMoney(groupId: String, bookId: String, startDate: String, endDate: String): List<TotalOutInMoney>

    abstract fun getTypeTradeMoney(groupId: String, bookId: String, startDate: String, endDate: String, typeId: Int): List<TotalOutInMoney>

    abstract fun getProjectTradeData(groupId: String, projectId: String, lastTradeDate: String, limit: Int): Single<List<TradeItemData>>

    abstract fun getTradeInTrader(groupId: String, traderId: String): Single<List<TradeItemData>>

    abstract fun getProjectTotalMoney(groupId: String, projectId: String, bookSetId: String): Single<List<ProjectTotalData>>

    /**
     * Curve queries come in day, month and year groups. Each group has four shapes by which of
     * projectIds and traderIds they take, and all of them take bookId, bookIds and a list of
     * types.
     */
    abstract fun getCurveListDataByDayProjectNotNullTraderNotNull(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByDayProjectNotNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByDayWithProjectNullTraderNotNull(groupId: String, bookId: String, bookIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByDayWithProjectNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByMonthProjectNotNullTraderNotNull(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByMonthProjectNotNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByMonthWithProjectNullTraderNotNull(groupId: String, bookId: String, bookIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByMonthWithProjectNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByYearProjectNotNullTraderNotNull(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByYearProjectNotNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByYearWithProjectNullTraderNotNull(groupId: String, bookId: String, bookIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getCurveListDataByYearWithProjectNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, startDate: String, endDate: String, types: List<Int>): Single<List<CurvePoint>>

    abstract fun getRPTradeFinish(groupId: String, types: List<Int>): List<Trade>

    abstract fun getAllTypeTradeMoneyFinishInProject(groupId: String, projectId: String, bookIds: List<String>, tradeType: Int): List<TotalTypeMoney>

    abstract fun queryTraderIdInTradeWithGroupBookSet(groupId: String, bookIds: List<String>): List<String>

    /**
     * Synchronous form used by the Single-returning getTradeListInProject overload, which resolves
     * bookIds from a book set first.
     */
    abstract fun getTradeListInProject(groupId: String, projectId: String, bookIds: List<String>, lastTradeDate: String, limit: Int): List<TradeItemData>

    /**
     * getYearMonthTradeList passes this and getAllTradeList only a computed startDate plus the
     * caller's lastTradeDate and limit; it never computes an end date.
     */
    abstract fun getTypeTradeList(groupId: String, bookId: String, startDate: String, lastTradeDate: String, limit: Int, typeId: Int): List<TradeItemData>

    abstract fun getAllTradeList(groupId: String, bookId: String, startDate: String, lastTradeDate: String, limit: Int, tradeTypes: List<Int>): List<TradeItemData>

    abstract fun getTypeTradeUnFinishList(groupId: String, bookIds: List<String>, startDate: String, endDate: String, type: Int): List<TradeItemData>

    abstract fun getTypeTradeUnFinishListInBook(groupId: String, bookId: String, startDate: String, endDate: String, type: Int): List<TradeItemData>

    abstract fun getTypeTradeUnFinishListInProject(groupId: String, projectId: String, type: Int): List<TradeItemData>

    abstract fun getTypeTradeUnFinishListInTrader(groupId: String, traderId: String, type: Int): List<TradeItemData>

    abstract fun getTypeTradeUnFinishListProjectNotNullTraderNotNull(groupId: String, bookIds: List<String>, projectIds: List<String>, traderId: String, startDate: String, endDate: String, type: Int): List<TradeItemData>

    abstract fun getTypeTradeUnFinishListProjectNotNullTraderNull(groupId: String, bookIds: List<String>, projectIds: List<String>, startDate: String, endDate: String, type: Int): List<TradeItemData>

    abstract fun getTypeTradeUnFinishListProjectNullTraderNotNull(groupId: String, bookIds: List<String>, traderId: String, startDate: String, endDate: String, type: Int): List<TradeItemData>

    abstract fun getTypeTradeUnFinishListProjectNullTraderNull(groupId: String, bookIds: List<String>, startDate: String, endDate: String, type: Int): List<TradeItemData>

    /**
     * The rows from these three queries feed getTotalTypeMoneyInBook, getTotalTypeMoneyInProject
     * and getTotalTypeMoneyInTrader. Those methods change each row's backMoney in place before
     * grouping the rows.
     */
    abstract fun getTypeTradeMoneyInBook(groupId: String, bookId: String, types: List<Int>, startDate: String, endDate: String): List<TradeMoneyData>

    abstract fun getTypeTradeMoneyInProject(groupId: String, projectId: String, types: List<Int>): List<TradeMoneyData>

    abstract fun getTypeTradeMoneyInTrader(groupId: String, traderId: String, types: List<Int>): List<TradeMoneyData>

    abstract fun deleteBookTrade(groupId: String, bookId: String, updateTime: String, version: Long): Int

    abstract fun deleteProjectTrade(groupId: String, projectId: String, updateTime: String, version: Long): Int

    abstract fun restore(groupId: String, version: Long, updateTime: String, tradeId: String)

    abstract fun exportDataByProject(groupId: String, projectIds: List<String>, startDate: String, endDate: String): Single<List<TradeExportData>>

    abstract fun exportDataByBook(groupId: String, bookIds: List<String>, startDate: String, endDate: String): Single<List<TradeExportData>>

    abstract fun getTradeCountInBook(groupId: String, bookId: String): Int

    abstract fun getTradeCountInProject(groupId: String, projectId: String): Int

    abstract fun getTradeInBook(groupId: String, bookId: String): List<Trade>

    abstract fun getTradesInDate(groupId: String, bookIds: List<String>, date: String): Single<List<TradeItemData>>

    /**
     * getYearMonthTradeTotalBackMoney picks this one when isBook is true. The project form below
     * takes no date range.
     */
    abstract fun getBookYearMonthTradeTotalBackMoneyReal(groupId: String, bookId: String, startDate: String, endDate: String, typeId: Int): Double

    abstract fun getProjectYearMonthTradeTotalBackMoneyReal(groupId: String, projectId: String, typeId: Int): Double

    /**
     * searchTrade routes keys that parse as numbers here, unchanged. Every other key goes to
     * searchTradeByLike wrapped in % signs.
     */
    abstract fun searchTradeByEqual(groupId: String, key: String): Single<List<TradeItemData>>

    abstract fun searchTradeByLike(groupId: String, key: String): Single<List<TradeItemData>>

    abstract fun getTotalDataWithProjectTrader(groupId: String, bookId: String, startDate: String, endDate: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>): Single<List<TotalData>>

    abstract fun getTotalDataWithProjectNotNullTraderNull(groupId: String, bookId: String, startDate: String, endDate: String, bookIds: List<String>, projectIds: List<String>): Single<List<TotalData>>

    abstract fun getTotalDataWithProjectNullTraderNotNull(groupId: String, bookId: String, startDate: String, endDate: String, bookIds: List<String>, traderIds: List<String>): Single<List<TotalData>>

    abstract fun getTotalDataWithProjectNullTraderNull(groupId: String, bookId: String, startDate: String, endDate: String, bookIds: List<String>): Single<List<TotalData>>

    /**
     * Bar and pie form queries share the same four shapes as the total queries: both lists,
     * projectIds only, traderIds only, or neither. Each takes one typeId.
     */
    abstract fun getFormBarDataWithProjectTrader(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, typeId: Int): Single<List<BarViewListData>>

    abstract fun getFormBarDataWithProjectNotNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, startDate: String, endDate: String, typeId: Int): Single<List<BarViewListData>>

    abstract fun getFormBarDataWithProjectNullTraderNotNull(groupId: String, bookId: String, bookIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, typeId: Int): Single<List<BarViewListData>>

    abstract fun getFormBarDataWithProjectNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, startDate: String, endDate: String, typeId: Int): Single<List<BarViewListData>>

    abstract fun getFormPieDataWithProjectTrader(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, typeId: Int): Single<List<PieViewListData>>

    abstract fun getFormPieDataWithProjectNotNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, projectIds: List<String>, startDate: String, endDate: String, typeId: Int): Single<List<PieViewListData>>

    abstract fun getFormPieDataWithProjectNullTraderNotNull(groupId: String, bookId: String, bookIds: List<String>, traderIds: List<String>, startDate: String, endDate: String, typeId: Int): Single<List<PieViewListData>>

    abstract fun getFormPieDataWithProjectNullTraderNull(groupId: String, bookId: String, bookIds: List<String>, startDate: String, endDate: String, typeId: Int): Single<List<PieViewListData>>

    /**
     * RP data queries are paged by limit and offset. Their argument order puts the dates before
     * the id lists, unlike most other families here.
     */
    abstract fun getRPDataWithProjectNullTraderNotNull(groupId: String, startDate: String, endDate: String, bookIds: List<String>, traderIds: List<String>, limit: Int, offset: Int): Single<List<TradeItemData>>

    abstract fun getRPDataWithProjectNullTraderNull(groupId: String, startDate: String, endDate: String, bookIds: List<String>, limit: Int, offset: Int): Single<List<TradeItemData>>

    abstract fun getRPDataProjectNotNullTraderNull(groupId: String, startDate: String, endDate: String, bookIds: List<String>, projectIds: List<String>, limit: Int, offset: Int): Single<List<TradeItemData>>

    abstract fun getRPDataProjectTrader(groupId: String, startDate: String, endDate: String, bookIds: List<String>, projectIds: List<String>, traderIds: List<String>, limit: Int, offset: Int): Single<List<TradeItemData>>

    /**
     * Saves a trade together with its attachments in one runInTransaction block. It writes the
     * trade first, then images, then inventory records, then the related trade. With isModify
     * false, the trade and both lists are inserted. With isModify true, the trade is updated and
     * each image or record is looked up and inserted or updated one at a time. The caller's
     * objects are written as given; no field is stamped here.
     */
    fun addModifyTrade(trade: Trade?, relatedTrade: Trade? = null, imageList: List<Image>? = null, inventoryRecords: List<InventoryRecord>? = null, isModify: Boolean = false) {
        BkDb.getInstance().runInTransaction(Runnable {
            // A null trade skips only its own write, so the same call can save images, records or
            // a related trade alone.
            if (trade != null) {
                if (isModify) {
                    update(trade)
                } else {
                    insert(trade)
                }
            }
            // A new trade inserts all images in one call. When modifying, each image is looked up
            // by imageName: if none is found it is inserted, otherwise updated. Images kept from
            // an earlier save are rewritten rather than inserted again.
            if (imageList != null) {
                val imageDao = BkDb.getInstance().imageDao()
                if (!isModify) {
                    imageDao.insert(imageList)
                } else {
                    for (image in imageList) {
                        if (imageDao.queryImageByName(image.imageName) == null) {
                            imageDao.insert(image)
                        } else {
                            imageDao.update(image)
                        }
                    }
                }
            }
            // Records follow the same rule as images, keyed by inventoryRecordId instead of a
            // name.
            if (inventoryRecords != null) {
                val inventoryRecordDao = BkDb.getInstance().inventoryRecordDao()
                if (!isModify) {
                    inventoryRecordDao.insert(inventoryRecords)
                } else {
                    for (record in inventoryRecords) {
                        if (inventoryRecordDao.queryForId(record.inventoryRecordId) == null) {
                            inventoryRecordDao.insert(record)
                        } else {
                            inventoryRecordDao.update(record)
                        }
                    }
                }
            }
            // The related trade is inserted or updated whatever isModify says: a null from
            // getTradeByTradeIdIgnoreDelete means insert, any trade found means update.
            if (relatedTrade != null) {
                if (getTradeByTradeIdIgnoreDelete(relatedTrade.tradeId) == null) {
                    insert(relatedTrade)
                } else {
                    update(relatedTrade)
                }
            }
        })
    }

    /**
     * Shorthand for saves that have no related trade and no inventory records.
     */
    fun addModifyTrade(trade: Trade?, imageList: List<Image>?, isModify: Boolean) = addModifyTrade(trade, null, imageList, null, isModify)

    /**
     * Stamps and writes a settlement made in visitor mode, without a transaction block, each time
     * the Single is subscribed. An existing trade is updated; settlementTrade is always inserted.
     * The value delivered to the subscriber is trade when it is non-null, otherwise
     * settlementTrade.
     */
    fun addVisitorUserSettleTrade(trade: Trade? = null, settlementTrade: Trade): Single<Trade> {
        return Single.create {
            // One time string and one millisecond version are read once, so both trades carry
            // identical updateTime and version values.
            val time = DateUtils.currentTime()
            val version = System.currentTimeMillis()
            if (trade != null) {
                trade.updateTime = time
                trade.version = version
                trade.operatorType = 0
                update(trade)
                it.onSuccess(trade)
            }
            // Only settlementTrade gets addTime, because it is the new row; the existing trade
            // keeps its original addTime.
            settlementTrade.addTime = time
            settlementTrade.updateTime = time
            settlementTrade.version = version
            settlementTrade.operatorType = 0
            insert(settlementTrade)
            it.onSuccess(trade ?: settlementTrade)
        }
    }

    /**
     * Inserts a new trade, and optionally its related trade, both stamped with the same addTime,
     * updateTime and version and with operatorType 0.
     */
    fun addVisitorUserTrade(trade: Trade, relatedTrade: Trade?): Single<Boolean> {
        return Single.create {
            // Subscribers get true once both inserts finish. If either insert throws, false is
            // emitted and the exception is then rethrown wrapped in a RuntimeException.
            try {
                val time = DateUtils.currentTime()
                val version = System.currentTimeMillis()
                trade.addTime = time
                trade.updateTime = time
                trade.version = version
                trade.operatorType = 0
                insert(trade)
                if (relatedTrade != null) {
                    relatedTrade.addTime = time
                    relatedTrade.updateTime = time
                    relatedTrade.version = version
                    relatedTrade.operatorType = 0
                    insert(relatedTrade)
                }
                it.onSuccess(true)
            } catch (e: Exception) {
                it.onSuccess(false)
                throw RuntimeException("addVisitorUserTrade failed->", e)
            }
        }
    }

    /**
     * Writes the pieces of a deletion in one runInTransaction block. Every argument is optional
     * and nulls are skipped. Apart from the recycle bin entry, all writes are updates, so each
     * trade or record is stored with whatever fields the caller already set. The order is the
     * trade, the trade list, the recycle bin entry, the inventory records, then rpTrade.
     */
    fun deleteTrade(trade: Trade?, trades: List<Trade>? = null, recycleBin: RecycleBin? = null, inventoryRecordList: List<InventoryRecord>? = null, rpTrade: Trade? = null) {
        BkDb.getInstance().runInTransaction(Runnable {
            if (trade != null) {
                update(trade)
            }
            if (trades != null) {
                update(trades)
            }
            // The recycle bin entry is the only row this method inserts.
            if (recycleBin != null) {
                BkDb.getInstance().recycleBinDao().insert(recycleBin)
            }
            if (inventoryRecordList != null) {
                BkDb.getInstance().inventoryRecordDao().update(inventoryRecordList)
            }
            if (rpTrade != null) {
                update(rpTrade)
            }
        })
    }

    /**
     * Resolves the book set to a list of book ids, filtered by bookType, and returns the project's
     * money as Pair(incoming, outgoing) for those books.
     */
    fun getTotalMoneyInProject(groupId: String, projectId: String, bookSetId: String, bookType: Int): Single<Pair<Double, Double>> {
        return Single.create { emitter ->
            val books = BkDb.getInstance().bookDao().queryAllBookInBookSet(groupId, bookSetId).blockingGet()
            val bookIds = ArrayList<String>(books.size)
            // -1 takes every book, otherwise only books of the given type
            for (book in books) {
                when (bookType) {
                    -1 -> bookIds.add(book.bookId)
                    // bookTypeId is a String, so the Int bookType is compared with its text form.
                    // Any bookType other than -1, 1, 2 or 3 leaves bookIds empty.
                    1 -> if (book.bookTypeId == "1") bookIds.add(book.bookId)
                    2 -> if (book.bookTypeId == "2") bookIds.add(book.bookId)
                    3 -> if (book.bookTypeId == "3") bookIds.add(book.bookId)
                }
            }
            // Both sides start at 0.0, so a project with no rows yields Pair(0.0, 0.0).
            var inMoney = 0.0
            var outMoney = 0.0
            for (money in getAllTradeMoneyInProject(groupId, projectId, bookIds)) {
                // Each row replaces its side's value rather than adding to it. For example, rows
                // (tradeType 0, 500) and (tradeType 1, 120) give Pair(500.0, 120.0).
                if (money.tradeType == 0) {
                    inMoney = money.money
                } else {
                    outMoney = money.money
                }
            }
            emitter.onSuccess(Pair(inMoney, outMoney))
        }
    }

    /**
     * Works out a date range from yearMonth and date, loads per-trade rows for the book, and adds
     * related trade money into each row's backMoney. It then sums money and backMoney per type
     * into one TotalTypeMoney for each type present. An empty row list gives an empty result.
     */
    fun getTotalTypeMoneyInBook(groupId: String, bookId: String, types: List<Int>, yearMonth: Date, date: Date?): Single<List<TotalTypeMoney>> {
        return Single.create { emitter ->
            val calendar = DateUtils.zeroTimeCalendar
            calendar.time = yearMonth
            // The day of yearMonth is a mode switch, not part of the range: 31 selects the whole
            // year.
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val startDate: String
            val endDate: String
            if (date == null) {
                if (day == 31) {
                    //按年查询
                    calendar.set(Calendar.MONTH, 0)
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateUtils.formatDate(calendar.time)
                    // From 1 January, adding one year and stepping back one day lands on 31
                    // December of the same year.
                    calendar.add(Calendar.YEAR, 1)
                    calendar.add(Calendar.DAY_OF_MONTH, -1)
                    endDate = DateUtils.formatDate(calendar.time)
                } else {
                    //按月查询
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateUtils.formatDate(calendar.time)
                    // Month end: from day 1, adding a month reaches day 1 of the next month, and
                    // stepping back a day gives the last day. Calendar handles 28, 29, 30 or 31
                    // day months.
                    calendar.add(Calendar.MONTH, 1)
                    calendar.add(Calendar.DAY_OF_MONTH, -1)
                    endDate = DateUtils.formatDate(calendar.time)
                }
            } else {
                // from the month of date to the end of yearMonth's month
                calendar.time = date
                // With a date given, the day-31 year switch is not checked. The range runs from
                // day 1 of date's month to the last day of yearMonth's month.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                startDate = DateUtils.formatDate(calendar.time)
                calendar.time = yearMonth
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, 1)
                calendar.add(Calendar.DAY_OF_MONTH, -1)
                endDate = DateUtils.formatDate(calendar.time)
            }
            val typeTradeMoneyInBook = getTypeTradeMoneyInBook(groupId, bookId, types, startDate, endDate)
            // This changes the fetched rows in place and runs one blocking related trade query per
            // row. A row with no related trades keeps its original backMoney.
            for (data in typeTradeMoneyInBook) {
                val rltList = getRelatedTradeList(data.type, data.typeId, data.tradeId).blockingGet()
                for (trade in rltList) {
                    data.backMoney = data.backMoney + trade.money
                }
            }
            val dataList = ArrayList<TotalTypeMoney>()
            // groupBy keeps types in first-seen order. For example, two type 1 rows with money 100
            // and 40 and backMoney 50 and 0 give one entry with money 140 and backMoney 50.
            for ((type, list) in typeTradeMoneyInBook.groupBy { it.type }) {
                val totalTypeMoney = TotalTypeMoney(type = type)
                for (data in list) {
                    totalTypeMoney.money = totalTypeMoney.money + data.money
                    totalTypeMoney.backMoney = totalTypeMoney.backMoney + data.backMoney
                }
                dataList.add(totalTypeMoney)
            }
            emitter.onSuccess(dataList)
        }
    }

    /**
     * Same two-pass total as getTotalTypeMoneyInBook, over the project's rows from
     * getTypeTradeMoneyInProject with no date range.
     */
    fun getTotalTypeMoneyInProject(groupId: String, projectId: String, bookSetId: String, bookType: Int, types: List<Int>): Single<List<TotalTypeMoney>> {
        return Single.create { emitter ->
            val typeTradeMoneyInProject = getTypeTradeMoneyInProject(groupId, projectId, types)
            for (data in typeTradeMoneyInProject) {
                val rltList = getRelatedTradeList(data.type, data.typeId, data.tradeId).blockingGet()
                for (trade in rltList) {
                    data.backMoney = data.backMoney + trade.money
                }
            }
            val dataList = ArrayList<TotalTypeMoney>()
            for ((type, list) in typeTradeMoneyInProject.groupBy { it.type }) {
                val totalTypeMoney = TotalTypeMoney(type = type)
                for (data in list) {
                    totalTypeMoney.money = totalTypeMoney.money + data.money
                    totalTypeMoney.backMoney = totalTypeMoney.backMoney + data.backMoney
                }
                dataList.add(totalTypeMoney)
            }
            emitter.onSuccess(dataList)
        }
    }

    /**
     * Same two-pass total over the trader's rows from getTypeTradeMoneyInTrader, again without a
     * date range.
     */
    fun getTotalTypeMoneyInTrader(groupId: String, traderId: String, types: List<Int>): Single<List<TotalTypeMoney>> {
        return Single.create { emitter ->
            val typeTradeMoneyInTrader = getTypeTradeMoneyInTrader(groupId, traderId, types)
            for (data in typeTradeMoneyInTrader) {
                val rltList = getRelatedTradeList(data.type, data.typeId, data.tradeId).blockingGet()
                for (trade in rltList) {
                    data.backMoney = data.backMoney + trade.money
                }
            }
            val dataList = ArrayList<TotalTypeMoney>()
            for ((type, list) in typeTradeMoneyInTrader.groupBy { it.type }) {
                val totalTypeMoney = TotalTypeMoney(type = type)
                for (data in list) {
                    totalTypeMoney.money = totalTypeMoney.money + data.money
                    totalTypeMoney.backMoney = totalTypeMoney.backMoney + data.backMoney
                }
                dataList.add(totalTypeMoney)
            }
            emitter.onSuccess(dataList)
        }
    }

    /**
     * Resolves book ids from the book set with the same bookType rule as getTotalMoneyInProject,
     * then delegates to the synchronous overload.
     */
    fun getTradeListInProject(groupId: String, projectId: String, bookSetId: String, yearMonth: Date, bookType: Int, limit: Int, lastTradeDate: String): Single<List<TradeItemData>> {
        return Single.create { emitter ->
            val books = BkDb.getInstance().bookDao().queryAllBookInBookSet(groupId, bookSetId).blockingGet()
            val bookIds = ArrayList<String>(books.size)
            for (book in books) {
                when (bookType) {
                    -1 -> bookIds.add(book.bookId)
                    1 -> if (book.bookTypeId == "1") bookIds.add(book.bookId)
                    2 -> if (book.bookTypeId == "2") bookIds.add(book.bookId)
                    3 -> if (book.bookTypeId == "3") bookIds.add(book.bookId)
                }
            }
            // The synchronous overload is chosen by its List<String> parameter; it runs inside
            // this Single's subscription.
            emitter.onSuccess(
                getTradeListInProject(groupId, projectId, bookIds, lastTradeDate, limit)
            )
        }
    }

    /**
     * Loads one page of a book's trades from a computed start date, using lastTradeDate and limit
     * for paging. moneyType decides between a single type and income, expense or both trade types.
     */
    fun getYearMonthTradeList(groupId: String, bookId: String, yearMonth: Date, moneyType: MoneyType, limit: Int, lastTradeDate: String, date: Date?): Single<List<TradeItemData>> {
        return Single.create { emitter ->
            val calendar = DateUtils.zeroTimeCalendar
            calendar.time = yearMonth
            val startDate: String
            // Here the day-31 year check comes before the date check, so a yearMonth on day 31
            // starts at 1 January even when date is given.
            if (calendar.get(Calendar.DAY_OF_MONTH) == 31) {
                //按年查询
                calendar.set(Calendar.MONTH, 0)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                startDate = DateUtils.formatDate(calendar.time)
            } else if (date == null) {
                //按月查询
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                startDate = DateUtils.formatDate(calendar.time)
            } else {
                // Otherwise a non-null date moves the start to day 1 of date's month.
                calendar.time = date
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                startDate = DateUtils.formatDate(calendar.time)
            }
            // Any typeId other than -1 and 0 is passed through as a specific type for
            // getTypeTradeList.
            val data = if (moneyType.typeId != -1 && moneyType.typeId != 0) {
                getTypeTradeList(groupId, bookId, startDate, lastTradeDate, limit, moneyType.typeId)
            } else {
                // -1 takes both trade types, 0 only the one named by typeName
                val tradeTypes = if (moneyType.typeId == -1) listOf(0, 1) else listOf(if (moneyType.typeName.contains("收入")) 0 else 1)
                getAllTradeList(groupId, bookId, startDate, lastTradeDate, limit, tradeTypes)
            }
            emitter.onSuccess(data)
        }
    }

    /**
     * Returns a back money total for the book or the project. The total is computed only for
     * moneyType.typeId 1, 2, 4 or 5; any other typeId emits 0.0 without querying.
     */
    fun getYearMonthTradeTotalBackMoney(groupId: String, bookId: String = "", projectId: String = "", yearMonth: Date = DateUtils.currentDate(), moneyType: MoneyType, isBook: Boolean): Single<Double> {
        return Single.create<Double> {
            val typeId = moneyType.typeId
            if (typeId != 1 && typeId != 2 && typeId != 5 && typeId != 4) {
                it.onSuccess(0.0)
            } else {
                val calendar = DateUtils.zeroTimeCalendar
                calendar.time = yearMonth
                val start: String
                val end: String
                // Same year or month rule as the other readers, keyed on yearMonth's day; this
                // method has no date parameter to override it.
                if (calendar.get(Calendar.DAY_OF_MONTH) == 31) {
                    //按年查询
                    calendar.set(Calendar.MONTH, 0)
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    start = DateUtils.formatDate(calendar.time)

                    calendar.add(Calendar.YEAR, 1)
                    calendar.add(Calendar.DAY_OF_MONTH, -1)
                    end = DateUtils.formatDate(calendar.time)
                } else {
                    //按月查询
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    start = DateUtils.formatDate(calendar.time)

                    calendar.add(Calendar.MONTH, 1)
                    calendar.add(Calendar.DAY_OF_MONTH, -1)
                    end = DateUtils.formatDate(calendar.time)
                }

                // The book query takes the computed start and end. The project query takes only
                // groupId, projectId and typeId.
                if (isBook) {
                    it.onSuccess(getBookYearMonthTradeTotalBackMoneyReal(groupId, bookId, start, end, typeId))
                } else {
                    it.onSuccess(getProjectYearMonthTradeTotalBackMoneyReal(groupId, projectId, typeId))
                }
            }
        }
    }

    /**
     * Returns Pair(incoming, outgoing) for a book over a computed range. The range is the year,
     * the month, or date's month through yearMonth's month. Rows split by tradeType, 0 being
     * incoming and anything else outgoing.
     */
    fun getYearMonthTradeTotalMoney(groupId: String, bookId: String, yearMonth: Date, moneyType: MoneyType, date: Date?): Single<Pair<Double, Double>> {
        return Single.create { emitter ->
            val calendar = DateUtils.zeroTimeCalendar
            calendar.time = yearMonth
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val startDate: String
            val endDate: String
            if (date == null) {
                if (day == 31) {
                    //按年查询
                    calendar.set(Calendar.MONTH, 0)
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateUtils.formatDate(calendar.time)
                    calendar.add(Calendar.YEAR, 1)
                    calendar.add(Calendar.DAY_OF_MONTH, -1)
                    endDate = DateUtils.formatDate(calendar.time)
                } else {
                    //按月查询
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateUtils.formatDate(calendar.time)
                    calendar.add(Calendar.MONTH, 1)
                    calendar.add(Calendar.DAY_OF_MONTH, -1)
                    endDate = DateUtils.formatDate(calendar.time)
                }
            } else {
                calendar.time = date
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                startDate = DateUtils.formatDate(calendar.time)
                calendar.time = yearMonth
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, 1)
                calendar.add(Calendar.DAY_OF_MONTH, -1)
                endDate = DateUtils.formatDate(calendar.time)
            }
            var inMoney = 0.0
            var outMoney = 0.0
            // typeId -1 and 0 both load every trade type; a 0 is narrowed afterwards by typeName.
            val moneyList = if (moneyType.typeId != -1 && moneyType.typeId != 0) {
                getTypeTradeMoney(groupId, bookId, startDate, endDate, moneyType.typeId)
            } else {
                getAllTradeMoney(groupId, bookId, startDate, endDate)
            }
            // As in getTotalMoneyInProject, each row replaces its side's value, and sides with no
            // row stay 0.0.
            for (money in moneyList) {
                if (money.tradeType == 0) {
                    inMoney = money.money
                } else {
                    outMoney = money.money
                }
            }
            // For typeId 0, a typeName containing "收入" clears outMoney and one containing "支出"
            // clears inMoney. A name with neither keeps both, and one with both clears both.
            if (moneyType.typeId == 0) {
                if (moneyType.typeName.contains("收入")) {
                    outMoney = 0.0
                }
                if (moneyType.typeName.contains("支出")) {
                    inMoney = 0.0
                }
            }
            emitter.onSuccess(Pair(inMoney, outMoney))
        }
    }

    /**
     * Applies a multi-trade settlement in one runInTransaction block: it updates every listed
     * trade, then inserts all the settle trades.
     */
    fun multiRpTradeSettle(multiRpTradeSettleData: MultiRpTradeSettleData) {
        BkDb.getInstance().runInTransaction(Runnable {
            update(multiRpTradeSettleData.tradeList)
            insert(multiRpTradeSettleData.settleTradeList)
        })
    }

    fun searchTrade(groupId: String, key: String): Single<List<TradeItemData>> {
        // a numeric key is matched exactly, any other key by substring
        var isNumber = false
        // BigDecimal accepts forms such as 12, -3.5 or 1E3, so each of these goes to the exact
        // search. Any key it rejects throws, and isNumber stays false.
        try {
            BigDecimal(key)
            isNumber = true
        } catch (e: Exception) {
        }
        // For example, the key 12.5 is passed as is, while the key rent becomes the pattern
        // %rent%.
        return if (isNumber) searchTradeByEqual(groupId, key) else searchTradeByLike(groupId, "%$key%")
    }

    /**
     * Records a settlement in one runInTransaction block. The original trade is only ever updated,
     * while settlementTrade is inserted or updated according to isModify. Images and inventory
     * records follow the same insert-or-lookup rules as addModifyTrade. Unlike addModifyTrade, it
     * has no related trade.
     */
    fun settlementTrade(trade: Trade?, settlementTrade: Trade?, images: List<Image>?, inventoryRecords: List<InventoryRecord>? = null, isModify: Boolean) {
        BkDb.getInstance().runInTransaction(Runnable {
            if (trade != null) {
                update(trade)
            }
            if (settlementTrade != null) {
                if (isModify) {
                    update(settlementTrade)
                } else {
                    insert(settlementTrade)
                }
            }
            if (images != null) {
                val imageDao = BkDb.getInstance().imageDao()
                if (!isModify) {
                    imageDao.insert(images)
                } else {
                    for (image in images) {
                        if (imageDao.queryImageByName(image.imageName) == null) {
                            imageDao.insert(image)
                        } else {
                            imageDao.update(image)
                        }
                    }
                }
            }
            if (inventoryRecords != null) {
                val inventoryRecordDao = BkDb.getInstance().inventoryRecordDao()
                if (!isModify) {
                    inventoryRecordDao.insert(inventoryRecords)
                } else {
                    for (record in inventoryRecords) {
                        if (inventoryRecordDao.queryForId(record.inventoryRecordId) == null) {
                            inventoryRecordDao.insert(record)
                        } else {
                            inventoryRecordDao.update(record)
                        }
                    }
                }
            }
        })
    }

    /**
     * Saves a verification in one runInTransaction block. The trade, the optional related trade
     * and every inventory record are only updated, never inserted, so each must already exist to
     * have any effect. Records are updated one call at a time rather than through a list update.
     */
    fun verifyTrade(trade: Trade, relatedTrade: Trade?, inventoryRecords: List<InventoryRecord>?) {
        BkDb.getInstance().runInTransaction(Runnable {
            update(trade)
            if (relatedTrade != null) {
                update(relatedTrade)
            }
            if (inventoryRecords != null) {
                val inventoryRecordDao = BkDb.getInstance().inventoryRecordDao()
                for (record in inventoryRecords) {
                    inventoryRecordDao.update(record)
                }
            }
        })
    }
}
