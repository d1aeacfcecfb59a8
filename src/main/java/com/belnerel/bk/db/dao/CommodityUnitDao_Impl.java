/*
 * Stores and reads CommodityUnit rows of bk_commodity_unit through Room, using one shared __db. A
 * prepared insert adapter and a prepared update adapter handle writes, and one converter that
 * finds columns by name rebuilds whole rows. Single and batched writes each run in a transaction
 * that commits only if the adapter call returns normally. Whole-row reads return RxJava Singles
 * that query on subscription. The name check, the name lookup and the unit count are blocking
 * calls that read one value from the first row.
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
import com.belnerel.bk.db.table.CommodityUnit;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for bk_commodity_unit, scoped by group. Reads leave out deleted rows (operator_type 2).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CommodityUnitDao_Impl extends CommodityUnitDao {
  // Database used by every query and both adapters; write transactions begin and end on it.
  private final RoomDatabase __db;

  // Prepared insert whose eight placeholders follow the column list, so the bind method below must
  // keep that order.
  private final EntityInsertionAdapter<CommodityUnit> __insertionAdapterOfCommodityUnit;

  private final EntityDeletionOrUpdateAdapter<CommodityUnit> __updateAdapterOfCommodityUnit;

  public CommodityUnitDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCommodityUnit = new EntityInsertionAdapter<CommodityUnit>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict throw and abort this statement, and the surrounding
        // transaction in insert then rolls back.
        return "INSERT OR ABORT INTO `bk_commodity_unit` (`commodity_unit_id`,`name`,`group_id`,`user_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CommodityUnit value) {
        // Null strings bind SQL NULL because bindString rejects a Java null.
        if (value.getCommodityUnitId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCommodityUnitId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroupId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUpdateTime());
        }
        // Version and operator type are bound from primitives, so these columns always receive a
        // number.
        stmt.bindLong(7, value.getVersion());
        stmt.bindLong(8, value.getOperatorType());
      }
    };
    this.__updateAdapterOfCommodityUnit = new EntityDeletionOrUpdateAdapter<CommodityUnit>(__db) {
      @Override
      public String createQuery() {
        // Matches on commodity_unit_id and rewrites all eight columns; a unit whose id is in no
        // row updates nothing and raises no error.
        return "UPDATE OR ABORT `bk_commodity_unit` SET `commodity_unit_id` = ?,`name` = ?,`group_id` = ?,`user_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `commodity_unit_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CommodityUnit value) {
        if (value.getCommodityUnitId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCommodityUnitId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroupId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUpdateTime());
        }
        stmt.bindLong(7, value.getVersion());
        stmt.bindLong(8, value.getOperatorType());
        // Placeholder 9 is the WHERE id and repeats placeholder 1, so the id column keeps its
        // value; a null id binds NULL and the WHERE then matches no row.
        if (value.getCommodityUnitId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCommodityUnitId());
        }
      }
    };
  }

  // Empty because this entity needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Single<List<CommodityUnit>> queryAllCommodityUnits(final String groupId) {
    // No sort order is given, so rows come back in whatever order SQLite returns them. A null
    // groupId compares group_id = NULL, which is never true, and gives an empty list.
    final String _sql = "select * from bk_commodity_unit where group_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // Building the Single runs nothing; each subscriber triggers a fresh query on the same bound
    // statement.
    return RxRoom.createSingle(new Callable<List<CommodityUnit>>() {
      @Override
      public List<CommodityUnit> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CommodityUnit> _result = new ArrayList<CommodityUnit>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterCommodityUnit(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled statement is returned only once this Callable is collected, because every
      // subscription reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void insert(final CommodityUnit commodityUnit) {
    // Throws if the thread is inside a suspending transaction; Room also rejects this on the main
    // thread unless main-thread queries are allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCommodityUnit.insert(commodityUnit);
      // Reached only if insert returns; on an exception the success flag stays unset and
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<CommodityUnit> commodityUnits) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list inserts in one transaction. If the third of five units conflicts, the first
      // two are rolled back as well and nothing is kept. An empty list commits with no rows.
      __insertionAdapterOfCommodityUnit.insert(commodityUnits);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CommodityUnit commodityUnit) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The changed-row count from handle is not used, so a matched id and a missed id look the
      // same to the caller.
      __updateAdapterOfCommodityUnit.handle(commodityUnit);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int queryHasSameNameUnit(final String groupId, final String commodityUnitId, final String name) {
    // Counts other live units in the group that share this name; the arguments come in the order
    // group, then id, then name. For example, if group g holds U1 "kg" and U2 "kg" with operator
    // type 2, asking for id U3 gives 1 and asking for U1 gives 0. A null id makes
    // commodity_unit_id != NULL never true, so the result is 0.
    final String _sql = "select count(*) from bk_commodity_unit where group_id = ? and commodity_unit_id != ? and name = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (commodityUnitId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityUnitId);
    }
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // Runs synchronously and blocks the caller's thread until the count is read.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) returns a row even when nothing matches, so the 0 branch only guards an empty
      // cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released at once because the statement is not kept for later subscribers.
      _statement.release();
    }
  }

  @Override
  public String queryUnitNameById(final String commodityUnitId) {
    // Returns null when no live unit has this id, which includes a unit with operator type 2, and
    // also when its name column is NULL; the result does not tell these cases apart.
    final String _sql = "select name from bk_commodity_unit where commodity_unit_id = ? and operator_type != 2 limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (commodityUnitId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityUnitId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // isNull is checked before getString so that a NULL name gives a Java null.
      if(_cursor.moveToFirst() && !_cursor.isNull(0)) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int checkDefUnit(final String groupId) {
    // Gives the number of live units in the group, and 0 means the group has none. For example,
    // two live units plus one with operator type 2 give 2.
    final String _sql = "select count(*) from bk_commodity_unit where group_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<CommodityUnit> queryForId(final String commodityUnitId) {
    // Rows with operator type 2 are filtered out, so asking for a deleted unit fails the same way
    // as asking for an unknown id.
    final String _sql = "select * from bk_commodity_unit where commodity_unit_id = ? and operator_type != 2 limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (commodityUnitId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityUnitId);
    }
    return RxRoom.createSingle(new Callable<CommodityUnit>() {
      @Override
      public CommodityUnit call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final CommodityUnit _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverterCommodityUnit(_cursor);
          } else {
            _result = null;
          }
          // With no row, the Single errors with EmptyResultSetException instead of emitting null,
          // which an RxJava Single cannot carry.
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

  // Resolves each column index by name, so the column order in the cursor does not matter; a
  // missing column throws IllegalArgumentException. Reads only the row the cursor is on.
  private CommodityUnit __entityCursorConverterCommodityUnit(Cursor _cursor) {
    final int _cursorIndexOfCommodityUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_unit_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final String _tmpCommodityUnitId;
    if (_cursor.isNull(_cursorIndexOfCommodityUnitId)) {
      _tmpCommodityUnitId = null;
    } else {
      _tmpCommodityUnitId = _cursor.getString(_cursorIndexOfCommodityUnitId);
    }
    final String _tmpName;
    if (_cursor.isNull(_cursorIndexOfName)) {
      _tmpName = null;
    } else {
      _tmpName = _cursor.getString(_cursorIndexOfName);
    }
    final String _tmpGroupId;
    if (_cursor.isNull(_cursorIndexOfGroupId)) {
      _tmpGroupId = null;
    } else {
      _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
    }
    final String _tmpUserId;
    if (_cursor.isNull(_cursorIndexOfUserId)) {
      _tmpUserId = null;
    } else {
      _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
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
    return new CommodityUnit(_tmpCommodityUnitId,_tmpName,_tmpGroupId,_tmpUserId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
  }
}
