/*
 * Declares the Room database that all local data goes through. Each abstract method hands out the
 * DAO for one area (users, groups, books, trades, stock, accounts, sync and so on), and Room
 * supplies the method bodies. The single instance lives in the companion object and is built from
 * BkApp.appContext when the companion is first loaded, so BkApp.appContext must be set before any
 * code touches BkDb. Kotlin callers use instance, and Java callers use either the field or
 * getInstance().
 */
package com.belnerel.bk.db

import androidx.room.Room
import androidx.room.RoomDatabase
import com.belnerel.bk.BkApp
import com.belnerel.bk.db.dao.AccountDao
import com.belnerel.bk.db.dao.BillTypeDao
import com.belnerel.bk.db.dao.BookDao
import com.belnerel.bk.db.dao.BookSetDao
import com.belnerel.bk.db.dao.CommodityDao
import com.belnerel.bk.db.dao.CommodityTypeDao
import com.belnerel.bk.db.dao.CommodityUnitDao
import com.belnerel.bk.db.dao.DataSyncDao
import com.belnerel.bk.db.dao.GroupDao
import com.belnerel.bk.db.dao.GroupMemberDao
import com.belnerel.bk.db.dao.GroupMemberNewDao
import com.belnerel.bk.db.dao.ImageDao
import com.belnerel.bk.db.dao.InventoryRecordDao
import com.belnerel.bk.db.dao.LoanDao
import com.belnerel.bk.db.dao.ProjectDao
import com.belnerel.bk.db.dao.RecycleBinDao
import com.belnerel.bk.db.dao.SyncDao
import com.belnerel.bk.db.dao.TradeDao
import com.belnerel.bk.db.dao.TraderDao
import com.belnerel.bk.db.dao.TransferDao
import com.belnerel.bk.db.dao.UserDao
import com.belnerel.bk.db.dao.UserExtraDao
import com.belnerel.bk.db.dao.UserVipDao
import com.belnerel.bk.db.dao.WarehouseDao

/**
 * The app's local database, file bk.db; BkDb_Impl holds its schema (version 12).
 */
abstract class BkDb : RoomDatabase() {

    abstract fun userDao(): UserDao

    abstract fun groupDao(): GroupDao

    abstract fun groupMemberDao(): GroupMemberDao

    abstract fun groupMemberNewDao(): GroupMemberNewDao

    abstract fun bookDao(): BookDao

    abstract fun bookSetDao(): BookSetDao

    abstract fun tradeDao(): TradeDao

    abstract fun billTypeDao(): BillTypeDao

    abstract fun commodityDao(): CommodityDao

    abstract fun commodityTypeDao(): CommodityTypeDao

    abstract fun warehouseDao(): WarehouseDao

    abstract fun commodityUnitDao(): CommodityUnitDao

    abstract fun inventoryRecordDao(): InventoryRecordDao

    abstract fun loanDao(): LoanDao

    abstract fun imageDao(): ImageDao

    abstract fun traderDao(): TraderDao

    /**
     * Returns the AccountDao, whose implementation reads and writes bk_account rows.
     */
    abstract fun accountDao(): AccountDao

    abstract fun transferDao(): TransferDao

    abstract fun syncDao(): SyncDao

    abstract fun recycleBinDao(): RecycleBinDao

    abstract fun projectDao(): ProjectDao

    abstract fun userExtraDao(): UserExtraDao

    abstract fun userVipDao(): UserVipDao

    abstract fun dataSyncDao(): DataSyncDao

    /**
     * The companion's initialiser runs once, when the class first loads, so the builder reads
     * BkApp.appContext at that moment and never again.
     */
    companion object {
        /**
         * Opened once, on first use. The DAOs are called from the main thread as well.
         */
        @JvmField
        val instance: BkDb = Room.databaseBuilder(BkApp.appContext, BkDb::class.java, "bk.db")
                .allowMainThreadQueries()
                .build()

        /**
         * Lets Java code call BkDb.getInstance(); it returns the same object as the instance
         * field.
         */
        @JvmStatic
        fun getInstance(): BkDb = instance
    }
}
