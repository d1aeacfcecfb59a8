/*
 * Checks the Room DAOs of the app's database directly, with no screens. It covers the order and
 * deletion filters of books and projects, how the current user is assembled from its linked rows,
 * a visitor's commodity type edits, account balances from trades, and the time stamp written by a
 * user extra update. Each test instance makes its own groupId and uses it both as group and as
 * book set, so rows left by other tests stay outside its queries. Rows with operatorType 2 count
 * as deleted: the list queries leave them out, while the queryDelete lookups still find them.
 */
package com.belnerel.bk.db

import androidx.room.EmptyResultSetException
import com.belnerel.bk.BkApp
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.User
import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.db.table.UserVip
import com.belnerel.bk.utils.UuidUtil
import com.blankj.utilcode.util.SPStaticUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BkApp::class)
class BkDbDaoTest {
    private val db = BkDb.getInstance()
    private val groupId = UuidUtil.generateUuid()

    /**
     * The book id is groupId followed by the short id, which also serves as the name; groupId
     * fills several positions so that the queries can use it both as group and as book set.
     */
    private fun book(id: String, order: Int, addTime: String, operatorType: Int = 0) =
            Book(groupId + id, id, null, "cover", order, "1", groupId, "user", groupId, addTime, addTime, 1, operatorType)

    @Test
    fun booksOfABookSetLeaveOutDeletedOnesAndFollowTheirOrder() {
        val dao = db.bookDao()
        dao.insert(listOf(book("b", 2, "2026-01-01"), book("a", 1, "2026-01-03"),
                book("c", 1, "2026-01-02"), book("gone", 0, "2026-01-01", operatorType = 2)))

        // Sorted by order ascending, then by addTime: c and a share order 1 and c is older, then
        // comes b with 2; the deleted book is left out even though its order 0 is lowest.
        assertEquals(listOf("c", "a", "b"), dao.queryAllBookInBookSet(groupId, groupId).blockingGet().map { it.name })
        assertEquals("gone", dao.queryDeleteBookById(groupId + "gone").name)
        // The normal lookup treats a deleted book as missing: the Single fails with
        // EmptyResultSetException instead of emitting.
        assertTrue(dao.queryForBookId(groupId + "gone").test().errors().single() is EmptyResultSetException)
        // The maximum order here is b's 2.
        assertEquals(2, dao.getMaxOrder(groupId))
    }

    @Test
    fun currentUserComesWithItsExtraVipGroupAndBook() {
        val userId = UuidUtil.generateUuid()
        db.userDao().insert(User(userId, "游客", null, "", null, "", "", 0, "t", "t", 0, 1))
        db.userExtraDao().insert(UserExtra(userId, groupId, groupId, groupId + "b", null, 1, 1, 0, null, 0, "t", "t", 0))
        db.userVipDao().insert(UserVip(userId, 0, "", "", 0, "t", "t", 0))
        db.groupDao().insert(Group(groupId, "默认分组", userId, "t", "t", 1, 0))
        db.groupMemberNewDao().insert(GroupMemberNew(userId, groupId, userId, null, "游客", 1, 1, 1, 0, "t", "t", 1, 0))
        db.bookDao().insert(book("b", 1, "t"))
        SPStaticUtils.put("SP_KEY_USER_ID", userId)
        // Reading BkApp.currUser after assigning an empty User yields the stored user with the id
        // saved under SP_KEY_USER_ID, as the checks below show.
        BkApp.currUser = User()

        val user = BkApp.currUser
        assertEquals(userId, user.userId)
        assertTrue(user.userIsVisitor())
        assertEquals(false, user.isUserVip())
        assertEquals(groupId, BkApp.currGroupId())
        assertEquals("默认分组", db.groupDao().getCurrGroup(BkApp.currGroupId()).groupName)
        assertEquals(listOf(groupId), db.groupDao().getCurrUserGroups(userId).blockingGet().map { it.groupId })
        // The current book comes from the user's extra, which points at the book inserted above.
        assertEquals("b", db.bookDao().queryForBookId(user.userExtra.currBookId).blockingGet().name)
    }

    @Test
    fun visitorAddsModifiesAndDeletesACommodityType() {
        val dao = db.commodityTypeDao()
        val type = CommodityType(UuidUtil.generateUuid(), "水果", "w", "u", groupId)
        // Adding as a visitor fills addTime and version on the passed object itself.
        assertTrue(dao.addVisitorUserCommodityType(type).blockingGet())
        assertTrue(type.addTime.isNotEmpty() && type.version > 0)
        // The same-name count leaves out the row with the given id: any other id finds 1 match and
        // the type's own id finds 0, so keeping its own name is allowed.
        assertEquals(1, dao.queryHasSameNameCommodityType("other", groupId, "水果"))
        assertEquals(0, dao.queryHasSameNameCommodityType(type.commodityTypeId, groupId, "水果"))

        type.name = "蔬菜"
        // With 1 the new name is stored; with 2, after operatorType is set to 2, the type
        // disappears from the list query.
        dao.addModifyDelete(type, 1)
        assertEquals(listOf("蔬菜"), dao.queryAllCommodityTypes(groupId).blockingGet().map { it.name })
        type.operatorType = 2
        dao.addModifyDelete(type, 2)
        assertTrue(dao.queryAllCommodityTypes(groupId).blockingGet().isEmpty())
    }

    @Test
    fun accountBalanceIsIncomeLessExpense() {
        val dao = db.accountDao()
        dao.insert(listOf(Account("id1", "1", "现金", null, "1", "icon", "现金", 0, 0, 0, "u", groupId, "t", "t", 1, 0)))
        // Trades go in through raw SQL with every column filled; only the id, money, trade type,
        // group and operator type vary from row to row.
        val sql = "INSERT INTO bk_trade (trade_id, money, trade_type, pay_type_id, date, book_id, group_id, user_id, type, bill_type_id, state, add_time, update_time, version, operator_type, verify_state) VALUES (?, ?, ?, '1', 'd', 'b', ?, 'u', 0, 'bt', 0, 't', 't', 1, ?, 0)"
        val writable = db.openHelper.writableDatabase
        writable.execSQL(sql, arrayOf<Any>("t1", 100.0, 0, groupId, 0))
        writable.execSQL(sql, arrayOf<Any>("t2", 30.0, 1, groupId, 0))
        writable.execSQL(sql, arrayOf<Any>("t3", 50.0, 1, groupId, 2))

        val item = dao.getAccountListMoney(groupId, listOf("1")).blockingGet().single()
        assertEquals("现金", item.name)
        // 100 with trade type 0 less 30 with trade type 1 gives 70; t3's 50 is left out because
        // its operator type is 2.
        assertEquals(70.0, item.accountMoney, 0.001)
        assertEquals("id1", dao.getAccountById(groupId, "1")!!.id)
        // An unknown account id gives null, not an error.
        assertNull(dao.getAccountById(groupId, "2"))
    }

    @Test
    fun projectsOfABookSetComeByOrderThenNewestAndByState() {
        val dao = db.projectDao()
        fun project(id: String, state: Int, order: Int, addTime: String, operatorType: Int = 0) =
                Project(groupId + id, id, state, "cover", null, order, groupId, groupId, "u", addTime, addTime, 1, operatorType)
        dao.insert(project("old", 0, 1, "2025-12-31"))
        dao.insert(project("new", 1, 1, "2026-01-02"))
        dao.insert(project("first", 0, 0, "2026-01-01"))
        dao.insert(project("gone", 0, 0, "2026-01-03", operatorType = 2))

        // Sorted by order ascending, then newest first: first has order 0, new and old share 1 and
        // new is more recent, and gone is left out as deleted.
        assertEquals(listOf("first", "new", "old"), dao.getProjectsInBookSet(groupId, groupId).blockingGet().map { it.projectName })
        // Filtering on state 0 drops new, whose state is 1.
        assertEquals(listOf("first", "old"), dao.getProjectsWithStatusInBookSet(groupId, groupId, 0).blockingGet().map { it.projectName })
        assertEquals("gone", dao.queryDeleteProjectById(groupId + "gone").projectName)
    }

    @Test
    fun updatingTheUserExtraStampsItsTime() {
        val userId = UuidUtil.generateUuid()
        val extra = UserExtra(userId, groupId, "set", "book", null, 1, 1, 0, null, 0, "t", "t", 0)
        db.userExtraDao().insert(extra)
        extra.digitalPwd = "1234"
        // The update writes a new updateTime onto the passed object and stores that same value, so
        // the stored row matches it and no longer holds the initial t.
        assertTrue(db.userExtraDao().updateUserExtra(extra).blockingGet())

        val stored = db.userExtraDao().getUserExtra(userId)!!
        assertTrue(stored.hasDigitalPwd())
        assertEquals(extra.updateTime, stored.updateTime)
        assertTrue(stored.updateTime != "t")
    }
}
