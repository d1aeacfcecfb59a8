package com.belnerel.bk.stats

import com.belnerel.bk.BkApp
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.utils.UuidUtil

/** Stores a plain trade as the record screen stores a visitor's, under the nth bill type of its kind in the current book. */
fun recordTrade(money: Double, date: String, memo: String? = null, billType: Int = 0, tradeType: Int = 1,
                bookId: String = BkApp.currUser.userExtra.currBookId, traderId: String? = null): Trade {
    val bill = BkDb.instance.billTypeDao().getBookBtList(BkApp.currGroupId(), BkApp.currUser.userExtra.currBookId, tradeType).blockingGet()[billType]
    val trade = Trade(tradeId = UuidUtil.generateUuid(), money = money, tradeType = tradeType, date = date, memo = memo,
            bookId = bookId, groupId = BkApp.currGroupId(), userId = BkApp.currUserId(), billTypeId = bill.billId, state = 1, traderId = traderId)
    BkDb.instance.tradeDao().addVisitorUserTrade(trade, null).blockingGet()
    return trade
}
