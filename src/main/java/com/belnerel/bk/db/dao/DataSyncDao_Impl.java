/*
 * Answers, for each synced table, the stored update_time of one local row, so a caller can compare
 * it with incoming data. Every override hands a fixed one-placeholder SQL string to
 * __queryUpdateTime. That helper binds the id, runs the query at once on the calling thread and
 * returns the first row's first column as a string. It returns null when there is no row or that
 * column is NULL. No transaction is opened and nothing is written, and the cursor and the pooled
 * statement are released before each call returns.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import java.util.Collections;
import java.util.List;

/**
 * The update_time lookups the merges of DataSyncDao compare against: one row by its primary key,
 * deleted rows included (a row deleted here is still a local row to update).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DataSyncDao_Impl extends DataSyncDao {
  // The database every lookup runs on; the class keeps no other state.
  private final RoomDatabase __db;

  public DataSyncDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  // No type converters are needed, because every value bound or read here is a plain string.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // The SQL must carry exactly one placeholder, because the statement is acquired with room for
  // one argument and only index 1 is bound.
  private String __queryUpdateTime(final String _sql, final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null id binds SQL NULL, and a comparison such as user_id = NULL is never true, so a null
    // id always ends in a null result.
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    __db.assertNotSuspendingTransaction();
    // The false flag returns the live cursor rather than a copied one, and no cancellation signal
    // is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // A missing row and a NULL update_time both give null, so callers cannot tell those two
      // cases apart from the return value.
      if(_cursor.moveToFirst() && !_cursor.isNull(0)) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally returns the statement to Room's
      // pool even when reading the cursor throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  protected String queryLocalUserSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_user where user_id = ?", id);
  }

  @Override
  protected String queryLocalUserExtraSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_user_extra where user_id = ?", id);
  }

  @Override
  protected String queryLocalUserVipSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_user_vip where user_id = ?", id);
  }

  @Override
  protected String queryLocalAccountSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_account where id = ?", id);
  }

  @Override
  protected String queryLocalBillTypeSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_bill_type where bill_id = ?", id);
  }

  @Override
  protected String queryLocalCommoditySimple(final String id) {
    return __queryUpdateTime("select update_time from bk_commodity where commodity_id = ?", id);
  }

  @Override
  protected String queryLocalCommodityTypeSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_commodity_type where commodity_type_id = ?", id);
  }

  @Override
  protected String queryLocalCommodityUnitSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_commodity_unit where commodity_unit_id = ?", id);
  }

  @Override
  protected String queryLocalGroupSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_group where group_id = ?", id);
  }

  @Override
  protected String queryLocalGroupMemberSimple(final String id) {
    // This table is matched on group_id rather than a member id. When several rows share the
    // group, the value comes from whichever row SQLite yields first, since the query sets no
    // order.
    return __queryUpdateTime("select update_time from bk_group_member where group_id = ?", id);
  }

  @Override
  protected String queryLocalGroupMemberNewSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_group_member_new where group_member_id = ?", id);
  }

  @Override
  protected String queryLocalBookSetSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_book_set where book_set_id = ?", id);
  }

  @Override
  protected String queryLocalBookSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_book where book_id = ?", id);
  }

  @Override
  protected String queryLocalInventoryRecordSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_inventory_record where inventory_record_id = ?", id);
  }

  @Override
  protected String queryLocalLoanSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_loan where loan_id = ?", id);
  }

  @Override
  protected String queryLocalProjectSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_project where project_id = ?", id);
  }

  @Override
  protected String queryLocalRecycleBinSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_recycle_bin where recycle_bin_id = ?", id);
  }

  @Override
  protected String queryLocalTradeSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_trade where trade_id = ?", id);
  }

  @Override
  protected String queryLocalTraderSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_trader where trader_id = ?", id);
  }

  @Override
  protected String queryLocalTransferSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_transfer where transfer_id = ?", id);
  }

  @Override
  protected String queryLocalWarehouseSimple(final String id) {
    return __queryUpdateTime("select update_time from bk_warehouse where warehouse_id = ?", id);
  }

  @Override
  protected String queryLocalImageSimple(final String id) {
    // Images are keyed by image_name, so the id argument here is the image name.
    return __queryUpdateTime("select update_time from bk_image where image_name = ?", id);
  }
}
