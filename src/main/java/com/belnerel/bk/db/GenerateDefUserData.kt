/*
 * Seeds the local database with a first guest user and that user's starting data, then marks the
 * user as signed in by storing its id in shared preferences. generateDefUserData runs every step
 * inside one Room transaction. It creates the user, then a group owned by that user. It then
 * passes the group id, the user id, one timestamp and version 1 to the helpers that build the book
 * set, book, bill types, project, accounts, warehouse and commodity units. Bill types, accounts
 * and commodity units are read from JSON raw resources; the other rows are built in code.
 */
package com.belnerel.bk.db

import com.blankj.utilcode.util.SPStaticUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.CommodityUnit
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.GroupMember
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.User
import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.db.table.UserVip
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.utils.CoverNameProvider
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.UuidUtil
import com.fasterxml.jackson.core.type.TypeReference
import io.reactivex.Single
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object GenerateDefUserData {

    /**
     * Emits only true: any exception from the steps is wrapped and rethrown, so runInTransaction
     * rolls back and Single.create delivers it as onError instead of reaching onSuccess.
     */
    fun generateDefUserData(): Single<Boolean> {
        return Single.create<Boolean> { emitter ->
            BkDb.getInstance().runInTransaction {
                val isSuc = AtomicBoolean()
                // One timestamp is reused for every add and update time, so all seeded rows carry
                // the same value.
                val nowData = DateUtils.instance.formatCurrentTime()
                try {
                    // The user id must exist before the group, and the group id before every other
                    // row, which fixes this call order.
                    val userId = addDefUser(nowData)
                    val groupId = addDefGroup(userId, nowData, 1)
                    addDefBookSetData(groupId, userId, nowData, 1)
                    addDefAccount(groupId, userId, nowData, 1)
                    addDefWarehouse(groupId, userId, nowData, 1)
                    addDefCommodityUnit(groupId, userId, nowData, 1)
                    //模拟登陆
                    SPStaticUtils.put("SP_KEY_USER_ID", userId)
                    isSuc.set(true)
                } catch (e: Exception) {
                    isSuc.set(false)
                    throw RuntimeException(e)
                }
                // onSuccess is called inside the transaction block, so subscribers hear of success
                // before runInTransaction returns and commits.
                emitter.onSuccess(isSuc.get())
            }
        }
    }

    /**
     * 初始化默认账本类型
     */
    private fun addBookBillType(groupId: String, userId: String, bookId: String, nowData: String, version: Long): Int {
        // Counts parsed templates, not inserts, so each list's size is added before its rows are
        // written.
        var addNum = 0
        // An IOException is printed and swallowed here, so the caller's transaction goes on; if
        // bill_type_out fails, the rows from bill_type_in stay and only that first list's size is
        // returned.
        try {
            val inputStream = BkApp.appContext.resources.openRawResource(R.raw.bill_type_in)
            val inTypeList: List<BillType> = BkApp.bkJackson.readValue(inputStream, object : TypeReference<List<BillType>>() {})
            addNum += inTypeList.size
            // index gives each copied type its order and restarts at 0 for the second list, e.g. 3
            // entries from bill_type_in get 0, 1, 2 and 4 from bill_type_out get 0 to 3, returning
            // 7.
            var index = 0
            for (type in inTypeList) {
                BkDb.getInstance().billTypeDao().insert(newBillType(type, groupId, userId, bookId, version, index++, nowData))
            }
            val outStream = BkApp.appContext.resources.openRawResource(R.raw.bill_type_out)
            val outTypeList: List<BillType> = BkApp.bkJackson.readValue(outStream, object : TypeReference<List<BillType>>() {})
            addNum += outTypeList.size
            index = 0
            for (type in outTypeList) {
                BkDb.getInstance().billTypeDao().insert(newBillType(type, groupId, userId, bookId, version, index++, nowData))
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return addNum
    }

    /**
     * Parsed accounts are filled in place with a fresh id, owner, group, timestamps, operatorType
     * 0 and version, then inserted in one batch; an IOException propagates to generateDefUserData
     * and aborts the whole seed.
     */
    @Throws(IOException::class)
    private fun addDefAccount(groupId: String, userId: String, nowData: String, version: Long) {
        val inputStream = BkApp.appContext.resources.openRawResource(R.raw.account_def)
        val accountList = BkApp.bkJackson.readValue<List<Account>>(inputStream, object : TypeReference<List<Account>>() {})
        for (account in accountList) {
            account.id = UuidUtil.generateUuid()
            account.userId = userId
            account.groupId = groupId
            account.addTime = nowData
            account.updateTime = nowData
            account.operatorType = 0
            account.version = version
        }
        BkDb.getInstance().accountDao().insert(accountList)
    }

    /**
     * 默认账本及其账单类型
     */
    private fun addDefBookBillType(groupId: String, userId: String, bookSetId: String, nowData: String, version: Long): Int {
        // Creates the book set's default book, records the set and this book as the user's current
        // selection in UserExtra, then seeds its bill types; the returned count covers bill types
        // only, not the book.
        val book = Book(UuidUtil.generateUuid(), "默认账本", "", CoverNameProvider.randomCoverName(),
                1, "-1", bookSetId, userId, groupId, nowData, nowData, version, 0)
        BkDb.getInstance().bookDao().insert(book)
        addDefUserExtra(userId, groupId, bookSetId, book.bookId, nowData)
        return addBookBillType(groupId, userId, book.bookId, nowData, version)
    }

    /**
     * Returns 1 for the book set, plus the bill type count, plus 1 for the project, e.g. 7 bill
     * types give 9.
     */
    private fun addDefBookSetData(groupId: String, userId: String, nowData: String, version: Long): Int {
        var addNum = 0
        //默认账套
        val defBookSetId = UuidUtil.generateUuid()
        val defBookSet = BookSet(defBookSetId, "默认账套",
                userId, groupId, nowData, nowData, version, 0)
        BkDb.getInstance().bookSetDao().insert(defBookSet)
        addNum += 1

        //账套对应默认账本
        addNum += addDefBookBillType(groupId, userId,
                defBookSetId, nowData, version)

        //账套对应默认项目
        addNum += addProject(groupId, userId, defBookSetId, nowData, version)
        return addNum
    }

    /**
     * Same fill-then-batch-insert pattern as addDefAccount, reading unit_type; an IOException here
     * also aborts the seed.
     */
    @Throws(IOException::class)
    private fun addDefCommodityUnit(groupId: String, userId: String, nowData: String, version: Long) {
        val inputStream = BkApp.appContext.resources.openRawResource(R.raw.unit_type)
        val unitTypeList = BkApp.bkJackson.readValue<MutableList<CommodityUnit>>(inputStream, object : TypeReference<MutableList<CommodityUnit>>() {})
        for (commodityUnit in unitTypeList) {
            commodityUnit.commodityUnitId = UuidUtil.generateUuid()
            commodityUnit.userId = userId
            commodityUnit.groupId = groupId
            commodityUnit.addTime = nowData
            commodityUnit.updateTime = nowData
            commodityUnit.operatorType = 0
            commodityUnit.version = version
        }
        BkDb.getInstance().commodityUnitDao().insert(unitTypeList)
    }

    /**
     * Writes the group, then a member row in bk_group_member and a second one in
     * bk_group_member_new with its own generated id, both for the user under the name 游客; returns
     * the group id used by all later rows.
     */
    private fun addDefGroup(userId: String, nowData: String, version: Long): String {
        //默认分组
        val defGroupId = UuidUtil.generateUuid()
        val defGroup = Group(defGroupId, "默认分组", userId,
                nowData, nowData, version, 0)
        BkDb.getInstance().groupDao().insert(defGroup)

        //默认组成员
        val defGroupMember = GroupMember(defGroupId, userId, null,
                "游客",
                nowData, nowData, version, 0)
        BkDb.getInstance().groupMemberDao().insert(defGroupMember)

        //新的分组成员权限
        val defGroupMemberId = UuidUtil.generateUuid()
        val defGroupMemberNew = GroupMemberNew(defGroupMemberId, defGroupId, userId,
                null, "游客", 1, 1,
                1, 0,
                nowData, nowData, version, 0)
        BkDb.getInstance().groupMemberNewDao().insert(defGroupMemberNew)

        return defGroupId
    }

    /**
     * User and UserVip share the user's generated id, so the VIP row is tied to this user.
     */
    private fun addDefUser(nowData: String): String {
        //默认用户
        val user = User(UuidUtil.generateUuid(), "游客",
                null, "", null, "", "",
                0, nowData, nowData, 0, 1)
        BkDb.getInstance().userDao().insert(user)

        //用户会员等级
        BkDb.getInstance().userVipDao().insert(UserVip(user.userId, 0, "", "", 0, nowData, nowData, 0))

        return user.userId
    }

    /**
     * Takes no version argument; apart from the ids and timestamps, the UserExtra row is built
     * from fixed values.
     */
    private fun addDefUserExtra(userId: String, groupId: String, selectBookSetId: String, selectBookId: String, nowData: String) {
        val userExtra = UserExtra(userId, groupId, selectBookSetId, selectBookId, null,
                1,
                0, 0,
                null, 0,
                nowData, nowData, 0)
        BkDb.getInstance().userExtraDao().insert(userExtra)
    }

    /**
     * 默认仓库
     */
    private fun addDefWarehouse(groupId: String, userId: String, nowData: String, version: Long) {
        val warehouse = Warehouse(UuidUtil.generateUuid(),
                "默认仓库", 0,
                groupId, userId,
                nowData, nowData, version, 0)
        BkDb.getInstance().warehouseDao().insert(warehouse)
    }

    /**
     * The project id comes from java.util.UUID directly rather than UuidUtil; the count returned
     * is always 1.
     */
    private fun addProject(groupId: String, userId: String, defBookSetId: String, nowData: String, version: Long): Int {
        val defProjectId = UUID.randomUUID().toString()
        //设置项目logo
        val project = Project(defProjectId, "默认项目", 0,
                CoverNameProvider.randomCoverName(), null, 1,
                defBookSetId, groupId, userId, nowData, nowData, version, 0)
        BkDb.getInstance().projectDao().insert(project)
        return 1
    }

    /**
     * Copies only name, icon, color and type from the resource template; the id is new, and group,
     * user, book, order and times come from the caller.
     */
    private fun newBillType(type: BillType, groupId: String, userId: String, bookId: String, version: Long, order: Int, nowData: String): BillType {
        return BillType(UuidUtil.generateUuid(),
                type.name, type.icon, type.color, type.type,
                order, groupId, userId, bookId,
                nowData, nowData, version, 0)
    }
}
