/*
 * Stores and reads inventory movement rows in the bk_inventory_record table for a Room database.
 * Two statement adapters turn an InventoryRecord into a bound INSERT or UPDATE, and the write
 * methods run them inside their own transaction, so a list is stored all or nothing. Reads return
 * either whole InventoryRecord entities or InventoryRecordData views that join each record with
 * its commodity, the commodity's unit and its warehouse. Blocking reads run on the calling thread
 * and close their cursor and release their statement before returning. Rx reads bind their
 * arguments at once but run the SELECT only when the returned Single is subscribed.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.belnerel.bk.bean.db.InventoryRecordData;
import com.belnerel.bk.db.table.InventoryRecord;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds no per-call state in fields. Every method acquires its own RoomSQLiteQuery or reuses one
 * of the two adapters, and all of them run against the single __db passed to the constructor, so
 * each instance is tied to exactly one database.
 */
public final class InventoryRecordDao_Impl extends InventoryRecordDao {
  /**
   * Database that every statement runs against. It also supplies beginTransaction,
   * setTransactionSuccessful and endTransaction for the write methods and the
   * assertNotSuspendingTransaction guard that the blocking methods call before touching the
   * database.
   */
  private final RoomDatabase __db;

  /**
   * Shared INSERT statement. insert() calls reuse it for each entity, and its bind method fills
   * the 17 placeholders in the column order fixed by createQuery.
   */
  private final EntityInsertionAdapter<InventoryRecord> __insertionAdapterOfInventoryRecord;

  /**
   * Shared UPDATE statement. Both handle and handleMultiple bind an entity into it and execute it
   * once per entity, matching the target row by inventory_record_id.
   */
  private final EntityDeletionOrUpdateAdapter<InventoryRecord> __updateAdapterOfInventoryRecord;

  /**
   * Builds both adapters from the same database before any write can happen. Their SQL text is
   * supplied by the createQuery overrides and their values by the bind overrides, so the column
   * order in the two must stay in step.
   */
  public InventoryRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter whose two overrides define the whole INSERT: the SQL template and how each
    // entity field fills a placeholder.
    this.__insertionAdapterOfInventoryRecord = new EntityInsertionAdapter<InventoryRecord>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure throw and undo only this statement's change. The
        // enclosing transaction in insert() then rolls back the rest. The column list fixes the
        // placeholder numbers used by bind, from 1 for inventory_record_id to 17 for
        // operator_type.
        return "INSERT OR ABORT INTO `bk_inventory_record` (`inventory_record_id`,`warehouse_id`,`commodity_id`,`amount`,`trade_id`,`same_group_id`,`date`,`type`,`type_id`,`memo`,`verify_state`,`user_id`,`group_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Nullable String fields are checked one by one so that a null becomes SQL NULL instead of
      // being passed to bindString. The primitive fields amount, type, verify_state, version and
      // operator_type are bound directly, so they can never store NULL from this path.
      @Override
      public void bind(SupportSQLiteStatement stmt, InventoryRecord value) {
        // Position 1 is inventory_record_id. The update statement also uses this value as its
        // WHERE key, so an inserted row can later be updated only by binding the same id.
        if (value.getInventoryRecordId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getInventoryRecordId());
        }
        if (value.getWarehouseId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWarehouseId());
        }
        if (value.getCommodityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCommodityId());
        }
        // amount goes in as a REAL through bindDouble. There is no null branch because the getter
        // yields a primitive, so every inserted row carries a numeric amount.
        stmt.bindDouble(4, value.getAmount());
        if (value.getTradeId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTradeId());
        }
        if (value.getSameGroupId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSameGroupId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDate());
        }
        // type is an int widened to long for bindLong with no loss. verify_state, version and
        // operator_type further down are bound the same way.
        stmt.bindLong(8, value.getType());
        if (value.getTypeId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTypeId());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMemo());
        }
        stmt.bindLong(11, value.getVerifyState());
        if (value.getUserId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getGroupId());
        }
        // add_time and update_time are bound as text. The ORDER BY add_time clauses in the read
        // queries therefore sort these strings as stored.
        if (value.getAddTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getUpdateTime());
        }
        // version is bound with bindLong, and every reader gets it back with getLong, so the full
        // long range round-trips.
        stmt.bindLong(16, value.getVersion());
        // Placeholder 17 is the last one. A new column must be added to both the SQL and this
        // method at the same position, or every later value shifts into the wrong column.
        stmt.bindLong(17, value.getOperatorType());
      }
    };
    // Anonymous update adapter. It is the same shape as the insertion adapter, but its statement
    // has one extra placeholder for the row key.
    this.__updateAdapterOfInventoryRecord = new EntityDeletionOrUpdateAdapter<InventoryRecord>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column, the key included, and selects the row with the 18th placeholder.
        // If no row has that id, the table is left unchanged and no error is raised. A constraint
        // failure aborts the statement, as with the insert.
        return "UPDATE OR ABORT `bk_inventory_record` SET `inventory_record_id` = ?,`warehouse_id` = ?,`commodity_id` = ?,`amount` = ?,`trade_id` = ?,`same_group_id` = ?,`date` = ?,`type` = ?,`type_id` = ?,`memo` = ?,`verify_state` = ?,`user_id` = ?,`group_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `inventory_record_id` = ?";
      }

      // Placeholders 1 to 17 are bound exactly as the insertion adapter binds them. Only the
      // trailing WHERE key is extra.
      @Override
      public void bind(SupportSQLiteStatement stmt, InventoryRecord value) {
        if (value.getInventoryRecordId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getInventoryRecordId());
        }
        if (value.getWarehouseId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWarehouseId());
        }
        if (value.getCommodityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCommodityId());
        }
        stmt.bindDouble(4, value.getAmount());
        if (value.getTradeId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTradeId());
        }
        if (value.getSameGroupId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSameGroupId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDate());
        }
        stmt.bindLong(8, value.getType());
        if (value.getTypeId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTypeId());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMemo());
        }
        stmt.bindLong(11, value.getVerifyState());
        if (value.getUserId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getUpdateTime());
        }
        stmt.bindLong(16, value.getVersion());
        stmt.bindLong(17, value.getOperatorType());
        // Placeholder 18 is the WHERE key, taken from the same getter as placeholder 1, so the SET
        // never changes a row's id. A null id binds NULL, and since NULL equals nothing in SQL,
        // the update then touches no row.
        if (value.getInventoryRecordId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getInventoryRecordId());
        }
      }
    };
  }

  /**
   * Returns an empty list because every mapped column is a String, double, int or long, all of
   * which SQLite handles without a TypeConverter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Writes one entity inside its own transaction. If the INSERT aborts, the exception reaches the
   * caller after the finally block has ended the transaction without committing.
   */
  @Override
  public void insert(InventoryRecord comRecord) {
    // Fails fast when called from within a suspending Room transaction, where opening this
    // blocking transaction must not happen.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfInventoryRecord.insert(comRecord);
      // Only this call makes endTransaction commit. If the insert throws, this line is skipped and
      // the change is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure alike, so a thrown constraint error never leaves a
      // transaction open on the database.
      __db.endTransaction();
    }
  }

  /**
   * Updates one entity by id in its own transaction. The same commit and rollback rule as insert
   * applies.
   */
  @Override
  public void update(InventoryRecord comRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, and that count is dropped here. Callers
      // therefore cannot tell whether any row with this id existed.
      __updateAdapterOfInventoryRecord.handle(comRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All elements share one transaction. If the third of five rows aborts, the first two are rolled
   * back too and nothing is stored. An empty list commits an empty transaction.
   */
  @Override
  public void insert(List<InventoryRecord> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter walks the list and rebinds the one shared statement for each element through
      // bind, executing it once per entity.
      __insertionAdapterOfInventoryRecord.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Batch update with all-or-nothing behaviour. An abort on any element undoes the elements
   * already updated in this call.
   */
  @Override
  public void update(List<InventoryRecord> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Elements are updated in list order. An element whose id matches no row changes nothing and
      // does not stop the batch.
      __updateAdapterOfInventoryRecord.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Looks up one full record by id on the calling thread. It returns null when no row matches, and
   * also whenever id is null, because the bound NULL never satisfies the equality.
   */
  @Override
  public InventoryRecord queryForId(String id) {
    final String _sql = "select * from bk_inventory_record where inventory_record_id = ?";
    // Takes a pooled statement sized for one argument. It has to be released afterwards, which the
    // finally block does after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the SELECT immediately and returns an open cursor. The finally block must close it on
    // every path.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before any row is read. Because the query is
      // select *, table column order does not matter, but a missing name throws here.
      final int _cursorIndexOfInventoryRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_record_id");
      final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
      final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
      final int _cursorIndexOfSameGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_group_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
      final int _cursorIndexOfVerifyState = CursorUtil.getColumnIndexOrThrow(_cursor, "verify_state");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final InventoryRecord _result;
      // Only the first row is mapped. Any further rows with the same id value would be ignored.
      if (_cursor.moveToFirst()) {
        final String _tmpInventoryRecordId;
        // Text columns are checked with isNull first, so SQL NULL becomes a Java null on every
        // device instead of depending on how getString treats a null cell.
        if (_cursor.isNull(_cursorIndexOfInventoryRecordId)) {
          _tmpInventoryRecordId = null;
        } else {
          _tmpInventoryRecordId = _cursor.getString(_cursorIndexOfInventoryRecordId);
        }
        final String _tmpWarehouseId;
        if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
          _tmpWarehouseId = null;
        } else {
          _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
        }
        final String _tmpCommodityId;
        if (_cursor.isNull(_cursorIndexOfCommodityId)) {
          _tmpCommodityId = null;
        } else {
          _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
        }
        final double _tmpAmount;
        // amount is read with no null check because the entity constructor takes a primitive
        // double, matching the primitive that bind stored.
        _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
        final String _tmpTradeId;
        if (_cursor.isNull(_cursorIndexOfTradeId)) {
          _tmpTradeId = null;
        } else {
          _tmpTradeId = _cursor.getString(_cursorIndexOfTradeId);
        }
        final String _tmpSameGroupId;
        if (_cursor.isNull(_cursorIndexOfSameGroupId)) {
          _tmpSameGroupId = null;
        } else {
          _tmpSameGroupId = _cursor.getString(_cursorIndexOfSameGroupId);
        }
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final int _tmpType;
        // type, verify_state and operator_type are read with getInt, the width the entity holds,
        // although they were written with bindLong.
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTypeId;
        if (_cursor.isNull(_cursorIndexOfTypeId)) {
          _tmpTypeId = null;
        } else {
          _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
        }
        final String _tmpMemo;
        if (_cursor.isNull(_cursorIndexOfMemo)) {
          _tmpMemo = null;
        } else {
          _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
        }
        final int _tmpVerifyState;
        _tmpVerifyState = _cursor.getInt(_cursorIndexOfVerifyState);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final String _tmpAddTime;
        if (_cursor.isNull(_cursorIndexOfAddTime)) {
          _tmpAddTime = null;
        } else {
          _tmpAddTime = _cursor.getString(_cursorIndexOfAddTime);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final long _tmpVersion;
        // version is read with getLong, so the full long value written by the adapters comes back
        // intact.
        _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
        final int _tmpOperatorType;
        _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
        // Constructor arguments follow the table's column order, the same order bind uses. An
        // inserted row read back here therefore restores the same seventeen values.
        _result = new InventoryRecord(_tmpInventoryRecordId,_tmpWarehouseId,_tmpCommodityId,_tmpAmount,_tmpTradeId,_tmpSameGroupId,_tmpDate,_tmpType,_tmpTypeId,_tmpMemo,_tmpVerifyState,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
      } else {
        // An empty result maps to null rather than throwing, so callers must check for null before
        // using the record.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled statement is released. Both happen even when
      // mapping throws partway through a row.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists one commodity's records within one warehouse of one group as joined InventoryRecordData.
   * Rows are sorted newest date first and, within a date, newest add_time first.
   */
  @Override
  public Single<List<InventoryRecordData>> queryCommodityInventoryRecord(final String groupId,
      final String warehouseId, final String commodityId) {
    // The inner joins drop any record whose commodity, that commodity's unit or its warehouse has
    // no matching row. Rows with operator_type 2 are excluded, and only verify_state 0 or 2 pass.
    // The aliases commodity_name, unit_id, unit_name and warehouse_name must match the lookups in
    // call.
    final String _sql = "select i.inventory_record_id,c.commodity_id,c.same_commodity_id,c.name as commodity_name,\n                    c.specification,cu.commodity_unit_id as unit_id,cu.name as unit_name,i.amount,\n                    i.date,i.trade_id,i.type,i.type_id,i.memo,i.same_group_id,i.operator_type,w.warehouse_id,w.name as warehouse_name\n                from bk_inventory_record i \n                inner join bk_commodity as c on i.commodity_id = c.commodity_id\n                inner join bk_commodity_unit as cu on c.unit_id = cu.commodity_unit_id \n                inner join bk_warehouse w on i.warehouse_id = w.warehouse_id\n                where i.group_id = ?\n                 and i.warehouse_id = ?\n                 and i.commodity_id = ?\n                 and i.operator_type != 2\n                 and (i.verify_state = 0 or i.verify_state = 2)\n                 order by i.date desc,i.add_time desc\n    ";
    // Three placeholders, bound in SQL order: group, warehouse, commodity.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null argument binds SQL NULL. That makes its equality false for every row, so the Single
    // then emits an empty list rather than failing.
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 3;
    if (commodityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityId);
    }
    // Nothing runs yet. RxRoom wraps the Callable so the SELECT executes each time the Single is
    // subscribed, on the subscriber's scheduler, and any exception thrown in call reaches the
    // subscriber as an error.
    return RxRoom.createSingle(new Callable<List<InventoryRecordData>>() {
      // The statement is released only when this Callable is garbage collected, not after each
      // call. The same bound statement can therefore run again on every re-subscription.
      @Override
      protected void finalize() {
        _statement.release();
      }

      // Each invocation opens a fresh cursor, maps every row and returns the finished list. A
      // later subscription sees the table as it is then, not a cached result.
      @Override
      public List<InventoryRecordData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // A missing alias throws IllegalArgumentException from getColumnIndexOrThrow inside
          // call, so a renamed SQL alias surfaces as a Single error, not as null fields.
          final int _cursorIndexOfInventoryRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_record_id");
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfCommodityName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_name");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfSameGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_group_id");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          // getCount sizes the list to the exact row count, so the ArrayList never grows while it
          // is filled.
          final List<InventoryRecordData> _result = new ArrayList<InventoryRecordData>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row. An empty
          // result leaves the list empty.
          while(_cursor.moveToNext()) {
            final InventoryRecordData _item;
            final String _tmpInventoryRecordId;
            if (_cursor.isNull(_cursorIndexOfInventoryRecordId)) {
              _tmpInventoryRecordId = null;
            } else {
              _tmpInventoryRecordId = _cursor.getString(_cursorIndexOfInventoryRecordId);
            }
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            final String _tmpCommodityName;
            if (_cursor.isNull(_cursorIndexOfCommodityName)) {
              _tmpCommodityName = null;
            } else {
              _tmpCommodityName = _cursor.getString(_cursorIndexOfCommodityName);
            }
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            final double _tmpAmount;
            // amount is read as a primitive double, matching how the adapters store it.
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTradeId;
            if (_cursor.isNull(_cursorIndexOfTradeId)) {
              _tmpTradeId = null;
            } else {
              _tmpTradeId = _cursor.getString(_cursorIndexOfTradeId);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpSameGroupId;
            if (_cursor.isNull(_cursorIndexOfSameGroupId)) {
              _tmpSameGroupId = null;
            } else {
              _tmpSameGroupId = _cursor.getString(_cursorIndexOfSameGroupId);
            }
            final int _tmpOperatorType;
            _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            // The fourth constructor argument is null because no selected column feeds it.
            // same_commodity_id is read third but passed fifteenth, so argument order follows the
            // constructor, not the SELECT list.
            _item = new InventoryRecordData(_tmpInventoryRecordId,_tmpCommodityId,_tmpCommodityName,null,_tmpSpecification,_tmpUnitId,_tmpUnitName,_tmpAmount,_tmpDate,_tmpTradeId,_tmpType,_tmpTypeId,_tmpMemo,_tmpSameGroupId,_tmpSameCommodityId,_tmpWarehouseId,_tmpWarehouseName,_tmpOperatorType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement stays bound for later subscriptions
          // until finalize.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Builds the SQL at call time because the number of warehouse placeholders depends on
   * warehouseIds. It returns the group's records whose date lies within both bounds inclusive and
   * whose warehouse is in the list, newest add_time first.
   */
  @Override
  public Single<List<InventoryRecordData>> exportInventoryRecordData(final String groupId,
      final List<String> warehouseIds, final String startDate, final String endDate) {
    // The text is assembled piece by piece. The line breaks and indentation only mirror the layout
    // of the fixed queries and mean nothing to SQLite.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select i.inventory_record_id,c.commodity_id,c.same_commodity_id,c.name as commodity_name,");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    c.specification,cu.commodity_unit_id as unit_id,cu.name as unit_name,i.amount,");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    i.date,i.trade_id,i.type,i.type_id,i.memo,i.same_group_id,i.operator_type,w.warehouse_id,w.name as warehouse_name");
    _stringBuilder.append("\n");
    _stringBuilder.append("                from bk_inventory_record i ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                inner join bk_commodity as c on i.commodity_id = c.commodity_id");
    _stringBuilder.append("\n");
    _stringBuilder.append("                inner join bk_commodity_unit as cu on c.unit_id = cu.commodity_unit_id");
    _stringBuilder.append("\n");
    _stringBuilder.append("                inner join bk_warehouse w on i.warehouse_id = w.warehouse_id");
    _stringBuilder.append("\n");
    // Placeholders 1 to 3 are group, start date and end date, in that order. The warehouse ids
    // occupy positions 4 onward.
    _stringBuilder.append("                where i.group_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    // Both date bounds are inclusive. A null bound binds NULL, which makes the comparison fail for
    // every row, so both dates must be given to get results.
    _stringBuilder.append("                 and i.date >= ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("                 and i.date <= ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("                 and i.warehouse_id in (");
    // warehouseIds must be non-null, because size() is read before anything is bound. With an
    // empty list the clause becomes in (), which SQLite evaluates as false, so nothing is
    // returned.
    final int _inputSize = warehouseIds.size();
    // Appends one ? per id, separated by commas. With three ids this writes ?,?,? inside the
    // parentheses.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("                 and i.operator_type != 2");
    _stringBuilder.append("\n");
    _stringBuilder.append("                 and (i.verify_state = 0 or i.verify_state = 2)");
    _stringBuilder.append("\n");
    // Unlike the commodity query, ordering uses add_time alone. Records from different dates are
    // therefore interleaved by when they were entered.
    _stringBuilder.append("                 order by i.add_time desc");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // Three fixed arguments plus one per warehouse. For two ids this is 5, with the ids bound at 4
    // and 5.
    final int _argCount = 3 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 3;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endDate);
    }
    // Warehouse ids are bound one after another from position 4. The index advances after every
    // item, null ones included, so each id stays on its own placeholder.
    _argIndex = 4;
    for (String _item : warehouseIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // As with the other Rx reads, the query runs when the Single is subscribed, and the bound
    // statement is kept until finalize.
    return RxRoom.createSingle(new Callable<List<InventoryRecordData>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<InventoryRecordData> call() throws Exception {
        // The statement built from the list length is reused unchanged on each subscription, so
        // later changes to warehouseIds do not affect it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfInventoryRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_record_id");
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfCommodityName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_name");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfSameGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_group_id");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          final List<InventoryRecordData> _result = new ArrayList<InventoryRecordData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InventoryRecordData _item_1;
            final String _tmpInventoryRecordId;
            if (_cursor.isNull(_cursorIndexOfInventoryRecordId)) {
              _tmpInventoryRecordId = null;
            } else {
              _tmpInventoryRecordId = _cursor.getString(_cursorIndexOfInventoryRecordId);
            }
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            final String _tmpCommodityName;
            if (_cursor.isNull(_cursorIndexOfCommodityName)) {
              _tmpCommodityName = null;
            } else {
              _tmpCommodityName = _cursor.getString(_cursorIndexOfCommodityName);
            }
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTradeId;
            if (_cursor.isNull(_cursorIndexOfTradeId)) {
              _tmpTradeId = null;
            } else {
              _tmpTradeId = _cursor.getString(_cursorIndexOfTradeId);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpSameGroupId;
            if (_cursor.isNull(_cursorIndexOfSameGroupId)) {
              _tmpSameGroupId = null;
            } else {
              _tmpSameGroupId = _cursor.getString(_cursorIndexOfSameGroupId);
            }
            final int _tmpOperatorType;
            _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            // Each row is mapped the same way as in the commodity listing. Because it is a new
            // object per row, no two list entries share state.
            _item_1 = new InventoryRecordData(_tmpInventoryRecordId,_tmpCommodityId,_tmpCommodityName,null,_tmpSpecification,_tmpUnitId,_tmpUnitName,_tmpAmount,_tmpDate,_tmpTradeId,_tmpType,_tmpTypeId,_tmpMemo,_tmpSameGroupId,_tmpSameCommodityId,_tmpWarehouseId,_tmpWarehouseName,_tmpOperatorType);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Pages a warehouse's records by date. With dates D1 > D2 > D3 all before date and limit 2, the
   * result holds every qualifying record from D1 and D2. Calling again with D2 as date gives D3's
   * records.
   */
  @Override
  public Single<List<InventoryRecordData>> queryWarehouseInventoryRecord(
      final String groupId, final String warehouseId, final int limit, final String date) {
    // The inner SELECT DISTINCT repeats the outer filters on group, warehouse, operator_type and
    // verify_state. Every date it picks has a record passing the outer WHERE, though the inner
    // joins can still drop that record.
    final String _sql = "select i.inventory_record_id,c.commodity_id,c.same_commodity_id,c.name as commodity_name,\n                    c.specification,cu.commodity_unit_id as unit_id,cu.name as unit_name,i.amount,\n                    i.date,i.trade_id,i.type,i.type_id,i.memo,i.same_group_id,i.operator_type,w.warehouse_id,w.name as warehouse_name\n                from bk_inventory_record i \n                inner join bk_commodity as c on i.commodity_id = c.commodity_id\n                inner join bk_commodity_unit as cu on c.unit_id = cu.commodity_unit_id\n                inner join bk_warehouse w on i.warehouse_id = w.warehouse_id\n                INNER JOIN (\n                SELECT DISTINCT ti.date\n                            FROM bk_inventory_record ti\n                            WHERE ti.group_id = ?\n                                AND ti.date < ?\n                                AND ti.warehouse_id = ?\n                                AND ti.operator_type != 2\n                                AND (ti.verify_state = 0 or ti.verify_state = 2)\n                            ORDER BY ti.date DESC\n                            LIMIT ?\n                            ) t ON t.date = i.date \n                where i.group_id = ?\n                 and i.warehouse_id = ?\n                 and i.operator_type != 2\n                 AND (i.verify_state = 0 or i.verify_state = 2)\n                 order by i.date desc,i.add_time desc\n    ";
    // Six placeholders. The subquery uses group, date, warehouse and limit as 1 to 4, and the
    // outer WHERE repeats group and warehouse as 5 and 6.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    // date is bound as text for the strict ti.date < ? comparison, so records on exactly that date
    // are left for another page. A null date matches nothing.
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    _argIndex = 3;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 4;
    // limit fills SQLite's LIMIT. A negative value means no upper bound in SQLite, and 0 selects
    // no dates, which yields an empty list.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 5;
    // groupId is bound again from the same argument, so the inner and outer group filters always
    // agree. warehouseId is repeated the same way at position 6.
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 6;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    // The query runs on subscription. The six bindings made above are fixed into the statement for
    // every run.
    return RxRoom.createSingle(new Callable<List<InventoryRecordData>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<InventoryRecordData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfInventoryRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_record_id");
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfCommodityName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_name");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfSameGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_group_id");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          // The list follows the cursor's order: date descending, then add_time descending within
          // each date.
          final List<InventoryRecordData> _result = new ArrayList<InventoryRecordData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InventoryRecordData _item;
            final String _tmpInventoryRecordId;
            if (_cursor.isNull(_cursorIndexOfInventoryRecordId)) {
              _tmpInventoryRecordId = null;
            } else {
              _tmpInventoryRecordId = _cursor.getString(_cursorIndexOfInventoryRecordId);
            }
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            final String _tmpCommodityName;
            if (_cursor.isNull(_cursorIndexOfCommodityName)) {
              _tmpCommodityName = null;
            } else {
              _tmpCommodityName = _cursor.getString(_cursorIndexOfCommodityName);
            }
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTradeId;
            if (_cursor.isNull(_cursorIndexOfTradeId)) {
              _tmpTradeId = null;
            } else {
              _tmpTradeId = _cursor.getString(_cursorIndexOfTradeId);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpSameGroupId;
            if (_cursor.isNull(_cursorIndexOfSameGroupId)) {
              _tmpSameGroupId = null;
            } else {
              _tmpSameGroupId = _cursor.getString(_cursorIndexOfSameGroupId);
            }
            final int _tmpOperatorType;
            _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            // Built with the same argument layout as the other joined views, with null in the
            // fourth position.
            _item = new InventoryRecordData(_tmpInventoryRecordId,_tmpCommodityId,_tmpCommodityName,null,_tmpSpecification,_tmpUnitId,_tmpUnitName,_tmpAmount,_tmpDate,_tmpTradeId,_tmpType,_tmpTypeId,_tmpMemo,_tmpSameGroupId,_tmpSameCommodityId,_tmpWarehouseId,_tmpWarehouseName,_tmpOperatorType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Pages across all warehouses of a group by the latest limit distinct dates before date, and
   * keeps only records whose type_id is NULL or 2.
   */
  @Override
  public Single<List<InventoryRecordData>> queryAllInventoryRecord(final String groupId,
      final int limit, final String date) {
    // The subquery does not filter on type_id while the outer query does. A date can count toward
    // limit yet contribute no rows, so a page may show fewer than limit dates with data. The
    // result is ordered by add_time only.
    final String _sql = "select i.inventory_record_id,c.commodity_id,c.same_commodity_id,c.name as commodity_name,\n                    c.specification,cu.commodity_unit_id as unit_id,cu.name as unit_name,i.amount,\n                    i.date,i.trade_id,i.type,i.type_id,i.memo,i.same_group_id,i.operator_type,w.warehouse_id,w.name as warehouse_name\n                from bk_inventory_record i \n                inner join bk_commodity as c on i.commodity_id = c.commodity_id\n                inner join bk_commodity_unit as cu on c.unit_id = cu.commodity_unit_id\n                inner join bk_warehouse w on i.warehouse_id = w.warehouse_id\n                 INNER JOIN (\n                SELECT DISTINCT ti.date\n                            FROM bk_inventory_record ti\n                            WHERE ti.group_id = ?\n                                AND ti.date < ?\n                                AND ti.operator_type != 2\n                                AND (ti.verify_state = 0 or ti.verify_state = 2)\n                            ORDER BY ti.date DESC\n                            LIMIT ?\n                            ) t ON t.date = i.date \n                where i.group_id = ?\n                 and (i.type_id is null or i.type_id = 2)\n                 and i.operator_type != 2\n                 and (i.verify_state = 0 or i.verify_state = 2)\n                 order by i.add_time desc\n    ";
    // Four placeholders: group, date and limit for the subquery, then group again for the outer
    // WHERE.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    _argIndex = 3;
    // Same LIMIT rules as the warehouse paging: a negative value means no bound, and 0 gives an
    // empty list.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 4;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return RxRoom.createSingle(new Callable<List<InventoryRecordData>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<InventoryRecordData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfInventoryRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_record_id");
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfCommodityName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_name");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfSameGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_group_id");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          // The list is sized to the row count, which can exceed limit because every record on
          // each selected date is returned.
          final List<InventoryRecordData> _result = new ArrayList<InventoryRecordData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InventoryRecordData _item;
            final String _tmpInventoryRecordId;
            if (_cursor.isNull(_cursorIndexOfInventoryRecordId)) {
              _tmpInventoryRecordId = null;
            } else {
              _tmpInventoryRecordId = _cursor.getString(_cursorIndexOfInventoryRecordId);
            }
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            final String _tmpCommodityName;
            if (_cursor.isNull(_cursorIndexOfCommodityName)) {
              _tmpCommodityName = null;
            } else {
              _tmpCommodityName = _cursor.getString(_cursorIndexOfCommodityName);
            }
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTradeId;
            if (_cursor.isNull(_cursorIndexOfTradeId)) {
              _tmpTradeId = null;
            } else {
              _tmpTradeId = _cursor.getString(_cursorIndexOfTradeId);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpSameGroupId;
            if (_cursor.isNull(_cursorIndexOfSameGroupId)) {
              _tmpSameGroupId = null;
            } else {
              _tmpSameGroupId = _cursor.getString(_cursorIndexOfSameGroupId);
            }
            final int _tmpOperatorType;
            _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            // Every row becomes a new InventoryRecordData in add_time order, so records of one
            // date may be separated by records of another.
            _item = new InventoryRecordData(_tmpInventoryRecordId,_tmpCommodityId,_tmpCommodityName,null,_tmpSpecification,_tmpUnitId,_tmpUnitName,_tmpAmount,_tmpDate,_tmpTradeId,_tmpType,_tmpTypeId,_tmpMemo,_tmpSameGroupId,_tmpSameCommodityId,_tmpWarehouseId,_tmpWarehouseName,_tmpOperatorType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Returns the joined view of every record sharing same_group_id within a group. It keeps type_id
   * NULL or 2 and drops operator_type 2, but applies no verify_state or date filter, unlike the
   * paging queries.
   */
  @Override
  public Single<List<InventoryRecordData>> queryInventoryRecordDataBySameGroupId(
      final String groupId, final String sameGroupId) {
    // Results are newest add_time first. The inner joins still remove records whose commodity,
    // unit or warehouse row is absent.
    final String _sql = "select i.inventory_record_id,c.commodity_id,c.same_commodity_id,c.name as commodity_name,\n                    c.specification,cu.commodity_unit_id as unit_id,cu.name as unit_name,i.amount,\n                    i.date,i.trade_id,i.type,i.type_id,i.memo,i.same_group_id,i.operator_type,w.warehouse_id,w.name as warehouse_name\n                from bk_inventory_record i \n                inner join bk_commodity as c on i.commodity_id = c.commodity_id\n                inner join bk_commodity_unit as cu on c.unit_id = cu.commodity_unit_id\n                inner join bk_warehouse w on i.warehouse_id = w.warehouse_id\n                where i.group_id = ?\n                 and i.same_group_id = ?\n                 and (i.type_id is null or i.type_id = 2)\n                 and i.operator_type != 2\n                 order by i.add_time desc\n    ";
    // Two placeholders, group then same_group_id. A null in either makes the result empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (sameGroupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sameGroupId);
    }
    // The statement is held by the Callable and released in finalize, so the same filter runs on
    // each subscription.
    return RxRoom.createSingle(new Callable<List<InventoryRecordData>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<InventoryRecordData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfInventoryRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_record_id");
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfCommodityName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_name");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfSameGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_group_id");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          final List<InventoryRecordData> _result = new ArrayList<InventoryRecordData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InventoryRecordData _item;
            final String _tmpInventoryRecordId;
            if (_cursor.isNull(_cursorIndexOfInventoryRecordId)) {
              _tmpInventoryRecordId = null;
            } else {
              _tmpInventoryRecordId = _cursor.getString(_cursorIndexOfInventoryRecordId);
            }
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            final String _tmpCommodityName;
            if (_cursor.isNull(_cursorIndexOfCommodityName)) {
              _tmpCommodityName = null;
            } else {
              _tmpCommodityName = _cursor.getString(_cursorIndexOfCommodityName);
            }
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTradeId;
            if (_cursor.isNull(_cursorIndexOfTradeId)) {
              _tmpTradeId = null;
            } else {
              _tmpTradeId = _cursor.getString(_cursorIndexOfTradeId);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpSameGroupId;
            if (_cursor.isNull(_cursorIndexOfSameGroupId)) {
              _tmpSameGroupId = null;
            } else {
              _tmpSameGroupId = _cursor.getString(_cursorIndexOfSameGroupId);
            }
            final int _tmpOperatorType;
            _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            // Mapped with the fourth argument null, exactly like the other joined results.
            _item = new InventoryRecordData(_tmpInventoryRecordId,_tmpCommodityId,_tmpCommodityName,null,_tmpSpecification,_tmpUnitId,_tmpUnitName,_tmpAmount,_tmpDate,_tmpTradeId,_tmpType,_tmpTypeId,_tmpMemo,_tmpSameGroupId,_tmpSameCommodityId,_tmpWarehouseId,_tmpWarehouseName,_tmpOperatorType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Returns whole entities rather than the joined view, so no join can drop a row. Every record of
   * the group with this same_group_id and an operator_type other than 2 is emitted, in no
   * specified order, since there is no ORDER BY.
   */
  @Override
  public Single<List<InventoryRecord>> queryInventoryRecordBySameGroupId(final String groupId,
      final String sameGroupId) {
    // Unlike the joined same-group query, type_id and verify_state are not filtered here.
    final String _sql = "select * from bk_inventory_record where group_id = ? and same_group_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (sameGroupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sameGroupId);
    }
    return RxRoom.createSingle(new Callable<List<InventoryRecord>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<InventoryRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name from select *, so this mapping keeps working if the
          // table's physical column order changes.
          final int _cursorIndexOfInventoryRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_record_id");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
          final int _cursorIndexOfSameGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_group_id");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfVerifyState = CursorUtil.getColumnIndexOrThrow(_cursor, "verify_state");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          // Exactly one entity per row, sized in advance from the cursor count.
          final List<InventoryRecord> _result = new ArrayList<InventoryRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InventoryRecord _item;
            final String _tmpInventoryRecordId;
            if (_cursor.isNull(_cursorIndexOfInventoryRecordId)) {
              _tmpInventoryRecordId = null;
            } else {
              _tmpInventoryRecordId = _cursor.getString(_cursorIndexOfInventoryRecordId);
            }
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpTradeId;
            if (_cursor.isNull(_cursorIndexOfTradeId)) {
              _tmpTradeId = null;
            } else {
              _tmpTradeId = _cursor.getString(_cursorIndexOfTradeId);
            }
            final String _tmpSameGroupId;
            if (_cursor.isNull(_cursorIndexOfSameGroupId)) {
              _tmpSameGroupId = null;
            } else {
              _tmpSameGroupId = _cursor.getString(_cursorIndexOfSameGroupId);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final int _tmpVerifyState;
            _tmpVerifyState = _cursor.getInt(_cursorIndexOfVerifyState);
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpAddTime;
            if (_cursor.isNull(_cursorIndexOfAddTime)) {
              _tmpAddTime = null;
            } else {
              _tmpAddTime = _cursor.getString(_cursorIndexOfAddTime);
            }
            final String _tmpUpdateTime;
            if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
              _tmpUpdateTime = null;
            } else {
              _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
            }
            final long _tmpVersion;
            _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
            final int _tmpOperatorType;
            _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
            // Built in column order with every field, including version and operator_type. These
            // entities can be passed straight to update(), which matches them by id.
            _item = new InventoryRecord(_tmpInventoryRecordId,_tmpWarehouseId,_tmpCommodityId,_tmpAmount,_tmpTradeId,_tmpSameGroupId,_tmpDate,_tmpType,_tmpTypeId,_tmpMemo,_tmpVerifyState,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Same mapping as the same-group entity lookup, but keyed by trade_id. A null tradeId yields an
   * empty list, because trade_id = NULL is never true, so records without a trade cannot be found
   * here.
   */
  @Override
  public Single<List<InventoryRecord>> queryInventoryRecordByTradeId(final String groupId,
      final String tradeId) {
    // Only operator_type is filtered besides the two keys. Records with any verify_state or
    // type_id are returned.
    final String _sql = "select * from bk_inventory_record where group_id = ? and trade_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (tradeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tradeId);
    }
    return RxRoom.createSingle(new Callable<List<InventoryRecord>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<InventoryRecord> call() throws Exception {
        // Each subscription runs the SELECT again, so the list reflects the table when the
        // subscription happens.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfInventoryRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_record_id");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
          final int _cursorIndexOfSameGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_group_id");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfVerifyState = CursorUtil.getColumnIndexOrThrow(_cursor, "verify_state");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final List<InventoryRecord> _result = new ArrayList<InventoryRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InventoryRecord _item;
            final String _tmpInventoryRecordId;
            if (_cursor.isNull(_cursorIndexOfInventoryRecordId)) {
              _tmpInventoryRecordId = null;
            } else {
              _tmpInventoryRecordId = _cursor.getString(_cursorIndexOfInventoryRecordId);
            }
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpTradeId;
            if (_cursor.isNull(_cursorIndexOfTradeId)) {
              _tmpTradeId = null;
            } else {
              _tmpTradeId = _cursor.getString(_cursorIndexOfTradeId);
            }
            final String _tmpSameGroupId;
            if (_cursor.isNull(_cursorIndexOfSameGroupId)) {
              _tmpSameGroupId = null;
            } else {
              _tmpSameGroupId = _cursor.getString(_cursorIndexOfSameGroupId);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final int _tmpVerifyState;
            _tmpVerifyState = _cursor.getInt(_cursorIndexOfVerifyState);
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpAddTime;
            if (_cursor.isNull(_cursorIndexOfAddTime)) {
              _tmpAddTime = null;
            } else {
              _tmpAddTime = _cursor.getString(_cursorIndexOfAddTime);
            }
            final String _tmpUpdateTime;
            if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
              _tmpUpdateTime = null;
            } else {
              _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
            }
            final long _tmpVersion;
            // version round-trips as a long, matching the bindLong used by both adapters.
            _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
            final int _tmpOperatorType;
            _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
            _item = new InventoryRecord(_tmpInventoryRecordId,_tmpWarehouseId,_tmpCommodityId,_tmpAmount,_tmpTradeId,_tmpSameGroupId,_tmpDate,_tmpType,_tmpTypeId,_tmpMemo,_tmpVerifyState,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item);
          }
          // Returns an empty list, never null, when nothing matches, so subscribers receive a
          // success with no items.
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Synchronously finds the most recently added joined record in the group with type_id 2 and
   * operator_type exactly 2. It must share same_group_id and same_commodity_id with the arguments
   * but have a commodity_id different from originalCommodityId. It returns null when none exists.
   */
  @Override
  public InventoryRecordData queryInventoryRecordDeletedByWarehouseBeDeleted(final String groupId,
      final String originalCommodityId, final String sameCommodityId, final String sameGroupId) {
    // This is the only query here that requires operator_type = 2 instead of excluding it.
    // commodity_id != ? with a NULL argument is never true, so originalCommodityId must be
    // non-null to get any row.
    final String _sql = "select i.inventory_record_id,c.commodity_id,c.same_commodity_id,c.name as commodity_name,\n                    c.specification,cu.commodity_unit_id as unit_id,cu.name as unit_name,i.amount,\n                    i.date,i.trade_id,i.type,i.type_id,i.memo,i.same_group_id,i.operator_type,w.warehouse_id,w.name as warehouse_name\n                from bk_inventory_record i \n                inner join bk_commodity as c on i.commodity_id = c.commodity_id\n                inner join bk_commodity_unit as cu on c.unit_id = cu.commodity_unit_id\n                inner join bk_warehouse w on i.warehouse_id = w.warehouse_id\n                where i.group_id = ?\n                 and i.type_id = 2\n                 and i.operator_type = 2\n                 and i.commodity_id != ?\n                 and i.same_group_id = ?\n                 and c.same_commodity_id = ?\n                 order by i.add_time desc\n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // Binding follows the placeholders in the SQL, not the parameter list: sameGroupId goes to 3
    // and sameCommodityId to 4, although they are declared in the reverse order.
    _argIndex = 2;
    if (originalCommodityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, originalCommodityId);
    }
    _argIndex = 3;
    if (sameGroupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sameGroupId);
    }
    _argIndex = 4;
    if (sameCommodityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sameCommodityId);
    }
    // Runs on the calling thread, unlike the Rx queries, so it blocks until the row is read. It is
    // guarded against use inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfInventoryRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_record_id");
      final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
      final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
      final int _cursorIndexOfCommodityName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_name");
      final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
      final int _cursorIndexOfSameGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_group_id");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
      final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
      final InventoryRecordData _result;
      // Only the first row, the one with the latest add_time, is mapped. Any other matches are
      // ignored.
      if (_cursor.moveToFirst()) {
        final String _tmpInventoryRecordId;
        if (_cursor.isNull(_cursorIndexOfInventoryRecordId)) {
          _tmpInventoryRecordId = null;
        } else {
          _tmpInventoryRecordId = _cursor.getString(_cursorIndexOfInventoryRecordId);
        }
        final String _tmpCommodityId;
        if (_cursor.isNull(_cursorIndexOfCommodityId)) {
          _tmpCommodityId = null;
        } else {
          _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
        }
        final String _tmpSameCommodityId;
        if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
          _tmpSameCommodityId = null;
        } else {
          _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
        }
        final String _tmpCommodityName;
        if (_cursor.isNull(_cursorIndexOfCommodityName)) {
          _tmpCommodityName = null;
        } else {
          _tmpCommodityName = _cursor.getString(_cursorIndexOfCommodityName);
        }
        final String _tmpSpecification;
        if (_cursor.isNull(_cursorIndexOfSpecification)) {
          _tmpSpecification = null;
        } else {
          _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
        }
        final String _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
        }
        final String _tmpUnitName;
        if (_cursor.isNull(_cursorIndexOfUnitName)) {
          _tmpUnitName = null;
        } else {
          _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
        }
        final double _tmpAmount;
        _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpTradeId;
        if (_cursor.isNull(_cursorIndexOfTradeId)) {
          _tmpTradeId = null;
        } else {
          _tmpTradeId = _cursor.getString(_cursorIndexOfTradeId);
        }
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTypeId;
        if (_cursor.isNull(_cursorIndexOfTypeId)) {
          _tmpTypeId = null;
        } else {
          _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
        }
        final String _tmpMemo;
        if (_cursor.isNull(_cursorIndexOfMemo)) {
          _tmpMemo = null;
        } else {
          _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
        }
        final String _tmpSameGroupId;
        if (_cursor.isNull(_cursorIndexOfSameGroupId)) {
          _tmpSameGroupId = null;
        } else {
          _tmpSameGroupId = _cursor.getString(_cursorIndexOfSameGroupId);
        }
        final int _tmpOperatorType;
        _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
        final String _tmpWarehouseId;
        if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
          _tmpWarehouseId = null;
        } else {
          _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
        }
        final String _tmpWarehouseName;
        if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
          _tmpWarehouseName = null;
        } else {
          _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
        }
        // The fourth argument is null, and same_commodity_id again moves to fifteenth place, as in
        // every joined mapping.
        _result = new InventoryRecordData(_tmpInventoryRecordId,_tmpCommodityId,_tmpCommodityName,null,_tmpSpecification,_tmpUnitId,_tmpUnitName,_tmpAmount,_tmpDate,_tmpTradeId,_tmpType,_tmpTypeId,_tmpMemo,_tmpSameGroupId,_tmpSameCommodityId,_tmpWarehouseId,_tmpWarehouseName,_tmpOperatorType);
      } else {
        // No match gives null, so callers must check before reading fields.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released here, even when mapping throws,
      // because no Single keeps this statement alive.
      _cursor.close();
      _statement.release();
    }
  }
}
