/*
 * Converts CommodityType objects to and from rows of bk_commodity_type through Room. Two prepared
 * adapters write rows. Each read binds its arguments into a RoomSQLiteQuery, runs it against the
 * shared __db and turns each cursor row back into an object through one converter that finds
 * columns by name. The list and by-id lookups return RxJava Singles that query only when
 * subscribed, while the name check runs at once on the calling thread. Each write runs in its own
 * transaction that commits only after the adapter call returns, so a failing write leaves the
 * table unchanged.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.belnerel.bk.db.table.CommodityType;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for bk_commodity_type, scoped by group. Reads leave out deleted rows (operator_type 2).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CommodityTypeDao_Impl extends CommodityTypeDao {
  // Database used by every query and by both adapters; the write methods open and close their
  // transactions on it.
  private final RoomDatabase __db;

  // Reusable insert statement; placeholders 1 to 9 follow the column list, so the bind order below
  // must match it.
  private final EntityInsertionAdapter<CommodityType> __insertionAdapterOfCommodityType;

  private final EntityDeletionOrUpdateAdapter<CommodityType> __updateAdapterOfCommodityType;

  public CommodityTypeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCommodityType = new EntityInsertionAdapter<CommodityType>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict throw and abort this statement, and the caller's
        // transaction then rolls back.
        return "INSERT OR ABORT INTO `bk_commodity_type` (`commodity_type_id`,`name`,`warehouse_id`,`user_id`,`group_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CommodityType value) {
        // Null strings are bound as SQL NULL because bindString does not accept a Java null.
        if (value.getCommodityTypeId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCommodityTypeId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getWarehouseId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getWarehouseId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdateTime());
        }
        // Version and operator type come from primitive getters, so these columns always receive a
        // number; for example, operator type 2 is written as the integer 2.
        stmt.bindLong(8, value.getVersion());
        stmt.bindLong(9, value.getOperatorType());
      }
    };
    this.__updateAdapterOfCommodityType = new EntityDeletionOrUpdateAdapter<CommodityType>(__db) {
      @Override
      public String createQuery() {
        // Every column, the id included, is rewritten, and the row is matched on
        // commodity_type_id; an object whose id matches no row changes nothing and raises no
        // error.
        return "UPDATE OR ABORT `bk_commodity_type` SET `commodity_type_id` = ?,`name` = ?,`warehouse_id` = ?,`user_id` = ?,`group_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `commodity_type_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CommodityType value) {
        if (value.getCommodityTypeId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCommodityTypeId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getWarehouseId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getWarehouseId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdateTime());
        }
        stmt.bindLong(8, value.getVersion());
        stmt.bindLong(9, value.getOperatorType());
        // Parameter 10 fills the WHERE clause with the same id as parameter 1, so the id column is
        // set to its own value; a null id compares with NULL and matches no row.
        if (value.getCommodityTypeId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCommodityTypeId());
        }
      }
    };
  }

  // The entity needs no type converters, because every field binds directly as TEXT or INTEGER.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Single<List<CommodityType>> queryAllCommodityTypes(final String groupId) {
    // A null groupId binds NULL, and group_id = NULL is never true in SQL, so the list comes back
    // empty. Names sort descending, so "tea" comes before "nuts".
    final String _sql = "select * from bk_commodity_type where group_id = ? and operator_type != 2 order by name desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // Nothing runs here; each subscription runs the query again on this same bound statement.
    return RxRoom.createSingle(new Callable<List<CommodityType>>() {
      @Override
      public List<CommodityType> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the cursor's row count so it does not grow while rows are added.
          final List<CommodityType> _result = new ArrayList<CommodityType>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterCommodityType(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled statement goes back to Room only when this Callable is garbage-collected,
      // because later subscriptions still reuse it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void insert(final CommodityType commodityType) {
    // Room throws here if the thread is inside a suspending transaction. Its transaction calls
    // also refuse the main thread unless main-thread queries are allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCommodityType.insert(commodityType);
      // Success is marked only after the insert returns, so an exception skips it and
      // endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int queryHasSameNameCommodityType(final String commodityTypeId, final String groupId, final String name) {
    // Counts live rows in the group that have this name but a different id. For example, if A and
    // B are both named "tea" and B has operator type 2, checking id C gives 1 and checking A gives
    // 0. With a null id, commodity_type_id != NULL is never true, so the count is always 0.
    final String _sql = "select count(*) from bk_commodity_type where commodity_type_id != ? and group_id = ? and name = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (commodityTypeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityTypeId);
    }
    _argIndex = 2;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // Unlike the Single queries, this runs at once and blocks the calling thread until the count
    // is read.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always yields one row, so the 0 branch only covers a cursor that has none.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released here because nothing reuses it after this call.
      _statement.release();
    }
  }

  @Override
  public void update(final CommodityType commodityType) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCommodityType.handle(commodityType);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<CommodityType> commodityTypes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list updates in one transaction, so if any row throws, none of the list is kept;
      // an empty list commits with no changes.
      __updateAdapterOfCommodityType.handleMultiple(commodityTypes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<CommodityType> queryForId(final String commodityTypeId) {
    // Unlike the list and name queries, this lookup has no operator_type filter, so a row with
    // operator type 2 is still returned.
    final String _sql = "select * from bk_commodity_type where commodity_type_id = ? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (commodityTypeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityTypeId);
    }
    return RxRoom.createSingle(new Callable<CommodityType>() {
      @Override
      public CommodityType call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final CommodityType _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverterCommodityType(_cursor);
          } else {
            _result = null;
          }
          // A Single cannot emit null, so no match, including a null id, arrives in the Single's
          // error path as an EmptyResultSetException.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds columns by name, so it works with select * in any column order; a missing column throws
  // IllegalArgumentException. The cursor must already be positioned on a row.
  private CommodityType __entityCursorConverterCommodityType(Cursor _cursor) {
    final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final String _tmpCommodityTypeId;
    if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
      _tmpCommodityTypeId = null;
    } else {
      _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
    }
    final String _tmpName;
    if (_cursor.isNull(_cursorIndexOfName)) {
      _tmpName = null;
    } else {
      _tmpName = _cursor.getString(_cursorIndexOfName);
    }
    final String _tmpWarehouseId;
    if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
      _tmpWarehouseId = null;
    } else {
      _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
    }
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
    return new CommodityType(_tmpCommodityTypeId,_tmpName,_tmpWarehouseId,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
  }
}
