/*
 * Maps RecycleBin objects to and from rows of the bk_recycle_bin table through SQLite statements
 * on the shared RoomDatabase. Writes run synchronously on the caller's thread, each inside its own
 * transaction: insert, single and batch update, and the bulk change by id in deleteRecycleBinData.
 * The four reads return RxJava Singles whose arguments are bound when the method is called, but
 * whose query runs only when the Single is subscribed. Every read keeps only rows with
 * operator_type 0. deleteRecycleBinData sets operator_type to 2 on matched rows, so those rows
 * drop out of all the reads while staying in the table.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import com.belnerel.bk.db.table.RecycleBin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class RecycleBinDao_Impl extends RecycleBinDao {
  /**
   * Database shared by both adapters and every query in this class; each transaction below begins
   * and ends on it.
   */
  private final RoomDatabase __db;

  /**
   * Reusable insert binder that turns one RecycleBin into the nine placeholders, in column order.
   */
  private final EntityInsertionAdapter<RecycleBin> __insertionAdapterOfRecycleBin;

  /**
   * Update binder keyed on recycle_bin_id, used by both the single and the list form of update.
   */
  private final EntityDeletionOrUpdateAdapter<RecycleBin> __updateAdapterOfRecycleBin;

  public RecycleBinDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecycleBin = new EntityInsertionAdapter<RecycleBin>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a row that breaks a table constraint fail this statement with an
        // exception, rather than replacing or skipping the existing row.
        return "INSERT OR ABORT INTO `bk_recycle_bin` (`recycle_bin_id`,`type`,`type_id`,`group_id`,`user_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecycleBin value) {
        // Nullable String fields bind SQL NULL explicitly. Each placeholder index must match the
        // column's position in the column list above, so reordering columns means renumbering
        // here.
        if (value.getRecycleBinId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRecycleBinId());
        }
        // type, version and operator_type are primitives and are bound directly, with no null
        // branch.
        stmt.bindLong(2, value.getType());
        if (value.getTypeId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTypeId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGroupId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserId());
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
      }
    };
    this.__updateAdapterOfRecycleBin = new EntityDeletionOrUpdateAdapter<RecycleBin>(__db) {
      @Override
      public String createQuery() {
        // The tenth placeholder is the WHERE key, so a row is found by the object's current
        // recycle_bin_id. An object whose id matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `bk_recycle_bin` SET `recycle_bin_id` = ?,`type` = ?,`type_id` = ?,`group_id` = ?,`user_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `recycle_bin_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecycleBin value) {
        if (value.getRecycleBinId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRecycleBinId());
        }
        stmt.bindLong(2, value.getType());
        if (value.getTypeId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTypeId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGroupId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserId());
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
        // Binds the same id a second time for the WHERE clause. With a null id, recycle_bin_id =
        // NULL is never true in SQL, so no row is updated.
        if (value.getRecycleBinId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRecycleBinId());
        }
      }
    };
  }

  /**
   * Empty because no type converter is needed: every column maps to String, int or long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(RecycleBin recycleBin) {
    // Room's guard that throws if the calling thread is inside a suspending transaction, since
    // this method blocks.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecycleBin.insert(recycleBin);
      // Success is marked only after the insert returns. If the insert throws, endTransaction in
      // finally rolls it back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(RecycleBin recycleBin) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, and that count is discarded here.
      __updateAdapterOfRecycleBin.handle(recycleBin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<RecycleBin> recycleBinList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All list elements are updated inside one transaction, so a failure on any element also
      // rolls back the ones before it.
      __updateAdapterOfRecycleBin.handleMultiple(recycleBinList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRecycleBinData(List<String> recycleBinIds, String updateTime, long version) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on each call because the IN list needs one placeholder per id. For example,
    // ids ["a","b"] give "... where recycle_bin_id in (?,?)".
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("update bk_recycle_bin set update_time =");
    _stringBuilder.append("?");
    _stringBuilder.append(",version = ");
    _stringBuilder.append("?");
    _stringBuilder.append(",operator_type = 2 where recycle_bin_id in (");
    final int _inputSize = recycleBinIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Placeholder 1 is update_time and placeholder 2 is version; the ids start at 3. For
    // ["a","b"], "a" binds at 3 and "b" at 4.
    int _argIndex = 1;
    if (updateTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, updateTime);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, version);
    _argIndex = 3;
    for (String _item : recycleBinIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The transaction starts only after binding, so an exception while building or binding leaves
    // no transaction open.
    __db.beginTransaction();
    try {
      // Only update_time, version and operator_type change. operator_type is fixed at 2 by the SQL
      // literal rather than bound.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<RecycleBin>> getRecycleBinById(List<String> recycleBinIds) {
    // Uses the same placeholder expansion as deleteRecycleBinData, but the ids bind from index 1
    // because there are no other parameters.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from bk_recycle_bin where recycle_bin_id in (");
    final int _inputSize = recycleBinIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and operator_type = 0");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the id count, and acquire sizes the statement's binding slots from
    // it.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : recycleBinIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement is bound now and run later. Each subscription calls the callable again against
    // the same bound statement.
    return RxRoom.createSingle(new Callable<List<RecycleBin>>() {
      @Override
      public List<RecycleBin> call() {
        // The query runs when the Single is subscribed, on whatever thread subscribes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query. A missing column throws here,
          // before any row is read.
          final int _cursorIndexOfRecycleBinId = CursorUtil.getColumnIndexOrThrow(_cursor, "recycle_bin_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          // getCount only sets the list's initial capacity; the loop below still adds one item per
          // row.
          final List<RecycleBin> _result = new ArrayList<RecycleBin>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RecycleBin _item;
            final String _tmpRecycleBinId;
            if (_cursor.isNull(_cursorIndexOfRecycleBinId)) {
              _tmpRecycleBinId = null;
            } else {
              _tmpRecycleBinId = _cursor.getString(_cursorIndexOfRecycleBinId);
            }
            final int _tmpType;
            // Primitive columns are read without an isNull check, so a NULL stored there comes
            // back as 0.
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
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
            // The argument order follows the RecycleBin constructor's parameters, not the cursor's
            // column order.
            _item = new RecycleBin(_tmpRecycleBinId,_tmpType,_tmpTypeId,_tmpGroupId,_tmpUserId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or the constructor
          // throws.
          _cursor.close();
        }
      }

      // The statement goes back to the pool only when this Callable is garbage-collected, so it
      // stays usable if the Single is subscribed again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<String>> getAllRecycleBin(String groupId) {
    // Selects only the id column, so each row is read from cursor position 0 without a name
    // lookup.
    final String _sql = "select recycle_bin_id from bk_recycle_bin where group_id =? and operator_type = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null groupId binds NULL. group_id = NULL is never true in SQL, so the result is then an
    // empty list.
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return RxRoom.createSingle(new Callable<List<String>>() {
      @Override
      public List<String> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            // A row with a null id adds a null entry to the list rather than being skipped.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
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

  @Override
  public Single<List<RecycleBin>> getRecycleBinData(String groupId) {
    // Same row mapping as getRecycleBinById, but the rows are filtered by group rather than by a
    // list of ids.
    final String _sql = "select * from bk_recycle_bin where group_id = ? and operator_type = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return RxRoom.createSingle(new Callable<List<RecycleBin>>() {
      @Override
      public List<RecycleBin> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecycleBinId = CursorUtil.getColumnIndexOrThrow(_cursor, "recycle_bin_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final List<RecycleBin> _result = new ArrayList<RecycleBin>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RecycleBin _item;
            final String _tmpRecycleBinId;
            if (_cursor.isNull(_cursorIndexOfRecycleBinId)) {
              _tmpRecycleBinId = null;
            } else {
              _tmpRecycleBinId = _cursor.getString(_cursorIndexOfRecycleBinId);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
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
            _item = new RecycleBin(_tmpRecycleBinId,_tmpType,_tmpTypeId,_tmpGroupId,_tmpUserId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item);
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

  @Override
  public Single<List<RecycleBin>> getRecycleBinTypeData(String groupId, int type) {
    // Adds a filter on type to getRecycleBinData's query. The int type is bound as a long at
    // placeholder 2.
    final String _sql = "select * from bk_recycle_bin where group_id = ? and type = ? and operator_type = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    return RxRoom.createSingle(new Callable<List<RecycleBin>>() {
      @Override
      public List<RecycleBin> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecycleBinId = CursorUtil.getColumnIndexOrThrow(_cursor, "recycle_bin_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final List<RecycleBin> _result = new ArrayList<RecycleBin>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RecycleBin _item;
            final String _tmpRecycleBinId;
            if (_cursor.isNull(_cursorIndexOfRecycleBinId)) {
              _tmpRecycleBinId = null;
            } else {
              _tmpRecycleBinId = _cursor.getString(_cursorIndexOfRecycleBinId);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpTypeId;
            if (_cursor.isNull(_cursorIndexOfTypeId)) {
              _tmpTypeId = null;
            } else {
              _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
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
            _item = new RecycleBin(_tmpRecycleBinId,_tmpType,_tmpTypeId,_tmpGroupId,_tmpUserId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item);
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
}
