package com.belnerel.bk.db.dao

import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single

abstract class TraderDao {
    abstract fun getAllCustomers(groupId: String): Single<List<Trader>>

    abstract fun getAllSuppliers(groupId: String): Single<List<Trader>>

    abstract fun getAllOtherTraders(groupId: String): Single<List<Trader>>

    abstract fun getTradersByType(groupId: String, type: Int): Single<List<Trader>>

    abstract fun getTraderByTraderId(traderId: String): Single<Trader>

    abstract fun getTraderByTraderIdIgnoreDelete(traderId: String): Single<Trader>

    abstract fun queryTraderByIds(traderIds: List<String>): List<Trader>

    /**
     * Finds traders used by trades in any book of the book set. It gathers the set's book ids
     * first, then the trader ids from trades in those books, then loads those trader rows. A set
     * with no books passes an empty id list.
     */
    fun queryHasTradeTrader(groupId: String, bookSetId: String): List<Trader> {
        //bookIds
        val books = BkDb.getInstance().bookDao().queryAllBookInBookSet(groupId, bookSetId).blockingGet() as List<Book>
        val bookIds = mutableListOf<String>()
        for (book in books) {
            bookIds.add(book.bookId)
        }
        //traderIds
        val traders = BkDb.getInstance().tradeDao().queryTraderIdInTradeWithGroupBookSet(groupId, bookIds)
        return queryTraderByIds(traders)
    }

    abstract fun insert(trader: Trader)

    /**
     * addTime and updateTime get the same formatted time. version is the current epoch
     * milliseconds.
     */
    fun addVisitorUserTrader(trader: Trader): Single<Trader> {
        return Single.create { emitter ->
            val currTime = DateUtils.instance.formatCurrentTime()
            trader.addTime = currTime
            trader.updateTime = currTime
            trader.version = System.currentTimeMillis()
            trader.operatorType = 0
            insert(trader)
            emitter.onSuccess(trader)
        }
    }

    abstract fun update(trader: Trader)

    fun addModifyTrader(trader: Trader, isModify: Boolean) {
        if (isModify) {
            update(trader)
        } else {
            insert(trader)
        }
    }

    /**
     * The trader is written back with update, and no row is removed here.
     */
    fun deleteTrader(trader: Trader) {
        update(trader)
    }

    abstract fun queryTraderNameById(traderId: String): String?

    abstract fun realSearch(groupId: String, key: String): List<Trader>

    fun searchTraders(groupId: String, key: String): Single<List<Trader>> {
        // The key is wrapped in %, so key ab is passed to realSearch as %ab%.
        return Single.create { emitter ->
            emitter.onSuccess(realSearch(groupId, "%$key%"))
        }
    }
}
