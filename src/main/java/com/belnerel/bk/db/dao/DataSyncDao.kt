/*
 * Merges a sync payload from a server into the local Room-style database, one entity table at a
 * time, and then records which sync version was applied. The public entry points hand each list in
 * the payload to a private merge routine. Each routine asks a subclass-supplied query for the
 * local row's update time and then decides between insert, update or skip. Subclasses only supply
 * the per-table update-time lookups. All database access goes through the BkDb singleton's DAOs,
 * so the database must already be opened before any merge runs.
 */
package com.belnerel.bk.db.dao

import app.sync.SyncJsonObject
import app.sync.SyncJsonObject.SyncData
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.bean.net.UserGroupInfo
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.db.table.CommodityUnit
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.GroupMember
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.db.table.Sync
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.db.table.Transfer
import com.belnerel.bk.db.table.User
import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.db.table.UserVip
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.utils.UuidUtil

/**
 * Abstract so that a generated or hand-written subclass can provide the twenty-two local
 * update-time queries. The merge logic here stays shared across all tables, and there is no
 * per-instance state between calls.
 */
abstract class DataSyncDao {

    /**
     * Each query returns the stored updateTime of the row with the given key, or null when no such
     * row exists. The merges treat null as "insert". The returned value is compared as a String,
     * so lexicographic order decides freshness: "0999" < "1000" holds, but "999" < "1000" does
     * not. Local and remote times therefore need the same fixed-width format for the newer-wins
     * rule to pick correctly.
     */
    protected abstract fun queryLocalUserSimple(id: String): String?

    protected abstract fun queryLocalUserExtraSimple(id: String): String?

    protected abstract fun queryLocalUserVipSimple(id: String): String?

    protected abstract fun queryLocalAccountSimple(id: String): String?

    protected abstract fun queryLocalBillTypeSimple(id: String): String?

    protected abstract fun queryLocalCommoditySimple(id: String): String?

    protected abstract fun queryLocalCommodityTypeSimple(id: String): String?

    protected abstract fun queryLocalCommodityUnitSimple(id: String): String?

    protected abstract fun queryLocalGroupSimple(id: String): String?

    protected abstract fun queryLocalGroupMemberSimple(id: String): String?

    protected abstract fun queryLocalGroupMemberNewSimple(id: String): String?

    protected abstract fun queryLocalBookSetSimple(id: String): String?

    protected abstract fun queryLocalBookSimple(id: String): String?

    protected abstract fun queryLocalInventoryRecordSimple(id: String): String?

    protected abstract fun queryLocalLoanSimple(id: String): String?

    protected abstract fun queryLocalProjectSimple(id: String): String?

    protected abstract fun queryLocalRecycleBinSimple(id: String): String?

    protected abstract fun queryLocalTradeSimple(id: String): String?

    protected abstract fun queryLocalTraderSimple(id: String): String?

    protected abstract fun queryLocalTransferSimple(id: String): String?

    protected abstract fun queryLocalWarehouseSimple(id: String): String?

    protected abstract fun queryLocalImageSimple(id: String): String?

    // Each merge inserts records missing locally and updates those whose remote updateTime is newer.
    private fun mergeUser(list: Iterable<User>?) {
        // A null list means the payload omitted this table, so nothing is touched. An empty list
        // also results in no database calls.
        if (list == null) {
            return
        }
        // The DAO is fetched once per call and reused for every item in the list.
        val dao = BkDb.getInstance().userDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            // The lookup key must be the same primary key that the DAO's insert and update use.
            // Otherwise a row would be reported missing and inserted again, or the update would
            // match nothing.
            val localUpdateTime = queryLocalUserSimple(item.userId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                // The `!!` throws a NullPointerException when a remote record has no updateTime
                // and a local copy exists. That exception reaches the caller's try/catch, and
                // items already written in this loop stay written. When the times are equal, or
                // the local copy is newer, the local row is kept unchanged.
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Same insert-or-newer-update pass as mergeUser, keyed by userId on the extra-info table.
     */
    private fun mergeUserExtra(list: Iterable<UserExtra>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().userExtraDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalUserExtraSimple(item.userId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Same pass keyed by userId, so at most one VIP row per user is compared against the remote
     * copy.
     */
    private fun mergeUserVip(list: Iterable<UserVip>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().userVipDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalUserVipSimple(item.userId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Images are matched by imageName rather than a separate id. Two remote images with the same
     * name therefore collapse onto one local row; the second one updates it only if its time sorts
     * later.
     */
    private fun mergeImage(list: Iterable<Image>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().imageDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalImageSimple(item.imageName)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Accounts are matched by their id field.
     */
    private fun mergeAccount(list: Iterable<Account>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().accountDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalAccountSimple(item.id)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Bill types are matched by billId.
     */
    private fun mergeBillType(list: Iterable<BillType>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().billTypeDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalBillTypeSimple(item.billId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Commodities are matched by commodityId.
     */
    private fun mergeCommodity(list: Iterable<Commodity>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().commodityDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalCommoditySimple(item.commodityId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Commodity types are matched by commodityTypeId.
     */
    private fun mergeCommodityType(list: Iterable<CommodityType>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().commodityTypeDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalCommodityTypeSimple(item.commodityTypeId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Commodity units are matched by commodityUnitId.
     */
    private fun mergeCommodityUnit(list: Iterable<CommodityUnit>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().commodityUnitDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalCommodityUnitSimple(item.commodityUnitId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Groups are matched by groupId. mergeUserGroupInfo also calls this with a one-element list
     * for each group it receives.
     */
    private fun mergeGroup(list: Iterable<Group>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().groupDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalGroupSimple(item.groupId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * The local update time is looked up by the item's groupId. Every member item sharing a
     * groupId is compared against that single returned time.
     */
    private fun mergeGroupMember(list: Iterable<GroupMember>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().groupMemberDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalGroupMemberSimple(item.groupId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Group members of this table are matched by groupMemberId. mergeUserGroupInfo also feeds this
     * routine.
     */
    private fun mergeGroupMemberNew(list: Iterable<GroupMemberNew>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().groupMemberNewDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalGroupMemberNewSimple(item.groupMemberId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Book sets are matched by bookSetId.
     */
    private fun mergeBookSet(list: Iterable<BookSet>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().bookSetDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalBookSetSimple(item.bookSetId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Books are matched by bookId.
     */
    private fun mergeBook(list: Iterable<Book>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().bookDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalBookSimple(item.bookId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Inventory records are matched by inventoryRecordId.
     */
    private fun mergeInventoryRecord(list: Iterable<InventoryRecord>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().inventoryRecordDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalInventoryRecordSimple(item.inventoryRecordId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Loans are matched by loanId.
     */
    private fun mergeLoan(list: Iterable<Loan>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().loanDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalLoanSimple(item.loanId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Projects are matched by projectId.
     */
    private fun mergeProject(list: Iterable<Project>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().projectDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalProjectSimple(item.projectId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Recycle-bin entries are matched by recycleBinId. A newer remote entry overwrites the local
     * one the same way as any other table.
     */
    private fun mergeRecycleBin(list: Iterable<RecycleBin>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().recycleBinDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalRecycleBinSimple(item.recycleBinId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Trades are matched by tradeId.
     */
    private fun mergeTrade(list: Iterable<Trade>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().tradeDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalTradeSimple(item.tradeId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Traders are matched by traderId.
     */
    private fun mergeTrader(list: Iterable<Trader>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().traderDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalTraderSimple(item.traderId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Transfers are matched by transferId.
     */
    private fun mergeTransfer(list: Iterable<Transfer>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().transferDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalTransferSimple(item.transferId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Warehouses are matched by warehouseId.
     */
    private fun mergeWarehouse(list: Iterable<Warehouse>?) {
        if (list == null) {
            return
        }
        val dao = BkDb.getInstance().warehouseDao()
        list.forEach { item ->
            val remoteUpdateTime = item.updateTime
            val localUpdateTime = queryLocalWarehouseSimple(item.warehouseId)
            if (localUpdateTime == null) {
                dao.insert(item)
            } else {
                if (localUpdateTime < remoteUpdateTime!!) {
                    dao.update(item)
                }
            }
        }
    }

    /**
     * Returns true only when every table merge and the Sync insert finish without an exception. If
     * any step throws, the error is logged and false is returned. Nothing in this method undoes
     * rows that earlier merges in the sequence already wrote, so a failure at the trade list
     * leaves users, groups and books merged. userId and groupId are used only for the Sync record.
     */
    open fun mergeSyncJsonObject(userId: String, groupId: String, obj: SyncJsonObject): Boolean {
        // A missing syncData is replaced by a fresh SyncData. This lets the sequence still run and
        // reach the Sync insert instead of failing on null. Any list left null in it is skipped by
        // its merge routine.
        val syncData = obj.syncData ?: SyncData()
        try {
            // Tables are merged in a fixed order: users, then groups and members, books, projects,
            // trades, and the rest, with inventory records last. Changing the order changes which
            // tables are already written when a later one throws.
            mergeUser(syncData.userList)
            mergeUserExtra(syncData.userExtraList)
            mergeUserVip(syncData.userVipList)
            mergeGroup(syncData.groupList)
            mergeGroupMember(syncData.groupMemberList)
            mergeGroupMemberNew(syncData.groupMemberNewList)
            mergeBookSet(syncData.bookSetList)
            mergeBook(syncData.bookList)
            mergeProject(syncData.projectList)
            mergeTrade(syncData.tradeList)
            mergeBillType(syncData.billTypeList)
            mergeTrader(syncData.traderList)
            mergeImage(syncData.imageList)
            mergeRecycleBin(syncData.recycleBinList)
            mergeAccount(syncData.accountList)
            mergeTransfer(syncData.transferList)
            mergeLoan(syncData.loanList)
            mergeWarehouse(syncData.warehouseList)
            mergeCommodity(syncData.commodityList)
            mergeCommodityType(syncData.commodityTypeList)
            mergeCommodityUnit(syncData.commodityUnitList)
            mergeInventoryRecord(syncData.inventoryRecordList)
            // Runs only after all merges succeeded, so a Sync row marks a version whose data was
            // fully applied. A new UUID is generated each time, so every successful call adds a
            // row rather than replacing the previous one for this user and group.
            BkDb.getInstance().syncDao().insert(Sync(UuidUtil.generateUuid(), userId, groupId, obj.syncVersion))
        } catch (e: Exception) {
            // The exception is logged and then turned into the false result.
            LogUtils.e("mergeSyncJsonObject failed->", e)
            return false
        }
        return true
    }

    /**
     * Merges the group-related parts of each UserGroupInfo in list order: the group, its members,
     * book sets, books and projects. Unlike mergeSyncJsonObject, this writes no Sync row and
     * returns nothing.
     */
    open fun mergeUserGroupInfo(userGroupInfoList: List<UserGroupInfo>) {
        try {
            // One exception stops the whole loop, so infos after the failing one are not merged.
            // Infos before it stay merged.
            userGroupInfoList.forEach {
                // The single group is wrapped in a list so it can reuse the same per-item compare
                // logic as the batch merges.
                mergeGroup(mutableListOf(it.group))
                mergeGroupMemberNew(it.groupMemberNews)
                mergeBookSet(it.bookSets)
                mergeBook(it.books)
                mergeProject(it.projects)
            }
        } catch (e: java.lang.Exception) {
            // The failure is only logged. The caller cannot tell whether all, some or none of the
            // infos were applied.
            LogUtils.e("mergeUserGroupInfo failed->", e)
        }
    }

}
