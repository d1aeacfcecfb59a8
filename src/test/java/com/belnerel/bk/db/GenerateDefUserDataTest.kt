/*
 * Checks what the first-start seeding creates for a visitor: the user with its extra and VIP rows,
 * a group the user runs, and one book set, book and project, together with the default bill types,
 * accounts, warehouse and units. The database and the cached user are reset before each test, so
 * the counts cover only what this seeding wrote.
 */
package com.belnerel.bk.db

import com.belnerel.bk.BkApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.belnerel.bk.db.table.User
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BkApp::class)
class GenerateDefUserDataTest {

    /** The database and the cached user outlive one test (static state): start from none. */
    @Before
    fun startWithNoUser() {
        BkDb.instance.clearAllTables()
        BkApp.currUser = User()
    }

    @Test
    fun seedingGivesTheVisitorItsDefaultData() {
        // blockingGet waits for the seeding to finish, and the seeding must report true.
        assertTrue(GenerateDefUserData.generateDefUserData().blockingGet())
        val db = BkDb.getInstance()

        val user = db.userDao().currUser
        assertTrue(user.userIsVisitor())
        assertEquals(user.userId, db.userDao().getVisitorUser()!!.userId)
        val extra = user.userExtra
        assertEquals(user.userId, extra.userId)
        assertEquals(user.userId, user.userVip.userId)
        val groupId = extra.currGroupId

        val group = db.groupDao().getCurrGroup(groupId)
        assertEquals(user.userId, group.adminId)
        assertEquals(1, db.groupMemberNewDao().getCurrGroupMember(groupId, user.userId)!!.hasBkAuthority)
        val bookSets = db.bookSetDao().queryAllBookSet(groupId).blockingGet()
        assertEquals(listOf(extra.currBookSetId), bookSets.map { it.bookSetId })
        val books = db.bookDao().queryAllBookInBookSet(groupId, extra.currBookSetId).blockingGet()
        assertEquals(listOf(extra.currBookId), books.map { it.bookId })
        // The seeded book gets 5 bill types in list 0 and 10 in list 1.
        assertEquals(5, db.billTypeDao().getBookBtList(groupId, extra.currBookId, 0).blockingGet().size)
        assertEquals(10, db.billTypeDao().getBookBtList(groupId, extra.currBookId, 1).blockingGet().size)
        assertEquals(1, db.projectDao().getProjectsInBookSet(groupId, extra.currBookSetId).blockingGet().size)
        // Four accounts are seeded, with the ids 1 to 4 in this order.
        assertEquals(listOf("1", "2", "3", "4"), db.accountDao().getAllAccount(groupId)!!.map { it.accountId })
        assertEquals(1, db.warehouseDao().getAllWarehouses(groupId)!!.size)
        // checkDefUnit returns the number of default units for the group, which must be 8.
        assertEquals(8, db.commodityUnitDao().checkDefUnit(groupId))
    }
}
