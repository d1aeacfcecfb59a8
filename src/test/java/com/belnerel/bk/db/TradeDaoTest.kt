/*
 * Exercises the app's trade database queries under Robolectric, against the database that
 * BkDb.getInstance returns. Each test inserts hand-built trades, and some also insert accounts, a
 * bill type or a transfer; it then checks month and range totals, daily and monthly curves,
 * paging, receivable settlement, transfer balances and sync merging. Every row carries a random
 * group id made for each test instance. The queries filter by that id, and trade ids also start
 * with it, so rows from other tests never match. The trade and account helpers fill the long
 * constructors with fixed values, so a test names only the fields it checks, and the reactive
 * results are read with blockingGet.
 */
package com.belnerel.bk.db

import app.sync.SyncJsonObject
import com.belnerel.bk.BkApp
import com.belnerel.bk.bean.db.MoneyType
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Transfer
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.UuidUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BkApp::class)
class TradeDaoTest {
    private val db = BkDb.getInstance()
    private val dao = db.tradeDao()
    /**
     * A new random id for each test instance. The group of every row and most ids start with it,
     * which keeps this test's rows apart from any others in the same database.
     */
    private val groupId = UuidUtil.generateUuid()
    private val book = "book"
    private val sale = "bill-sale"

    /**
     * Builds a trade with id groupId + id, in the fixed book and group. Only the fields the tests
     * vary are parameters, and sale is the default bill type. The tests read tradeType 0 as money
     * in and 1 as money out.
     */
    private fun trade(id: String, money: Double, tradeType: Int, date: String, billTypeId: String = sale, type: Int = 0,
                      typeId: String? = null, state: Int = 1, account: String? = null) =
            Trade(groupId + id, money, tradeType, account, date, null, book, groupId, "u", type, typeId, billTypeId, null, state,
                    null, date, date, 1, 0, null, 0)

    /**
     * Builds an account with id groupId + id, and passes the raw id as its next two fields too.
     * Trades and the balance query below refer to the account by that raw id.
     */
    private fun account(id: String) =
            Account(groupId + id, id, id, null, "1", "icon-$id", "现金", 0, 0, 0, "u", groupId, "t", "t", 1, 0)

    @Test
    fun aBookSumsItsTradesInAndOutByMonthYearAndDay() {
        // Three trades in March and one in May: a is the only March trade in (tradeType 0), b and
        // c are out, and d is in but falls in May.
        dao.insert(listOf(trade("a", 100.0, 0, "2026-03-02"), trade("b", 40.0, 1, "2026-03-02"),
                trade("c", 10.0, 1, "2026-03-20"), trade("d", 500.0, 0, "2026-05-01")))
        // The filter labelled 全部. Under it, the totals below count both in and out trades.
        val all = MoneyType(-1, "全部")

        // Mid-March reads March only: in is 100 from a, and out is 40 + 10 = 50 from b and c.
        // May's 500 is left out.
        assertEquals(Pair(100.0, 50.0), dao.getYearMonthTradeTotalMoney(groupId, book, DateUtils.parseDate("2026-03-15"), all, null).blockingGet())
        // a yearMonth on the 31st reads the whole year
        assertEquals(Pair(600.0, 50.0), dao.getYearMonthTradeTotalMoney(groupId, book, DateUtils.parseDate("2026-03-31"), all, null).blockingGet())
        // a range ends with the last day of its end month, whatever day that month was picked on
        assertEquals(Pair(0.0, 0.0), dao.getYearMonthTradeTotalMoney(groupId, book, DateUtils.parseDate("2026-02-15"), all, DateUtils.parseDate("2026-01-01")).blockingGet())
        // Daily curve for March with types 0 and 1 both counted: 2026-03-02 sums 100 + 40 = 140
        // and 2026-03-20 has 10. Days without trades don't appear in the list.
        assertEquals(listOf("2026-03-02" to 140.0, "2026-03-20" to 10.0),
                dao.getCurveListDataByDayWithProjectNullTraderNull(groupId, "2026-12-31", listOf(book), "2026-03-01", "2026-03-31", listOf(0, 1))
                        .blockingGet().map { it.date to it.money })
        // Monthly curve for the year with only type 0. Each month is keyed by its first day,
        // giving March 100 and May 500, and the out trades are left out.
        assertEquals(listOf("2026-03-01" to 100.0, "2026-05-01" to 500.0),
                dao.getCurveListDataByMonthWithProjectNullTraderNull(groupId, "2026-12-31", listOf(book), "2026-01-01", "2026-12-31", listOf(0))
                        .blockingGet().map { it.date to it.money })
        // the book page loads whole days before the last one shown
        assertEquals(listOf("2026-03-20", "2026-03-02", "2026-03-02"), dao.getYearMonthTradeList(groupId, book, DateUtils.parseDate("2026-03-15"), all, 7, "2026-04-01", null)
                .blockingGet().map { it.date })
        // With page size 7 from 2026-04-01, the March trades come newest day first and May's trade
        // is left out. Here, page size 1 before 2026-03-20 still returns both trades of
        // 2026-03-02, because whole days are loaded. The set makes their order within the day
        // irrelevant.
        assertEquals(setOf("a", "b"), dao.getYearMonthTradeList(groupId, book, DateUtils.parseDate("2026-03-15"), all, 1, "2026-03-20", null)
                .blockingGet().map { it.tradeId.removePrefix(groupId) }.toSet())
    }

    @Test
    fun totalsComeByBillTypeAndByAccount() {
        // The BillType row for sale gives the pie its name and colour. bill-other has no such row.
        db.billTypeDao().insert(BillType(sale, "销售收入", "icon", "#F5A623", 0, 0, groupId, "u", book, "t", "t", 1, 0))
        db.accountDao().insert(listOf(account("cash"), account("bank")))
        // cash gets 100 and 5 in and 30 out; bank gets 20 in.
        dao.insert(listOf(trade("a", 100.0, 0, "2026-03-02", account = "cash"), trade("b", 20.0, 0, "2026-03-03", account = "bank"),
                trade("c", 5.0, 0, "2026-03-04", billTypeId = "bill-other", account = "cash"), trade("d", 30.0, 1, "2026-03-04", account = "cash")))

        // Income pie (last argument 0) for March. Only bill type sale appears, summing a 100 + b
        // 20 = 120. c, whose bill-other has no BillType row, is absent from the list, and d is an
        // out trade.
        val pie = dao.getFormPieDataWithProjectNullTraderNull(groupId, "2026-12-31", listOf(book), "2026-03-01", "2026-03-31", 0).blockingGet()
        assertEquals(listOf(Triple("销售收入", 120.0, "#F5A623")), pie.map { Triple(it.name, it.money, it.color) })
        // Balances follow the trades: cash is 100 + 5 - 30 = 75 and bank is 20, listed as cash
        // then bank.
        assertEquals(listOf(75.0, 20.0), db.accountDao().getAccountListMoney(groupId, listOf("cash", "bank")).blockingGet().map { it.accountMoney })
    }

    @Test
    fun aReceivableTradeKnowsItsSettledPart() {
        // The receivable itself: 1000, type 1 with typeId rp-id, state 0. Its two settlement
        // trades below keep the default state 1.
        val original = trade("rp", 1000.0, 0, "2026-03-02", type = 1, typeId = "rp-id", state = 0)
        dao.insert(listOf(original, trade("s1", 300.0, 0, "2026-03-05", billTypeId = "1", type = 1, typeId = "rp-id"),
                trade("s2", 200.0, 0, "2026-03-06", billTypeId = "1", type = 1, typeId = "rp-id")))

        // Passing the original's id leaves it out of the sum, so 300 + 200 = 500 counts as
        // settled.
        assertEquals(500.0, dao.getTradeTotalBackMoney(groupId, original.tradeId, 1, "rp-id"), 0.001)
        // Of the three trades sharing rp-id, the lookup by typeId returns the original rather than
        // a settlement.
        assertEquals(original.tradeId, dao.getTradeByTypeId(groupId, "rp-id").blockingGet().tradeId)
        // Settlements are listed s1 then s2, without the original.
        assertEquals(listOf("s1", "s2"), dao.getSettlementTradeList(groupId, original.tradeId, "rp-id").blockingGet().map { it.tradeId.removePrefix(groupId) })
        // The original, with state 0 and dated in March, is the only unfinished type 1 trade in
        // the book. The settlements have state 1.
        assertEquals(listOf(original.tradeId), dao.getTypeTradeUnFinishListInBook(groupId, book, "2026-03-01", "2026-03-31", 1).map { it.tradeId })
        // Mid-March totals per type give a single entry for type 1. money is 1000 from the
        // original and backMoney is 500 from the settlements, so settlements are not added to
        // money.
        val total = dao.getTotalTypeMoneyInBook(groupId, book, listOf(1, 2, 4, 5), DateUtils.parseDate("2026-03-15"), null).blockingGet().single()
        assertEquals(Triple(1, 1000.0, 500.0), Triple(total.type, total.money, total.backMoney))
        // For a range ending in February, nothing from March counts, and the result is an empty
        // list rather than an entry of zeros.
        assertEquals(emptyList<Any>(), dao.getTotalTypeMoneyInBook(groupId, book, listOf(1, 2, 4, 5), DateUtils.parseDate("2026-02-15"), DateUtils.parseDate("2026-01-01")).blockingGet())
    }

    @Test
    fun aTransferMovesMoneyBetweenTwoAccounts() {
        db.accountDao().insert(listOf(account("cash"), account("bank")))
        // A transfer of 50 from cash to bank, saved together with its two trades in one call.
        val transfer = Transfer(groupId + "tf", "cash", "bank", 50.0, null, null, "2026-03-02", null, "u", groupId)
        // The out leg is tradeType 1 on cash and the in leg is tradeType 0 on bank. Both are tied
        // to the transfer through typeId.
        val out = trade("out", 50.0, 1, "2026-03-02", billTypeId = "5", type = 7, typeId = transfer.transferId, account = "cash").copy(bookId = "")
        val into = trade("in", 50.0, 0, "2026-03-02", billTypeId = "5", type = 7, typeId = transfer.transferId, account = "bank").copy(bookId = "")
        db.transferDao().addVisitorUserTransfer(transfer, out, into, null).blockingGet()

        // cash drops to -50 and bank rises to 50, so the balances follow the two legs alone.
        assertEquals(listOf(-50.0, 50.0), db.accountDao().getAccountListMoney(groupId, listOf("cash", "bank")).blockingGet().map { it.accountMoney })
        // Both legs come back by transfer id, the in trade (0) before the out trade (1).
        assertEquals(listOf(0, 1), db.transferDao().getTransferTrades(groupId, transfer.transferId).blockingGet().map { it.tradeType })
        assertEquals(listOf("cash", "bank"), db.transferDao().getTransferAccountName(groupId, "cash", "bank").map { it.name })
        // The transfer row keeps the 50 moved.
        assertEquals(50.0, db.transferDao().getTransferById(groupId, transfer.transferId).blockingGet().money, 0.001)
    }

    @Test
    fun syncKeepsTheCopyWithTheNewerUpdateTime() {
        // The local copy: money 10, updated at 10:00 on 2026-03-02.
        dao.insert(trade("a", 10.0, 0, "2026-03-02").copy(updateTime = "2026-03-02 10:00:00"))
        // Merges a sync payload holding one version of trade a, with the given money and update
        // time.
        fun merge(money: Double, updateTime: String) = db.dataSyncDao().mergeSyncJsonObject("u", groupId,
                SyncJsonObject(syncData = SyncJsonObject.SyncData(tradeList = listOf(trade("a", money, 0, "2026-03-02").copy(updateTime = updateTime)))))

        // An older incoming update time loses, so money stays 10.
        merge(20.0, "2026-03-01 10:00:00")
        assertEquals(10.0, dao.getTradeByTradeId(groupId + "a").blockingGet().money, 0.001)
        // A newer one wins, so money becomes 30.
        merge(30.0, "2026-03-03 10:00:00")
        assertEquals(30.0, dao.getTradeByTradeId(groupId + "a").blockingGet().money, 0.001)
    }
}
