/*
 * Implements the Room database behind the app's 23 bk_ tables. It creates, drops, checks and
 * empties their SQLite schema, and it hands out one lazily built DAO implementation for each DAO
 * interface. RoomDatabase calls createOpenHelper while it is being set up. The RoomOpenHelper
 * built there runs createAllTables on a new file, dropAllTables on destructive migration, and
 * onValidateSchema to compare the live tables with the expected column, nullability, default and
 * index descriptions. onOpen stores the connection and starts the InvalidationTracker, which
 * watches the same 23 table names. The 24 DAO getters share one lock on this object, and
 * clearAllTables deletes all rows in one transaction, then checkpoints and vacuums.
 */
package com.belnerel.bk.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;
import androidx.room.InvalidationTracker;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.belnerel.bk.db.dao.AccountDao;
import com.belnerel.bk.db.dao.AccountDao_Impl;
import com.belnerel.bk.db.dao.BillTypeDao;
import com.belnerel.bk.db.dao.BillTypeDao_Impl;
import com.belnerel.bk.db.dao.BookDao;
import com.belnerel.bk.db.dao.BookDao_Impl;
import com.belnerel.bk.db.dao.BookSetDao;
import com.belnerel.bk.db.dao.BookSetDao_Impl;
import com.belnerel.bk.db.dao.CommodityDao;
import com.belnerel.bk.db.dao.CommodityDao_Impl;
import com.belnerel.bk.db.dao.CommodityTypeDao;
import com.belnerel.bk.db.dao.CommodityTypeDao_Impl;
import com.belnerel.bk.db.dao.CommodityUnitDao;
import com.belnerel.bk.db.dao.CommodityUnitDao_Impl;
import com.belnerel.bk.db.dao.DataSyncDao;
import com.belnerel.bk.db.dao.DataSyncDao_Impl;
import com.belnerel.bk.db.dao.GroupDao;
import com.belnerel.bk.db.dao.GroupDao_Impl;
import com.belnerel.bk.db.dao.GroupMemberDao;
import com.belnerel.bk.db.dao.GroupMemberDao_Impl;
import com.belnerel.bk.db.dao.GroupMemberNewDao;
import com.belnerel.bk.db.dao.GroupMemberNewDao_Impl;
import com.belnerel.bk.db.dao.ImageDao;
import com.belnerel.bk.db.dao.ImageDao_Impl;
import com.belnerel.bk.db.dao.InventoryRecordDao;
import com.belnerel.bk.db.dao.InventoryRecordDao_Impl;
import com.belnerel.bk.db.dao.LoanDao;
import com.belnerel.bk.db.dao.LoanDao_Impl;
import com.belnerel.bk.db.dao.ProjectDao;
import com.belnerel.bk.db.dao.ProjectDao_Impl;
import com.belnerel.bk.db.dao.RecycleBinDao;
import com.belnerel.bk.db.dao.RecycleBinDao_Impl;
import com.belnerel.bk.db.dao.SyncDao;
import com.belnerel.bk.db.dao.SyncDao_Impl;
import com.belnerel.bk.db.dao.TradeDao;
import com.belnerel.bk.db.dao.TradeDao_Impl;
import com.belnerel.bk.db.dao.TraderDao;
import com.belnerel.bk.db.dao.TraderDao_Impl;
import com.belnerel.bk.db.dao.TransferDao;
import com.belnerel.bk.db.dao.TransferDao_Impl;
import com.belnerel.bk.db.dao.UserDao;
import com.belnerel.bk.db.dao.UserDao_Impl;
import com.belnerel.bk.db.dao.UserExtraDao;
import com.belnerel.bk.db.dao.UserExtraDao_Impl;
import com.belnerel.bk.db.dao.UserVipDao;
import com.belnerel.bk.db.dao.UserVipDao_Impl;
import com.belnerel.bk.db.dao.WarehouseDao;
import com.belnerel.bk.db.dao.WarehouseDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.util.TableInfo;

public final class BkDb_Impl extends BkDb {
  /**
   * Cached UserDao_Impl; it stays null until userDao() first runs. It is volatile so that the
   * unlocked null check in the getter sees an instance written by another thread under the lock.
   */
  private volatile UserDao _userDao;

  /**
   * Cached GroupDao_Impl, written once inside groupDao() under the lock on this object and read
   * without the lock afterwards.
   */
  private volatile GroupDao _groupDao;

  /**
   * Cached GroupMemberDao_Impl for groupMemberDao(); null means not built yet, never "absent",
   * because the getter always fills it before returning.
   */
  private volatile GroupMemberDao _groupMemberDao;

  /**
   * Cached GroupMemberNewDao_Impl, kept apart from the bk_group_member DAO field;
   * groupMemberNewDao() builds it on first use.
   */
  private volatile GroupMemberNewDao _groupMemberNewDao;

  /**
   * Cached BookDao_Impl, filled by bookDao(); volatile for the same unlocked fast-path read as the
   * other DAO fields.
   */
  private volatile BookDao _bookDao;

  /**
   * Cached BookSetDao_Impl for bookSetDao(); one instance is shared by every caller of this
   * database object.
   */
  private volatile BookSetDao _bookSetDao;

  /**
   * Cached TradeDao_Impl, created lazily by tradeDao() under the lock on this object.
   */
  private volatile TradeDao _tradeDao;

  /**
   * Cached BillTypeDao_Impl for billTypeDao(); it stays null until that getter runs for the first
   * time.
   */
  private volatile BillTypeDao _billTypeDao;

  /**
   * Cached CommodityDao_Impl, built on the first commodityDao() call and returned unchanged
   * afterwards.
   */
  private volatile CommodityDao _commodityDao;

  /**
   * Cached CommodityTypeDao_Impl for commodityTypeDao(); like the other fields, it is never reset
   * once set.
   */
  private volatile CommodityTypeDao _commodityTypeDao;

  /**
   * Cached WarehouseDao_Impl, written once by warehouseDao() inside the synchronized block.
   */
  private volatile WarehouseDao _warehouseDao;

  /**
   * Cached CommodityUnitDao_Impl for commodityUnitDao(), read without locking once it is non-null.
   */
  private volatile CommodityUnitDao _commodityUnitDao;

  /**
   * Cached InventoryRecordDao_Impl, built lazily by inventoryRecordDao().
   */
  private volatile InventoryRecordDao _inventoryRecordDao;

  /**
   * Cached LoanDao_Impl for loanDao(); volatile so that a thread that did not build it still sees
   * the finished object.
   */
  private volatile LoanDao _loanDao;

  /**
   * Cached ImageDao_Impl, created on the first imageDao() call.
   */
  private volatile ImageDao _imageDao;

  /**
   * Cached TraderDao_Impl for traderDao(), shared by all callers after the first.
   */
  private volatile TraderDao _traderDao;

  /**
   * Cached AccountDao_Impl, written once by accountDao() under the lock on this object.
   */
  private volatile AccountDao _accountDao;

  /**
   * Cached TransferDao_Impl for transferDao(); it stays null until that getter runs.
   */
  private volatile TransferDao _transferDao;

  /**
   * Cached SyncDao_Impl, built lazily by syncDao().
   */
  private volatile SyncDao _syncDao;

  /**
   * Cached RecycleBinDao_Impl for recycleBinDao(), never replaced once assigned.
   */
  private volatile RecycleBinDao _recycleBinDao;

  /**
   * Cached ProjectDao_Impl, created on the first projectDao() call.
   */
  private volatile ProjectDao _projectDao;

  /**
   * Cached UserExtraDao_Impl for userExtraDao(), read without locking after the first build.
   */
  private volatile UserExtraDao _userExtraDao;

  /**
   * Cached UserVipDao_Impl, written once by userVipDao().
   */
  private volatile UserVipDao _userVipDao;

  /**
   * Cached DataSyncDao_Impl for dataSyncDao(). No table named for it appears in the tracker list
   * or the schema; the field only caches whatever the getter builds.
   */
  private volatile DataSyncDao _dataSyncDao;

  /**
   * Builds the tracker that Room uses to tell observers when a table's rows change. Both maps are
   * empty because the schema created here has no virtual (shadow-table) tables and no views, so
   * each listed name maps only to itself. The name list must cover every table that queries may
   * observe: a table missing from it would never trigger invalidation, so observers of it would
   * keep stale results.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Capacity 0 because no entries are ever added; an FTS table would need its shadow table
    // mapped here.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Empty because createAllTables defines no views, so no view has to be mapped to the tables it
    // reads.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The 23 names match the tables in createAllTables and the same order is used in dropAllTables
    // and clearAllTables. room_master_table is deliberately absent because it holds schema
    // bookkeeping, not app data.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "bk_user","bk_group","bk_group_member","bk_book","bk_book_set","bk_trade","bk_trader","bk_bill_type","bk_image","bk_sync","bk_recycle_bin","bk_project","bk_user_extra","bk_user_vip","bk_account","bk_transfer","bk_loan","bk_warehouse","bk_commodity","bk_commodity_type","bk_commodity_unit","bk_inventory_record","bk_group_member_new");
  }

  /**
   * Wires the schema delegate into an open helper. RoomOpenHelper wraps the callbacks defined
   * below: table creation, dropping, migration hooks and validation. It is then passed as the
   * callback of a SupportSQLiteOpenHelper.Configuration, and the factory from the caller's
   * configuration turns that into the helper Room uses for every connection.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(12) declares schema version 12, which RoomOpenHelper compares with the file's
    // stored version to decide whether migrations run. The first string after the delegate is the
    // identity hash and must equal the value createAllTables writes into room_master_table; the
    // second is a legacy hash that RoomOpenHelper also accepts when it checks that table. If the
    // stored value matches neither, opening fails instead of running against a schema this class
    // does not describe.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(12) {
      // Runs on a brand-new file and after a destructive drop. Every statement uses IF NOT EXISTS,
      // so running it against a file that already has some of these tables or indices does not
      // throw. None of the tables declares a REFERENCES clause, so the creation order carries no
      // foreign-key dependency.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // bk_user is keyed by the text user_id. nickname, mobile and icon are its only nullable
        // columns, so an insert with a null gender, location or birthday fails the NOT NULL check.
        // Its 12 columns must match the 12 entries onValidateSchema expects.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_user` (`user_id` TEXT NOT NULL, `nickname` TEXT, `mobile` TEXT, `gender` TEXT NOT NULL, `icon` TEXT, `location` TEXT NOT NULL, `birthday` TEXT NOT NULL, `register_type` INTEGER NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `operator_type` INTEGER NOT NULL, `user_is_visitor` INTEGER NOT NULL, PRIMARY KEY(`user_id`))");
        // Unique index on the primary-key column. onValidateSchema expects exactly this name with
        // unique=true, so renaming or dropping it here would make validation fail on the next
        // open.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bk_user_user_id` ON `bk_user` (`user_id`)");
        // bk_group has 7 columns, all NOT NULL, keyed by group_id, with no secondary index;
        // validation therefore expects an empty index set for it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_group` (`group_id` TEXT NOT NULL, `group_name` TEXT NOT NULL, `admin_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`group_id`))");
        // bk_group_member uses group_id alone as its primary key, so the table can hold at most
        // one row per group_id whatever member_id is. Only member_icon and member_name may be
        // null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_group_member` (`group_id` TEXT NOT NULL, `member_id` TEXT NOT NULL, `member_icon` TEXT, `member_name` TEXT, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`group_id`))");
        // bk_book has 13 columns, and memo is the only nullable one; book_set_id, group_id and
        // user_id are plain text columns with no foreign-key constraint tying them to other
        // tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_book` (`book_id` TEXT NOT NULL, `name` TEXT NOT NULL, `memo` TEXT, `cover` TEXT NOT NULL, `order_num` INTEGER NOT NULL, `book_type_id` TEXT NOT NULL, `book_set_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`book_id`))");
        // Unique index on book_id, which validation checks by name and uniqueness just like the
        // user index.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bk_book_book_id` ON `bk_book` (`book_id`)");
        // bk_book_set has 8 columns, all NOT NULL, keyed by book_set_id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_book_set` (`book_set_id` TEXT NOT NULL, `name` TEXT NOT NULL, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`book_set_id`))");
        // Unique index on book_set_id, expected by the bk_book_set validation block.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bk_book_set_book_set_id` ON `bk_book_set` (`book_set_id`)");
        // bk_trade has 20 columns; money is REAL and NOT NULL, while pay_type_id, memo, type_id,
        // trader_id and project_id are the five nullable text columns. It is the only table here
        // with more than one secondary index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_trade` (`trade_id` TEXT NOT NULL, `money` REAL NOT NULL, `trade_type` INTEGER NOT NULL, `pay_type_id` TEXT, `date` TEXT NOT NULL, `memo` TEXT, `book_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `type` INTEGER NOT NULL, `type_id` TEXT, `bill_type_id` TEXT NOT NULL, `trader_id` TEXT, `state` INTEGER NOT NULL, `project_id` TEXT, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, `verify_state` INTEGER NOT NULL, PRIMARY KEY(`trade_id`))");
        // Unique index on the primary-key column trade_id, as the pattern for the other keyed
        // tables.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bk_trade_trade_id` ON `bk_trade` (`trade_id`)");
        // Non-unique index that lets SQLite serve range filters or ordering on money without
        // scanning every trade row.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_bk_trade_money` ON `bk_trade` (`money`)");
        // Non-unique index on date. The column is TEXT, so range lookups through it compare by
        // text order, not by numeric value.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_bk_trade_date` ON `bk_trade` (`date`)");
        // Composite index on (type, type_id). SQLite can use it for lookups on type alone or on
        // type plus type_id, but not for type_id alone, because type is the leading column.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_bk_trade_type_type_id` ON `bk_trade` (`type`, `type_id`)");
        // bk_trader has 15 columns. Here gender is INTEGER, unlike the TEXT gender in bk_user, and
        // phone, user_avatar, memo, birthday and wei_xin may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_trader` (`trader_id` TEXT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT, `user_avatar` TEXT, `memo` TEXT, `gender` INTEGER NOT NULL, `trader_type` INTEGER NOT NULL, `birthday` TEXT, `wei_xin` TEXT, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`trader_id`))");
        // Unique index on trader_id, checked by the bk_trader validation block.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bk_trader_trader_id` ON `bk_trader` (`trader_id`)");
        // bk_bill_type is keyed by bill_id rather than a bill_type_id column, and all 13 of its
        // columns are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_bill_type` (`bill_id` TEXT NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `color` TEXT NOT NULL, `type` INTEGER NOT NULL, `order_num` INTEGER NOT NULL, `group_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `book_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`bill_id`))");
        // Unique index on bill_id; its name must match index_bk_bill_type_bill_id in validation.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bk_bill_type_bill_id` ON `bk_bill_type` (`bill_id`)");
        // bk_image is keyed by image_name. All 9 columns are NOT NULL, including foreign_id and
        // the integer upload_state.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_image` (`image_name` TEXT NOT NULL, `foreign_id` TEXT NOT NULL, `upload_state` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`image_name`))");
        // Unique index on image_name, expected by the bk_image validation block.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bk_image_image_name` ON `bk_image` (`image_name`)");
        // bk_sync has only 4 columns and no add_time, version or operator_type. sync_time is
        // stored as INTEGER, not as TEXT like the time columns of other tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_sync` (`sync_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `sync_time` INTEGER NOT NULL, PRIMARY KEY(`sync_id`))");
        // bk_recycle_bin has 9 NOT NULL columns; type and type_id are stored as a pair of plain
        // values with no constraint linking them to another table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_recycle_bin` (`recycle_bin_id` TEXT NOT NULL, `type` INTEGER NOT NULL, `type_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`recycle_bin_id`))");
        // Unique index on recycle_bin_id, checked by name in validation.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bk_recycle_bin_recycle_bin_id` ON `bk_recycle_bin` (`recycle_bin_id`)");
        // bk_project has 13 columns; memo is the only nullable one, and it carries a book_set_id
        // alongside group_id and user_id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_project` (`project_id` TEXT NOT NULL, `project_name` TEXT NOT NULL, `project_state` INTEGER NOT NULL, `cover` TEXT NOT NULL, `memo` TEXT, `order_num` INTEGER NOT NULL, `book_set_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`project_id`))");
        // Unique index on project_id, matching the bk_project validation entry.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bk_project_project_id` ON `bk_project` (`project_id`)");
        // bk_user_extra is the only table with DEFAULT clauses. An INSERT that omits curr_type and
        // use_commodity stores 1 for each, and omitting use_commodity_type stores 0. The
        // validation entries for these columns carry the same defaults, as the strings "1", "1"
        // and "0", so changing a default here needs the matching change there.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_user_extra` (`user_id` TEXT NOT NULL, `curr_group_id` TEXT NOT NULL, `curr_book_set_id` TEXT NOT NULL, `curr_book_id` TEXT NOT NULL, `curr_project_id` TEXT, `curr_type` INTEGER NOT NULL DEFAULT 1, `use_commodity` INTEGER NOT NULL DEFAULT 1, `use_commodity_type` INTEGER NOT NULL DEFAULT 0, `digital_pwd` TEXT, `open_fingerprint_pwd` INTEGER NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`user_id`))");
        // bk_user_vip is keyed by user_id, so the table holds at most one VIP row per user id; it
        // has no version column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_user_vip` (`user_id` TEXT NOT NULL, `vip_type` INTEGER NOT NULL, `start_time` TEXT NOT NULL, `end_time` TEXT NOT NULL, `has_receive` INTEGER NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`user_id`))");
        // bk_account is keyed by the text column id, while account_id is a separate NOT NULL
        // column with no unique index, so two rows may share an account_id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_account` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `name` TEXT NOT NULL, `memo` TEXT, `account_type_id` TEXT NOT NULL, `account_type_icon` TEXT NOT NULL, `account_type_name` TEXT NOT NULL, `order_num` INTEGER NOT NULL, `type` INTEGER NOT NULL, `bill_day` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // bk_transfer needs money as NOT NULL REAL, but fee and fee_type are nullable, so a
        // transfer row can exist with no fee recorded.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_transfer` (`transfer_id` TEXT NOT NULL, `account_out_id` TEXT NOT NULL, `account_in_id` TEXT NOT NULL, `money` REAL NOT NULL, `fee` REAL, `fee_type` INTEGER, `date` TEXT NOT NULL, `memo` TEXT, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`transfer_id`))");
        // bk_loan has 19 columns. time, time_type, end_time, rate and rate_type are nullable, and
        // rate is stored as TEXT while money is REAL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_loan` (`loan_id` TEXT NOT NULL, `trader_id` TEXT NOT NULL, `money` REAL NOT NULL, `account_id` TEXT NOT NULL, `type` INTEGER NOT NULL, `start_time` TEXT NOT NULL, `time` INTEGER, `time_type` INTEGER, `end_time` TEXT, `state` INTEGER NOT NULL, `memo` TEXT, `rate` TEXT, `rate_type` INTEGER, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`loan_id`))");
        // bk_warehouse has 9 NOT NULL columns keyed by warehouse_id and no secondary index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_warehouse` (`warehouse_id` TEXT NOT NULL, `name` TEXT NOT NULL, `order_num` INTEGER NOT NULL, `group_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`warehouse_id`))");
        // bk_commodity has 18 columns; price_in is NOT NULL, while price_out, specification and
        // memo may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_commodity` (`commodity_id` TEXT NOT NULL, `name` TEXT NOT NULL, `price_in` REAL NOT NULL, `price_out` REAL, `commodity_type_id` TEXT NOT NULL, `unit_id` TEXT NOT NULL, `warehouse_id` TEXT NOT NULL, `same_commodity_id` TEXT NOT NULL, `state` INTEGER NOT NULL, `is_common_use` INTEGER NOT NULL, `specification` TEXT, `memo` TEXT, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`commodity_id`))");
        // bk_commodity_type has 9 columns and carries a NOT NULL warehouse_id, so each type row
        // names a warehouse.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_commodity_type` (`commodity_type_id` TEXT NOT NULL, `name` TEXT NOT NULL, `warehouse_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`commodity_type_id`))");
        // bk_commodity_unit has 8 NOT NULL columns keyed by commodity_unit_id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_commodity_unit` (`commodity_unit_id` TEXT NOT NULL, `name` TEXT NOT NULL, `group_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`commodity_unit_id`))");
        // bk_inventory_record has 17 columns. amount is NOT NULL REAL, while trade_id,
        // same_group_id, date, type_id and memo are nullable, so a record need not refer to a
        // trade.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_inventory_record` (`inventory_record_id` TEXT NOT NULL, `warehouse_id` TEXT NOT NULL, `commodity_id` TEXT NOT NULL, `amount` REAL NOT NULL, `trade_id` TEXT, `same_group_id` TEXT, `date` TEXT, `type` INTEGER NOT NULL, `type_id` TEXT, `memo` TEXT, `verify_state` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`inventory_record_id`))");
        // bk_group_member_new has its own key group_member_id, so unlike bk_group_member it can
        // hold several rows with the same group_id. The four integer permission columns are NOT
        // NULL with no defaults.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bk_group_member_new` (`group_member_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `member_id` TEXT NOT NULL, `member_icon` TEXT, `member_name` TEXT, `has_bk_authority` INTEGER NOT NULL, `query_other_member_trade` INTEGER NOT NULL, `update_other_member_trade` INTEGER NOT NULL, `bk_verify` INTEGER NOT NULL, `add_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `version` INTEGER NOT NULL, `operator_type` INTEGER NOT NULL, PRIMARY KEY(`group_member_id`))");
        // Bookkeeping table read by RoomOpenHelper. It is not listed in dropAllTables,
        // clearAllTables or the tracker, so it survives all three.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE rewrites the row with key 42, so repeated calls leave a single row.
        // The stored string must equal the identity hash passed to RoomOpenHelper, or the next
        // open fails the identity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '872301403d686d134efa6b04b80d65a1')");
      }

      // Drops the 23 app tables and then tells each registered callback about the destructive
      // migration. room_master_table is left in place. Because no table declares a foreign key,
      // the drop order does not matter.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `bk_user`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_group`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_group_member`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_book`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_book_set`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_trade`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_trader`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_bill_type`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_image`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_sync`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_recycle_bin`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_project`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_user_extra`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_user_vip`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_account`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_transfer`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_loan`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_warehouse`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_commodity`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_commodity_type`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_commodity_unit`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_inventory_record`");
        _db.execSQL("DROP TABLE IF EXISTS `bk_group_member_new`");
        // mCallbacks may be null when no callback was registered; in that case the drops still
        // happen and no callback runs.
        if (mCallbacks != null) {
          // The size is read once before the loop, and indexed access avoids creating an iterator;
          // a callback added during the loop would not be visited.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Runs after every DROP, so callbacks see a database with no app tables left.
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called once the tables exist on a new file; it only forwards the connection to each
      // registered callback in list order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after creation or migration.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored first, so that the tracker set-up and any callback that reaches the database
        // through this object already see the open connection.
        mDatabase = _db;
        // Prepares change tracking on this connection before callbacks run, so writes a callback
        // makes are already tracked for observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Callbacks run last, after mDatabase and the tracker are ready.
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Before migrations run, removes the triggers Room keeps for FTS content sync, so that
      // migration steps altering tables do not trip over them.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Left empty: none of the steps in onPreMigrate needs undoing after migration, and no
      // content-sync triggers are recreated here.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks the live schema table by table in a fixed order. For each table it builds the
      // expected TableInfo, reads the real one with TableInfo.read and compares them. The first
      // mismatch returns a failed result naming that table, the expected shape and the found
      // shape, so later tables are not checked at all. Success needs all 23 tables to match.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected bk_user columns. The map capacity, 12, equals the number of put calls. In each
        // Column the boolean is NOT NULL, the next int is the position in the primary key (1 for
        // the sole key column, 0 otherwise), and the string is the default value, null when the
        // column has none.
        final HashMap<String, TableInfo.Column> _columnsBkUser = new HashMap<String, TableInfo.Column>(12);
        // user_id is the only bk_user column with key position 1, matching PRIMARY KEY(`user_id`)
        // in createAllTables.
        _columnsBkUser.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        // nickname is flagged nullable (false), like the nullable nickname column in the CREATE
        // statement; flipping either side alone breaks validation.
        _columnsBkUser.put("nickname", new TableInfo.Column("nickname", "TEXT", false, 0, null, 1));
        _columnsBkUser.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0, null, 1));
        _columnsBkUser.put("gender", new TableInfo.Column("gender", "TEXT", true, 0, null, 1));
        _columnsBkUser.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, 1));
        _columnsBkUser.put("location", new TableInfo.Column("location", "TEXT", true, 0, null, 1));
        _columnsBkUser.put("birthday", new TableInfo.Column("birthday", "TEXT", true, 0, null, 1));
        _columnsBkUser.put("register_type", new TableInfo.Column("register_type", "INTEGER", true, 0, null, 1));
        _columnsBkUser.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkUser.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkUser.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        _columnsBkUser.put("user_is_visitor", new TableInfo.Column("user_is_visitor", "INTEGER", true, 0, null, 1));
        // Empty foreign-key set, matching the absence of REFERENCES clauses in the bk_user CREATE
        // statement.
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkUser = new HashSet<TableInfo.Index>(1);
        // Expected unique index on user_id; the name and uniqueness must match the CREATE INDEX
        // statement exactly.
        _indicesBkUser.add(new TableInfo.Index("index_bk_user_user_id", true, Arrays.asList("user_id")));
        // Expected description of bk_user, combining the columns, foreign keys and indices built
        // above.
        final TableInfo _infoBkUser = new TableInfo("bk_user", _columnsBkUser, _foreignKeysBkUser, _indicesBkUser);
        // Reads the table's real columns, foreign keys and indices from the open database so the
        // two can be compared.
        final TableInfo _existingBkUser = TableInfo.read(_db, "bk_user");
        // Any difference, such as a changed type, nullability, default or index, makes the
        // descriptions unequal and ends validation here.
        if (!_infoBkUser.equals(_existingBkUser)) {
          // The message starts with the table name and the entity class name, then prints the
          // expected and found descriptions on separate lines. For example, a bk_user whose
          // nickname became NOT NULL would show nullable in Expected and NOT NULL in Found.
          return new RoomOpenHelper.ValidationResult(false, "bk_user(com.belnerel.bk.db.table.User).\n"
                  + " Expected:\n" + _infoBkUser + "\n"
                  + " Found:\n" + _existingBkUser);
        }
        // bk_group expects 7 columns with group_id as the key and no index at all, so an extra
        // index on the live table would fail the comparison.
        final HashMap<String, TableInfo.Column> _columnsBkGroup = new HashMap<String, TableInfo.Column>(7);
        _columnsBkGroup.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 1, null, 1));
        _columnsBkGroup.put("group_name", new TableInfo.Column("group_name", "TEXT", true, 0, null, 1));
        _columnsBkGroup.put("admin_id", new TableInfo.Column("admin_id", "TEXT", true, 0, null, 1));
        _columnsBkGroup.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkGroup.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkGroup.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkGroup.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkGroup = new TableInfo("bk_group", _columnsBkGroup, _foreignKeysBkGroup, _indicesBkGroup);
        // Reads the live bk_group shape for the comparison in the next line.
        final TableInfo _existingBkGroup = TableInfo.read(_db, "bk_group");
        if (!_infoBkGroup.equals(_existingBkGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_group(com.belnerel.bk.db.table.Group).\n"
                  + " Expected:\n" + _infoBkGroup + "\n"
                  + " Found:\n" + _existingBkGroup);
        }
        // bk_group_member expects group_id alone at key position 1, with member_id as an ordinary
        // NOT NULL column, mirroring the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsBkGroupMember = new HashMap<String, TableInfo.Column>(8);
        _columnsBkGroupMember.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 1, null, 1));
        _columnsBkGroupMember.put("member_id", new TableInfo.Column("member_id", "TEXT", true, 0, null, 1));
        _columnsBkGroupMember.put("member_icon", new TableInfo.Column("member_icon", "TEXT", false, 0, null, 1));
        _columnsBkGroupMember.put("member_name", new TableInfo.Column("member_name", "TEXT", false, 0, null, 1));
        _columnsBkGroupMember.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkGroupMember.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkGroupMember.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkGroupMember.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkGroupMember = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkGroupMember = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkGroupMember = new TableInfo("bk_group_member", _columnsBkGroupMember, _foreignKeysBkGroupMember, _indicesBkGroupMember);
        final TableInfo _existingBkGroupMember = TableInfo.read(_db, "bk_group_member");
        if (!_infoBkGroupMember.equals(_existingBkGroupMember)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_group_member(com.belnerel.bk.db.table.GroupMember).\n"
                  + " Expected:\n" + _infoBkGroupMember + "\n"
                  + " Found:\n" + _existingBkGroupMember);
        }
        // bk_book expects 13 columns; memo is the only one flagged nullable, matching the CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsBkBook = new HashMap<String, TableInfo.Column>(13);
        _columnsBkBook.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, 1));
        _columnsBkBook.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBkBook.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
        _columnsBkBook.put("cover", new TableInfo.Column("cover", "TEXT", true, 0, null, 1));
        _columnsBkBook.put("order_num", new TableInfo.Column("order_num", "INTEGER", true, 0, null, 1));
        _columnsBkBook.put("book_type_id", new TableInfo.Column("book_type_id", "TEXT", true, 0, null, 1));
        _columnsBkBook.put("book_set_id", new TableInfo.Column("book_set_id", "TEXT", true, 0, null, 1));
        _columnsBkBook.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkBook.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkBook.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkBook.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkBook.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkBook.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkBook = new HashSet<TableInfo.ForeignKey>(0);
        // Capacity 1 for the single unique index on book_id.
        final HashSet<TableInfo.Index> _indicesBkBook = new HashSet<TableInfo.Index>(1);
        _indicesBkBook.add(new TableInfo.Index("index_bk_book_book_id", true, Arrays.asList("book_id")));
        final TableInfo _infoBkBook = new TableInfo("bk_book", _columnsBkBook, _foreignKeysBkBook, _indicesBkBook);
        final TableInfo _existingBkBook = TableInfo.read(_db, "bk_book");
        if (!_infoBkBook.equals(_existingBkBook)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_book(com.belnerel.bk.db.table.Book).\n"
                  + " Expected:\n" + _infoBkBook + "\n"
                  + " Found:\n" + _existingBkBook);
        }
        // bk_book_set expects 8 NOT NULL columns plus one unique index on book_set_id.
        final HashMap<String, TableInfo.Column> _columnsBkBookSet = new HashMap<String, TableInfo.Column>(8);
        _columnsBkBookSet.put("book_set_id", new TableInfo.Column("book_set_id", "TEXT", true, 1, null, 1));
        _columnsBkBookSet.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBkBookSet.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkBookSet.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkBookSet.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkBookSet.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkBookSet.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkBookSet.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkBookSet = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkBookSet = new HashSet<TableInfo.Index>(1);
        _indicesBkBookSet.add(new TableInfo.Index("index_bk_book_set_book_set_id", true, Arrays.asList("book_set_id")));
        final TableInfo _infoBkBookSet = new TableInfo("bk_book_set", _columnsBkBookSet, _foreignKeysBkBookSet, _indicesBkBookSet);
        final TableInfo _existingBkBookSet = TableInfo.read(_db, "bk_book_set");
        if (!_infoBkBookSet.equals(_existingBkBookSet)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_book_set(com.belnerel.bk.db.table.BookSet).\n"
                  + " Expected:\n" + _infoBkBookSet + "\n"
                  + " Found:\n" + _existingBkBookSet);
        }
        // bk_trade expects 20 columns; the capacity 20 matches the 20 put calls, and five columns
        // are flagged nullable.
        final HashMap<String, TableInfo.Column> _columnsBkTrade = new HashMap<String, TableInfo.Column>(20);
        _columnsBkTrade.put("trade_id", new TableInfo.Column("trade_id", "TEXT", true, 1, null, 1));
        _columnsBkTrade.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
        _columnsBkTrade.put("trade_type", new TableInfo.Column("trade_type", "INTEGER", true, 0, null, 1));
        _columnsBkTrade.put("pay_type_id", new TableInfo.Column("pay_type_id", "TEXT", false, 0, null, 1));
        _columnsBkTrade.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
        _columnsBkTrade.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
        _columnsBkTrade.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 0, null, 1));
        _columnsBkTrade.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkTrade.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkTrade.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsBkTrade.put("type_id", new TableInfo.Column("type_id", "TEXT", false, 0, null, 1));
        _columnsBkTrade.put("bill_type_id", new TableInfo.Column("bill_type_id", "TEXT", true, 0, null, 1));
        _columnsBkTrade.put("trader_id", new TableInfo.Column("trader_id", "TEXT", false, 0, null, 1));
        _columnsBkTrade.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
        _columnsBkTrade.put("project_id", new TableInfo.Column("project_id", "TEXT", false, 0, null, 1));
        _columnsBkTrade.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkTrade.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkTrade.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkTrade.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        _columnsBkTrade.put("verify_state", new TableInfo.Column("verify_state", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkTrade = new HashSet<TableInfo.ForeignKey>(0);
        // Capacity 4 for the four bk_trade indices; only the first is unique.
        final HashSet<TableInfo.Index> _indicesBkTrade = new HashSet<TableInfo.Index>(4);
        _indicesBkTrade.add(new TableInfo.Index("index_bk_trade_trade_id", true, Arrays.asList("trade_id")));
        _indicesBkTrade.add(new TableInfo.Index("index_bk_trade_money", false, Arrays.asList("money")));
        _indicesBkTrade.add(new TableInfo.Index("index_bk_trade_date", false, Arrays.asList("date")));
        // The column list order matters: (type, type_id) must match the order in the CREATE INDEX
        // statement, or the indices compare unequal.
        _indicesBkTrade.add(new TableInfo.Index("index_bk_trade_type_type_id", false, Arrays.asList("type", "type_id")));
        final TableInfo _infoBkTrade = new TableInfo("bk_trade", _columnsBkTrade, _foreignKeysBkTrade, _indicesBkTrade);
        final TableInfo _existingBkTrade = TableInfo.read(_db, "bk_trade");
        if (!_infoBkTrade.equals(_existingBkTrade)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_trade(com.belnerel.bk.db.table.Trade).\n"
                  + " Expected:\n" + _infoBkTrade + "\n"
                  + " Found:\n" + _existingBkTrade);
        }
        // bk_trader expects 15 columns, with gender typed INTEGER, unlike the TEXT gender expected
        // for bk_user.
        final HashMap<String, TableInfo.Column> _columnsBkTrader = new HashMap<String, TableInfo.Column>(15);
        _columnsBkTrader.put("trader_id", new TableInfo.Column("trader_id", "TEXT", true, 1, null, 1));
        _columnsBkTrader.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBkTrader.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
        _columnsBkTrader.put("user_avatar", new TableInfo.Column("user_avatar", "TEXT", false, 0, null, 1));
        _columnsBkTrader.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
        _columnsBkTrader.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0, null, 1));
        _columnsBkTrader.put("trader_type", new TableInfo.Column("trader_type", "INTEGER", true, 0, null, 1));
        _columnsBkTrader.put("birthday", new TableInfo.Column("birthday", "TEXT", false, 0, null, 1));
        _columnsBkTrader.put("wei_xin", new TableInfo.Column("wei_xin", "TEXT", false, 0, null, 1));
        _columnsBkTrader.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkTrader.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkTrader.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkTrader.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkTrader.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkTrader.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkTrader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkTrader = new HashSet<TableInfo.Index>(1);
        _indicesBkTrader.add(new TableInfo.Index("index_bk_trader_trader_id", true, Arrays.asList("trader_id")));
        final TableInfo _infoBkTrader = new TableInfo("bk_trader", _columnsBkTrader, _foreignKeysBkTrader, _indicesBkTrader);
        final TableInfo _existingBkTrader = TableInfo.read(_db, "bk_trader");
        if (!_infoBkTrader.equals(_existingBkTrader)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_trader(com.belnerel.bk.db.table.Trader).\n"
                  + " Expected:\n" + _infoBkTrader + "\n"
                  + " Found:\n" + _existingBkTrader);
        }
        // bk_bill_type expects bill_id as its key and every one of its 13 columns NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsBkBillType = new HashMap<String, TableInfo.Column>(13);
        _columnsBkBillType.put("bill_id", new TableInfo.Column("bill_id", "TEXT", true, 1, null, 1));
        _columnsBkBillType.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBkBillType.put("icon", new TableInfo.Column("icon", "TEXT", true, 0, null, 1));
        _columnsBkBillType.put("color", new TableInfo.Column("color", "TEXT", true, 0, null, 1));
        _columnsBkBillType.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsBkBillType.put("order_num", new TableInfo.Column("order_num", "INTEGER", true, 0, null, 1));
        _columnsBkBillType.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkBillType.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkBillType.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 0, null, 1));
        _columnsBkBillType.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkBillType.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkBillType.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkBillType.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkBillType = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkBillType = new HashSet<TableInfo.Index>(1);
        _indicesBkBillType.add(new TableInfo.Index("index_bk_bill_type_bill_id", true, Arrays.asList("bill_id")));
        final TableInfo _infoBkBillType = new TableInfo("bk_bill_type", _columnsBkBillType, _foreignKeysBkBillType, _indicesBkBillType);
        final TableInfo _existingBkBillType = TableInfo.read(_db, "bk_bill_type");
        if (!_infoBkBillType.equals(_existingBkBillType)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_bill_type(com.belnerel.bk.db.table.BillType).\n"
                  + " Expected:\n" + _infoBkBillType + "\n"
                  + " Found:\n" + _existingBkBillType);
        }
        // bk_image expects 9 NOT NULL columns keyed by image_name, plus the matching unique index.
        final HashMap<String, TableInfo.Column> _columnsBkImage = new HashMap<String, TableInfo.Column>(9);
        _columnsBkImage.put("image_name", new TableInfo.Column("image_name", "TEXT", true, 1, null, 1));
        _columnsBkImage.put("foreign_id", new TableInfo.Column("foreign_id", "TEXT", true, 0, null, 1));
        _columnsBkImage.put("upload_state", new TableInfo.Column("upload_state", "INTEGER", true, 0, null, 1));
        _columnsBkImage.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkImage.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkImage.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkImage.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkImage.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkImage.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkImage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkImage = new HashSet<TableInfo.Index>(1);
        _indicesBkImage.add(new TableInfo.Index("index_bk_image_image_name", true, Arrays.asList("image_name")));
        final TableInfo _infoBkImage = new TableInfo("bk_image", _columnsBkImage, _foreignKeysBkImage, _indicesBkImage);
        final TableInfo _existingBkImage = TableInfo.read(_db, "bk_image");
        if (!_infoBkImage.equals(_existingBkImage)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_image(com.belnerel.bk.db.table.Image).\n"
                  + " Expected:\n" + _infoBkImage + "\n"
                  + " Found:\n" + _existingBkImage);
        }
        // bk_sync expects just 4 columns and no index; sync_time is INTEGER.
        final HashMap<String, TableInfo.Column> _columnsBkSync = new HashMap<String, TableInfo.Column>(4);
        _columnsBkSync.put("sync_id", new TableInfo.Column("sync_id", "TEXT", true, 1, null, 1));
        _columnsBkSync.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkSync.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkSync.put("sync_time", new TableInfo.Column("sync_time", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkSync = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkSync = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkSync = new TableInfo("bk_sync", _columnsBkSync, _foreignKeysBkSync, _indicesBkSync);
        final TableInfo _existingBkSync = TableInfo.read(_db, "bk_sync");
        if (!_infoBkSync.equals(_existingBkSync)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_sync(com.belnerel.bk.db.table.Sync).\n"
                  + " Expected:\n" + _infoBkSync + "\n"
                  + " Found:\n" + _existingBkSync);
        }
        // bk_recycle_bin expects 9 NOT NULL columns and a unique index on recycle_bin_id.
        final HashMap<String, TableInfo.Column> _columnsBkRecycleBin = new HashMap<String, TableInfo.Column>(9);
        _columnsBkRecycleBin.put("recycle_bin_id", new TableInfo.Column("recycle_bin_id", "TEXT", true, 1, null, 1));
        _columnsBkRecycleBin.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsBkRecycleBin.put("type_id", new TableInfo.Column("type_id", "TEXT", true, 0, null, 1));
        _columnsBkRecycleBin.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkRecycleBin.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkRecycleBin.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkRecycleBin.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkRecycleBin.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkRecycleBin.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkRecycleBin = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkRecycleBin = new HashSet<TableInfo.Index>(1);
        _indicesBkRecycleBin.add(new TableInfo.Index("index_bk_recycle_bin_recycle_bin_id", true, Arrays.asList("recycle_bin_id")));
        final TableInfo _infoBkRecycleBin = new TableInfo("bk_recycle_bin", _columnsBkRecycleBin, _foreignKeysBkRecycleBin, _indicesBkRecycleBin);
        final TableInfo _existingBkRecycleBin = TableInfo.read(_db, "bk_recycle_bin");
        if (!_infoBkRecycleBin.equals(_existingBkRecycleBin)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_recycle_bin(com.belnerel.bk.db.table.RecycleBin).\n"
                  + " Expected:\n" + _infoBkRecycleBin + "\n"
                  + " Found:\n" + _existingBkRecycleBin);
        }
        // bk_project expects 13 columns with memo as the only nullable one.
        final HashMap<String, TableInfo.Column> _columnsBkProject = new HashMap<String, TableInfo.Column>(13);
        _columnsBkProject.put("project_id", new TableInfo.Column("project_id", "TEXT", true, 1, null, 1));
        _columnsBkProject.put("project_name", new TableInfo.Column("project_name", "TEXT", true, 0, null, 1));
        _columnsBkProject.put("project_state", new TableInfo.Column("project_state", "INTEGER", true, 0, null, 1));
        _columnsBkProject.put("cover", new TableInfo.Column("cover", "TEXT", true, 0, null, 1));
        _columnsBkProject.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
        _columnsBkProject.put("order_num", new TableInfo.Column("order_num", "INTEGER", true, 0, null, 1));
        _columnsBkProject.put("book_set_id", new TableInfo.Column("book_set_id", "TEXT", true, 0, null, 1));
        _columnsBkProject.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkProject.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkProject.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkProject.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkProject.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkProject.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkProject = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkProject = new HashSet<TableInfo.Index>(1);
        _indicesBkProject.add(new TableInfo.Index("index_bk_project_project_id", true, Arrays.asList("project_id")));
        final TableInfo _infoBkProject = new TableInfo("bk_project", _columnsBkProject, _foreignKeysBkProject, _indicesBkProject);
        final TableInfo _existingBkProject = TableInfo.read(_db, "bk_project");
        if (!_infoBkProject.equals(_existingBkProject)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_project(com.belnerel.bk.db.table.Project).\n"
                  + " Expected:\n" + _infoBkProject + "\n"
                  + " Found:\n" + _existingBkProject);
        }
        // bk_user_extra expects 13 columns and no index. Three of them carry defaults, which must
        // equal the DEFAULT clauses in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsBkUserExtra = new HashMap<String, TableInfo.Column>(13);
        _columnsBkUserExtra.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        _columnsBkUserExtra.put("curr_group_id", new TableInfo.Column("curr_group_id", "TEXT", true, 0, null, 1));
        _columnsBkUserExtra.put("curr_book_set_id", new TableInfo.Column("curr_book_set_id", "TEXT", true, 0, null, 1));
        _columnsBkUserExtra.put("curr_book_id", new TableInfo.Column("curr_book_id", "TEXT", true, 0, null, 1));
        _columnsBkUserExtra.put("curr_project_id", new TableInfo.Column("curr_project_id", "TEXT", false, 0, null, 1));
        // The default is compared as the string "1". A live column created with DEFAULT 1 matches,
        // while one created without a default would be read with a null default and fail.
        _columnsBkUserExtra.put("curr_type", new TableInfo.Column("curr_type", "INTEGER", true, 0, "1", 1));
        _columnsBkUserExtra.put("use_commodity", new TableInfo.Column("use_commodity", "INTEGER", true, 0, "1", 1));
        // use_commodity_type expects default "0", unlike the two defaults of "1" above it.
        _columnsBkUserExtra.put("use_commodity_type", new TableInfo.Column("use_commodity_type", "INTEGER", true, 0, "0", 1));
        _columnsBkUserExtra.put("digital_pwd", new TableInfo.Column("digital_pwd", "TEXT", false, 0, null, 1));
        _columnsBkUserExtra.put("open_fingerprint_pwd", new TableInfo.Column("open_fingerprint_pwd", "INTEGER", true, 0, null, 1));
        _columnsBkUserExtra.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkUserExtra.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkUserExtra.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkUserExtra = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkUserExtra = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkUserExtra = new TableInfo("bk_user_extra", _columnsBkUserExtra, _foreignKeysBkUserExtra, _indicesBkUserExtra);
        final TableInfo _existingBkUserExtra = TableInfo.read(_db, "bk_user_extra");
        if (!_infoBkUserExtra.equals(_existingBkUserExtra)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_user_extra(com.belnerel.bk.db.table.UserExtra).\n"
                  + " Expected:\n" + _infoBkUserExtra + "\n"
                  + " Found:\n" + _existingBkUserExtra);
        }
        // bk_user_vip expects 8 columns keyed by user_id and no index.
        final HashMap<String, TableInfo.Column> _columnsBkUserVip = new HashMap<String, TableInfo.Column>(8);
        _columnsBkUserVip.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        _columnsBkUserVip.put("vip_type", new TableInfo.Column("vip_type", "INTEGER", true, 0, null, 1));
        _columnsBkUserVip.put("start_time", new TableInfo.Column("start_time", "TEXT", true, 0, null, 1));
        _columnsBkUserVip.put("end_time", new TableInfo.Column("end_time", "TEXT", true, 0, null, 1));
        _columnsBkUserVip.put("has_receive", new TableInfo.Column("has_receive", "INTEGER", true, 0, null, 1));
        _columnsBkUserVip.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkUserVip.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkUserVip.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkUserVip = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkUserVip = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkUserVip = new TableInfo("bk_user_vip", _columnsBkUserVip, _foreignKeysBkUserVip, _indicesBkUserVip);
        final TableInfo _existingBkUserVip = TableInfo.read(_db, "bk_user_vip");
        if (!_infoBkUserVip.equals(_existingBkUserVip)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_user_vip(com.belnerel.bk.db.table.UserVip).\n"
                  + " Expected:\n" + _infoBkUserVip + "\n"
                  + " Found:\n" + _existingBkUserVip);
        }
        // bk_account expects the text column id as its key and account_id as a separate NOT NULL
        // column; there is no index on either beyond the key.
        final HashMap<String, TableInfo.Column> _columnsBkAccount = new HashMap<String, TableInfo.Column>(16);
        _columnsBkAccount.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsBkAccount.put("account_id", new TableInfo.Column("account_id", "TEXT", true, 0, null, 1));
        _columnsBkAccount.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBkAccount.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
        _columnsBkAccount.put("account_type_id", new TableInfo.Column("account_type_id", "TEXT", true, 0, null, 1));
        _columnsBkAccount.put("account_type_icon", new TableInfo.Column("account_type_icon", "TEXT", true, 0, null, 1));
        _columnsBkAccount.put("account_type_name", new TableInfo.Column("account_type_name", "TEXT", true, 0, null, 1));
        _columnsBkAccount.put("order_num", new TableInfo.Column("order_num", "INTEGER", true, 0, null, 1));
        _columnsBkAccount.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsBkAccount.put("bill_day", new TableInfo.Column("bill_day", "INTEGER", true, 0, null, 1));
        _columnsBkAccount.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkAccount.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkAccount.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkAccount.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkAccount.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkAccount.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkAccount = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkAccount = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkAccount = new TableInfo("bk_account", _columnsBkAccount, _foreignKeysBkAccount, _indicesBkAccount);
        final TableInfo _existingBkAccount = TableInfo.read(_db, "bk_account");
        if (!_infoBkAccount.equals(_existingBkAccount)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_account(com.belnerel.bk.db.table.Account).\n"
                  + " Expected:\n" + _infoBkAccount + "\n"
                  + " Found:\n" + _existingBkAccount);
        }
        // bk_transfer expects 14 columns; fee and fee_type are flagged nullable while money is
        // not.
        final HashMap<String, TableInfo.Column> _columnsBkTransfer = new HashMap<String, TableInfo.Column>(14);
        _columnsBkTransfer.put("transfer_id", new TableInfo.Column("transfer_id", "TEXT", true, 1, null, 1));
        _columnsBkTransfer.put("account_out_id", new TableInfo.Column("account_out_id", "TEXT", true, 0, null, 1));
        _columnsBkTransfer.put("account_in_id", new TableInfo.Column("account_in_id", "TEXT", true, 0, null, 1));
        _columnsBkTransfer.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
        _columnsBkTransfer.put("fee", new TableInfo.Column("fee", "REAL", false, 0, null, 1));
        _columnsBkTransfer.put("fee_type", new TableInfo.Column("fee_type", "INTEGER", false, 0, null, 1));
        _columnsBkTransfer.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
        _columnsBkTransfer.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
        _columnsBkTransfer.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkTransfer.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkTransfer.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkTransfer.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkTransfer.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkTransfer.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkTransfer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkTransfer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkTransfer = new TableInfo("bk_transfer", _columnsBkTransfer, _foreignKeysBkTransfer, _indicesBkTransfer);
        final TableInfo _existingBkTransfer = TableInfo.read(_db, "bk_transfer");
        if (!_infoBkTransfer.equals(_existingBkTransfer)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_transfer(com.belnerel.bk.db.table.Transfer).\n"
                  + " Expected:\n" + _infoBkTransfer + "\n"
                  + " Found:\n" + _existingBkTransfer);
        }
        // bk_loan expects 19 columns; the capacity 19 matches the put calls, and five of them are
        // nullable.
        final HashMap<String, TableInfo.Column> _columnsBkLoan = new HashMap<String, TableInfo.Column>(19);
        _columnsBkLoan.put("loan_id", new TableInfo.Column("loan_id", "TEXT", true, 1, null, 1));
        _columnsBkLoan.put("trader_id", new TableInfo.Column("trader_id", "TEXT", true, 0, null, 1));
        _columnsBkLoan.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
        _columnsBkLoan.put("account_id", new TableInfo.Column("account_id", "TEXT", true, 0, null, 1));
        _columnsBkLoan.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsBkLoan.put("start_time", new TableInfo.Column("start_time", "TEXT", true, 0, null, 1));
        _columnsBkLoan.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, 1));
        _columnsBkLoan.put("time_type", new TableInfo.Column("time_type", "INTEGER", false, 0, null, 1));
        _columnsBkLoan.put("end_time", new TableInfo.Column("end_time", "TEXT", false, 0, null, 1));
        _columnsBkLoan.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
        _columnsBkLoan.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
        _columnsBkLoan.put("rate", new TableInfo.Column("rate", "TEXT", false, 0, null, 1));
        _columnsBkLoan.put("rate_type", new TableInfo.Column("rate_type", "INTEGER", false, 0, null, 1));
        _columnsBkLoan.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkLoan.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkLoan.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkLoan.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkLoan.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkLoan.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkLoan = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkLoan = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkLoan = new TableInfo("bk_loan", _columnsBkLoan, _foreignKeysBkLoan, _indicesBkLoan);
        final TableInfo _existingBkLoan = TableInfo.read(_db, "bk_loan");
        if (!_infoBkLoan.equals(_existingBkLoan)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_loan(com.belnerel.bk.db.table.Loan).\n"
                  + " Expected:\n" + _infoBkLoan + "\n"
                  + " Found:\n" + _existingBkLoan);
        }
        // bk_warehouse expects 9 NOT NULL columns and no index.
        final HashMap<String, TableInfo.Column> _columnsBkWarehouse = new HashMap<String, TableInfo.Column>(9);
        _columnsBkWarehouse.put("warehouse_id", new TableInfo.Column("warehouse_id", "TEXT", true, 1, null, 1));
        _columnsBkWarehouse.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBkWarehouse.put("order_num", new TableInfo.Column("order_num", "INTEGER", true, 0, null, 1));
        _columnsBkWarehouse.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkWarehouse.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkWarehouse.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkWarehouse.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkWarehouse.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkWarehouse.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkWarehouse = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkWarehouse = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkWarehouse = new TableInfo("bk_warehouse", _columnsBkWarehouse, _foreignKeysBkWarehouse, _indicesBkWarehouse);
        final TableInfo _existingBkWarehouse = TableInfo.read(_db, "bk_warehouse");
        if (!_infoBkWarehouse.equals(_existingBkWarehouse)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_warehouse(com.belnerel.bk.db.table.Warehouse).\n"
                  + " Expected:\n" + _infoBkWarehouse + "\n"
                  + " Found:\n" + _existingBkWarehouse);
        }
        // bk_commodity expects 18 columns; price_out, specification and memo are the nullable
        // ones.
        final HashMap<String, TableInfo.Column> _columnsBkCommodity = new HashMap<String, TableInfo.Column>(18);
        _columnsBkCommodity.put("commodity_id", new TableInfo.Column("commodity_id", "TEXT", true, 1, null, 1));
        _columnsBkCommodity.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBkCommodity.put("price_in", new TableInfo.Column("price_in", "REAL", true, 0, null, 1));
        _columnsBkCommodity.put("price_out", new TableInfo.Column("price_out", "REAL", false, 0, null, 1));
        _columnsBkCommodity.put("commodity_type_id", new TableInfo.Column("commodity_type_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodity.put("unit_id", new TableInfo.Column("unit_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodity.put("warehouse_id", new TableInfo.Column("warehouse_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodity.put("same_commodity_id", new TableInfo.Column("same_commodity_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodity.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
        _columnsBkCommodity.put("is_common_use", new TableInfo.Column("is_common_use", "INTEGER", true, 0, null, 1));
        _columnsBkCommodity.put("specification", new TableInfo.Column("specification", "TEXT", false, 0, null, 1));
        _columnsBkCommodity.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
        _columnsBkCommodity.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodity.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodity.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkCommodity.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkCommodity.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkCommodity.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkCommodity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkCommodity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkCommodity = new TableInfo("bk_commodity", _columnsBkCommodity, _foreignKeysBkCommodity, _indicesBkCommodity);
        final TableInfo _existingBkCommodity = TableInfo.read(_db, "bk_commodity");
        if (!_infoBkCommodity.equals(_existingBkCommodity)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_commodity(com.belnerel.bk.db.table.Commodity).\n"
                  + " Expected:\n" + _infoBkCommodity + "\n"
                  + " Found:\n" + _existingBkCommodity);
        }
        // bk_commodity_type expects 9 NOT NULL columns, including warehouse_id.
        final HashMap<String, TableInfo.Column> _columnsBkCommodityType = new HashMap<String, TableInfo.Column>(9);
        _columnsBkCommodityType.put("commodity_type_id", new TableInfo.Column("commodity_type_id", "TEXT", true, 1, null, 1));
        _columnsBkCommodityType.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBkCommodityType.put("warehouse_id", new TableInfo.Column("warehouse_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodityType.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodityType.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodityType.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkCommodityType.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkCommodityType.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkCommodityType.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkCommodityType = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkCommodityType = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkCommodityType = new TableInfo("bk_commodity_type", _columnsBkCommodityType, _foreignKeysBkCommodityType, _indicesBkCommodityType);
        final TableInfo _existingBkCommodityType = TableInfo.read(_db, "bk_commodity_type");
        if (!_infoBkCommodityType.equals(_existingBkCommodityType)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_commodity_type(com.belnerel.bk.db.table.CommodityType).\n"
                  + " Expected:\n" + _infoBkCommodityType + "\n"
                  + " Found:\n" + _existingBkCommodityType);
        }
        // bk_commodity_unit expects 8 NOT NULL columns keyed by commodity_unit_id.
        final HashMap<String, TableInfo.Column> _columnsBkCommodityUnit = new HashMap<String, TableInfo.Column>(8);
        _columnsBkCommodityUnit.put("commodity_unit_id", new TableInfo.Column("commodity_unit_id", "TEXT", true, 1, null, 1));
        _columnsBkCommodityUnit.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBkCommodityUnit.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodityUnit.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkCommodityUnit.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkCommodityUnit.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkCommodityUnit.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkCommodityUnit.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkCommodityUnit = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkCommodityUnit = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkCommodityUnit = new TableInfo("bk_commodity_unit", _columnsBkCommodityUnit, _foreignKeysBkCommodityUnit, _indicesBkCommodityUnit);
        final TableInfo _existingBkCommodityUnit = TableInfo.read(_db, "bk_commodity_unit");
        if (!_infoBkCommodityUnit.equals(_existingBkCommodityUnit)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_commodity_unit(com.belnerel.bk.db.table.CommodityUnit).\n"
                  + " Expected:\n" + _infoBkCommodityUnit + "\n"
                  + " Found:\n" + _existingBkCommodityUnit);
        }
        // bk_inventory_record expects 17 columns, five of them nullable, and no index.
        final HashMap<String, TableInfo.Column> _columnsBkInventoryRecord = new HashMap<String, TableInfo.Column>(17);
        _columnsBkInventoryRecord.put("inventory_record_id", new TableInfo.Column("inventory_record_id", "TEXT", true, 1, null, 1));
        _columnsBkInventoryRecord.put("warehouse_id", new TableInfo.Column("warehouse_id", "TEXT", true, 0, null, 1));
        _columnsBkInventoryRecord.put("commodity_id", new TableInfo.Column("commodity_id", "TEXT", true, 0, null, 1));
        _columnsBkInventoryRecord.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, 1));
        _columnsBkInventoryRecord.put("trade_id", new TableInfo.Column("trade_id", "TEXT", false, 0, null, 1));
        _columnsBkInventoryRecord.put("same_group_id", new TableInfo.Column("same_group_id", "TEXT", false, 0, null, 1));
        _columnsBkInventoryRecord.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, 1));
        _columnsBkInventoryRecord.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsBkInventoryRecord.put("type_id", new TableInfo.Column("type_id", "TEXT", false, 0, null, 1));
        _columnsBkInventoryRecord.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
        _columnsBkInventoryRecord.put("verify_state", new TableInfo.Column("verify_state", "INTEGER", true, 0, null, 1));
        _columnsBkInventoryRecord.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsBkInventoryRecord.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkInventoryRecord.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkInventoryRecord.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkInventoryRecord.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkInventoryRecord.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkInventoryRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkInventoryRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkInventoryRecord = new TableInfo("bk_inventory_record", _columnsBkInventoryRecord, _foreignKeysBkInventoryRecord, _indicesBkInventoryRecord);
        final TableInfo _existingBkInventoryRecord = TableInfo.read(_db, "bk_inventory_record");
        if (!_infoBkInventoryRecord.equals(_existingBkInventoryRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_inventory_record(com.belnerel.bk.db.table.InventoryRecord).\n"
                  + " Expected:\n" + _infoBkInventoryRecord + "\n"
                  + " Found:\n" + _existingBkInventoryRecord);
        }
        // bk_group_member_new expects 13 columns keyed by group_member_id, with no index.
        final HashMap<String, TableInfo.Column> _columnsBkGroupMemberNew = new HashMap<String, TableInfo.Column>(13);
        _columnsBkGroupMemberNew.put("group_member_id", new TableInfo.Column("group_member_id", "TEXT", true, 1, null, 1));
        _columnsBkGroupMemberNew.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, 1));
        _columnsBkGroupMemberNew.put("member_id", new TableInfo.Column("member_id", "TEXT", true, 0, null, 1));
        _columnsBkGroupMemberNew.put("member_icon", new TableInfo.Column("member_icon", "TEXT", false, 0, null, 1));
        _columnsBkGroupMemberNew.put("member_name", new TableInfo.Column("member_name", "TEXT", false, 0, null, 1));
        _columnsBkGroupMemberNew.put("has_bk_authority", new TableInfo.Column("has_bk_authority", "INTEGER", true, 0, null, 1));
        _columnsBkGroupMemberNew.put("query_other_member_trade", new TableInfo.Column("query_other_member_trade", "INTEGER", true, 0, null, 1));
        _columnsBkGroupMemberNew.put("update_other_member_trade", new TableInfo.Column("update_other_member_trade", "INTEGER", true, 0, null, 1));
        _columnsBkGroupMemberNew.put("bk_verify", new TableInfo.Column("bk_verify", "INTEGER", true, 0, null, 1));
        _columnsBkGroupMemberNew.put("add_time", new TableInfo.Column("add_time", "TEXT", true, 0, null, 1));
        _columnsBkGroupMemberNew.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsBkGroupMemberNew.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsBkGroupMemberNew.put("operator_type", new TableInfo.Column("operator_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBkGroupMemberNew = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBkGroupMemberNew = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBkGroupMemberNew = new TableInfo("bk_group_member_new", _columnsBkGroupMemberNew, _foreignKeysBkGroupMemberNew, _indicesBkGroupMemberNew);
        final TableInfo _existingBkGroupMemberNew = TableInfo.read(_db, "bk_group_member_new");
        if (!_infoBkGroupMemberNew.equals(_existingBkGroupMemberNew)) {
          return new RoomOpenHelper.ValidationResult(false, "bk_group_member_new(com.belnerel.bk.db.table.GroupMemberNew).\n"
                  + " Expected:\n" + _infoBkGroupMemberNew + "\n"
                  + " Found:\n" + _existingBkGroupMemberNew);
        }
        // Reached only after all 23 comparisons matched; a null message goes with a successful
        // result.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "872301403d686d134efa6b04b80d65a1", "69a14140a3d91aff050b9c4c71e3b795");
    // Passes the caller's context and database name through unchanged and installs the
    // RoomOpenHelper as the callback, so its create, open and migrate hooks drive this schema.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides which SupportSQLiteOpenHelper implementation is
    // used; this class only supplies the configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Deletes every row from the 23 app tables in one transaction, then tries to reclaim space.
   * room_master_table keeps its row, so the identity check still passes on the next open. It must
   * run off the main thread because it works on the database directly.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, before any connection is taken.
    super.assertNotMainThread();
    // The writable connection is taken before the transaction, because the finally block needs it
    // for the checkpoint and VACUUM.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Goes through the RoomDatabase transaction methods rather than the raw connection, so Room
      // can notify its tracker when the transaction ends.
      super.beginTransaction();
      // The deletes run in the tracker's table order; with no foreign keys declared, no delete
      // depends on another having run first.
      _db.execSQL("DELETE FROM `bk_user`");
      _db.execSQL("DELETE FROM `bk_group`");
      _db.execSQL("DELETE FROM `bk_group_member`");
      _db.execSQL("DELETE FROM `bk_book`");
      _db.execSQL("DELETE FROM `bk_book_set`");
      _db.execSQL("DELETE FROM `bk_trade`");
      _db.execSQL("DELETE FROM `bk_trader`");
      _db.execSQL("DELETE FROM `bk_bill_type`");
      _db.execSQL("DELETE FROM `bk_image`");
      _db.execSQL("DELETE FROM `bk_sync`");
      _db.execSQL("DELETE FROM `bk_recycle_bin`");
      _db.execSQL("DELETE FROM `bk_project`");
      _db.execSQL("DELETE FROM `bk_user_extra`");
      _db.execSQL("DELETE FROM `bk_user_vip`");
      _db.execSQL("DELETE FROM `bk_account`");
      _db.execSQL("DELETE FROM `bk_transfer`");
      _db.execSQL("DELETE FROM `bk_loan`");
      _db.execSQL("DELETE FROM `bk_warehouse`");
      _db.execSQL("DELETE FROM `bk_commodity`");
      _db.execSQL("DELETE FROM `bk_commodity_type`");
      _db.execSQL("DELETE FROM `bk_commodity_unit`");
      _db.execSQL("DELETE FROM `bk_inventory_record`");
      _db.execSQL("DELETE FROM `bk_group_member_new`");
      // Marked successful only after all 23 deletes. If, say, the 17th delete on bk_loan throws,
      // this line is skipped and endTransaction rolls back the 16 deletes before it.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction whether or not the deletes succeeded, committing them only if
      // setTransactionSuccessful ran.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If clearAllTables was called inside an outer
      // transaction, the connection is still in one here and the vacuum is skipped.
      if (!_db.inTransaction()) {
        // Rebuilds the file to release the pages freed by the deletes.
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its generated implementation says it needs;
   * Room uses the map to check that those converters were supplied when the database was built. It
   * has 24 entries, one for each DAO getter below.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The list comes from the implementation class's static method, so the interface is the key
    // while the implementation is the source of the list.
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupMemberDao.class, GroupMemberDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupMemberNewDao.class, GroupMemberNewDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BookDao.class, BookDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BookSetDao.class, BookSetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TradeDao.class, TradeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BillTypeDao.class, BillTypeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CommodityDao.class, CommodityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CommodityTypeDao.class, CommodityTypeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WarehouseDao.class, WarehouseDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CommodityUnitDao.class, CommodityUnitDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(InventoryRecordDao.class, InventoryRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LoanDao.class, LoanDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ImageDao.class, ImageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TraderDao.class, TraderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AccountDao.class, AccountDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TransferDao.class, TransferDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncDao.class, SyncDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RecycleBinDao.class, RecycleBinDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProjectDao.class, ProjectDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserExtraDao.class, UserExtraDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserVipDao.class, UserVipDao_Impl.getRequiredConverters());
    // DataSyncDao is listed like the others even though no table carries its name.
    _typeConvertersMap.put(DataSyncDao.class, DataSyncDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Returns the shared UserDao_Impl, building it on first use with double-checked locking. A
   * non-null read returns at once without locking. Otherwise the thread locks this database
   * object, checks again, and builds the instance only if no other thread got there first. Two
   * threads racing on the first call therefore both receive the same object.
   */
  @Override
  public UserDao userDao() {
    // Fast path: after the first build, every call ends here without taking the lock.
    if (_userDao != null) {
      return _userDao;
    } else {
      // Locks on the database object itself, the same monitor every other DAO getter uses, so
      // first-time builds of different DAOs do not overlap.
      synchronized(this) {
        // Second check, because another thread may have built the DAO between the unlocked check
        // and acquiring the lock; without it a second instance would overwrite the first.
        if(_userDao == null) {
          // The implementation receives this database object.
          _userDao = new UserDao_Impl(this);
        }
        // Returns from inside the lock the instance built here or by the thread that won the race.
        return _userDao;
      }
    }
  }

  /**
   * groupDao() repeats the userDao() pattern on _groupDao: an unlocked check, then a locked
   * recheck and build, so every caller gets one GroupDao_Impl.
   */
  @Override
  public GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  /**
   * groupMemberDao() builds its GroupMemberDao_Impl at most once. A first call here waits while
   * another getter holds the lock on this object, but later calls skip the lock.
   */
  @Override
  public GroupMemberDao groupMemberDao() {
    if (_groupMemberDao != null) {
      return _groupMemberDao;
    } else {
      synchronized(this) {
        if(_groupMemberDao == null) {
          _groupMemberDao = new GroupMemberDao_Impl(this);
        }
        return _groupMemberDao;
      }
    }
  }

  /**
   * groupMemberNewDao() caches its implementation in a separate field from groupMemberDao(), so
   * the two DAOs are built and cached independently.
   */
  @Override
  public GroupMemberNewDao groupMemberNewDao() {
    if (_groupMemberNewDao != null) {
      return _groupMemberNewDao;
    } else {
      synchronized(this) {
        if(_groupMemberNewDao == null) {
          _groupMemberNewDao = new GroupMemberNewDao_Impl(this);
        }
        return _groupMemberNewDao;
      }
    }
  }

  /**
   * bookDao() hands out the one BookDao_Impl. The volatile field makes the object built under the
   * lock visible to the unlocked check in other threads.
   */
  @Override
  public BookDao bookDao() {
    if (_bookDao != null) {
      return _bookDao;
    } else {
      synchronized(this) {
        if(_bookDao == null) {
          _bookDao = new BookDao_Impl(this);
        }
        return _bookDao;
      }
    }
  }

  /**
   * bookSetDao() follows the same lazy, locked build; the field is never cleared, so the instance
   * lives as long as this database object.
   */
  @Override
  public BookSetDao bookSetDao() {
    if (_bookSetDao != null) {
      return _bookSetDao;
    } else {
      synchronized(this) {
        if(_bookSetDao == null) {
          _bookSetDao = new BookSetDao_Impl(this);
        }
        return _bookSetDao;
      }
    }
  }

  /**
   * tradeDao() creates TradeDao_Impl on first request with this database object, then returns that
   * same instance on every call.
   */
  @Override
  public TradeDao tradeDao() {
    if (_tradeDao != null) {
      return _tradeDao;
    } else {
      synchronized(this) {
        if(_tradeDao == null) {
          _tradeDao = new TradeDao_Impl(this);
        }
        return _tradeDao;
      }
    }
  }

  /**
   * billTypeDao() uses the same check, lock, recheck sequence; dropping the recheck could let two
   * threads each build a BillTypeDao_Impl.
   */
  @Override
  public BillTypeDao billTypeDao() {
    if (_billTypeDao != null) {
      return _billTypeDao;
    } else {
      synchronized(this) {
        if(_billTypeDao == null) {
          _billTypeDao = new BillTypeDao_Impl(this);
        }
        return _billTypeDao;
      }
    }
  }

  /**
   * commodityDao() lazily builds and caches CommodityDao_Impl, returning the cached object once it
   * is set.
   */
  @Override
  public CommodityDao commodityDao() {
    if (_commodityDao != null) {
      return _commodityDao;
    } else {
      synchronized(this) {
        if(_commodityDao == null) {
          _commodityDao = new CommodityDao_Impl(this);
        }
        return _commodityDao;
      }
    }
  }

  /**
   * commodityTypeDao() builds CommodityTypeDao_Impl once under the lock on this object and returns
   * it without locking afterwards.
   */
  @Override
  public CommodityTypeDao commodityTypeDao() {
    if (_commodityTypeDao != null) {
      return _commodityTypeDao;
    } else {
      synchronized(this) {
        if(_commodityTypeDao == null) {
          _commodityTypeDao = new CommodityTypeDao_Impl(this);
        }
        return _commodityTypeDao;
      }
    }
  }

  /**
   * warehouseDao() returns the single WarehouseDao_Impl, built on the first call by whichever
   * thread first takes the lock.
   */
  @Override
  public WarehouseDao warehouseDao() {
    if (_warehouseDao != null) {
      return _warehouseDao;
    } else {
      synchronized(this) {
        if(_warehouseDao == null) {
          _warehouseDao = new WarehouseDao_Impl(this);
        }
        return _warehouseDao;
      }
    }
  }

  /**
   * commodityUnitDao() caches CommodityUnitDao_Impl in its volatile field using the same
   * double-checked build.
   */
  @Override
  public CommodityUnitDao commodityUnitDao() {
    if (_commodityUnitDao != null) {
      return _commodityUnitDao;
    } else {
      synchronized(this) {
        if(_commodityUnitDao == null) {
          _commodityUnitDao = new CommodityUnitDao_Impl(this);
        }
        return _commodityUnitDao;
      }
    }
  }

  /**
   * inventoryRecordDao() creates InventoryRecordDao_Impl on demand; later calls read the field
   * with no locking.
   */
  @Override
  public InventoryRecordDao inventoryRecordDao() {
    if (_inventoryRecordDao != null) {
      return _inventoryRecordDao;
    } else {
      synchronized(this) {
        if(_inventoryRecordDao == null) {
          _inventoryRecordDao = new InventoryRecordDao_Impl(this);
        }
        return _inventoryRecordDao;
      }
    }
  }

  /**
   * loanDao() builds LoanDao_Impl at most once per database object and shares it among callers.
   */
  @Override
  public LoanDao loanDao() {
    if (_loanDao != null) {
      return _loanDao;
    } else {
      synchronized(this) {
        if(_loanDao == null) {
          _loanDao = new LoanDao_Impl(this);
        }
        return _loanDao;
      }
    }
  }

  /**
   * imageDao() follows the shared lazy pattern; the lock is taken only while the field is still
   * null.
   */
  @Override
  public ImageDao imageDao() {
    if (_imageDao != null) {
      return _imageDao;
    } else {
      synchronized(this) {
        if(_imageDao == null) {
          _imageDao = new ImageDao_Impl(this);
        }
        return _imageDao;
      }
    }
  }

  /**
   * traderDao() returns one TraderDao_Impl, constructed with this database object on first use.
   */
  @Override
  public TraderDao traderDao() {
    if (_traderDao != null) {
      return _traderDao;
    } else {
      synchronized(this) {
        if(_traderDao == null) {
          _traderDao = new TraderDao_Impl(this);
        }
        return _traderDao;
      }
    }
  }

  /**
   * accountDao() caches AccountDao_Impl. The recheck under the lock keeps racing first calls from
   * creating two instances.
   */
  @Override
  public AccountDao accountDao() {
    if (_accountDao != null) {
      return _accountDao;
    } else {
      synchronized(this) {
        if(_accountDao == null) {
          _accountDao = new AccountDao_Impl(this);
        }
        return _accountDao;
      }
    }
  }

  /**
   * transferDao() builds TransferDao_Impl once and returns the cached field thereafter.
   */
  @Override
  public TransferDao transferDao() {
    if (_transferDao != null) {
      return _transferDao;
    } else {
      synchronized(this) {
        if(_transferDao == null) {
          _transferDao = new TransferDao_Impl(this);
        }
        return _transferDao;
      }
    }
  }

  /**
   * syncDao() lazily creates SyncDao_Impl under the lock on this object; the unlocked read serves
   * every later call.
   */
  @Override
  public SyncDao syncDao() {
    if (_syncDao != null) {
      return _syncDao;
    } else {
      synchronized(this) {
        if(_syncDao == null) {
          _syncDao = new SyncDao_Impl(this);
        }
        return _syncDao;
      }
    }
  }

  /**
   * recycleBinDao() returns the single RecycleBinDao_Impl, built on first request.
   */
  @Override
  public RecycleBinDao recycleBinDao() {
    if (_recycleBinDao != null) {
      return _recycleBinDao;
    } else {
      synchronized(this) {
        if(_recycleBinDao == null) {
          _recycleBinDao = new RecycleBinDao_Impl(this);
        }
        return _recycleBinDao;
      }
    }
  }

  /**
   * projectDao() uses the same double-checked build, so the ProjectDao_Impl is shared and never
   * rebuilt.
   */
  @Override
  public ProjectDao projectDao() {
    if (_projectDao != null) {
      return _projectDao;
    } else {
      synchronized(this) {
        if(_projectDao == null) {
          _projectDao = new ProjectDao_Impl(this);
        }
        return _projectDao;
      }
    }
  }

  /**
   * userExtraDao() caches UserExtraDao_Impl after one locked construction.
   */
  @Override
  public UserExtraDao userExtraDao() {
    if (_userExtraDao != null) {
      return _userExtraDao;
    } else {
      synchronized(this) {
        if(_userExtraDao == null) {
          _userExtraDao = new UserExtraDao_Impl(this);
        }
        return _userExtraDao;
      }
    }
  }

  /**
   * userVipDao() creates UserVipDao_Impl at most once and returns it without locking afterwards.
   */
  @Override
  public UserVipDao userVipDao() {
    if (_userVipDao != null) {
      return _userVipDao;
    } else {
      synchronized(this) {
        if(_userVipDao == null) {
          _userVipDao = new UserVipDao_Impl(this);
        }
        return _userVipDao;
      }
    }
  }

  /**
   * dataSyncDao() builds DataSyncDao_Impl lazily like the other getters, even though no table in
   * this schema bears its name.
   */
  @Override
  public DataSyncDao dataSyncDao() {
    if (_dataSyncDao != null) {
      return _dataSyncDao;
    } else {
      synchronized(this) {
        if(_dataSyncDao == null) {
          _dataSyncDao = new DataSyncDao_Impl(this);
        }
        return _dataSyncDao;
      }
    }
  }
}
