/*
 * Stores and reads rows of bk_sync, each linking a user and a group to a numeric sync_time. Insert
 * and update run synchronously through reusable adapters, each in its own transaction.
 * getLastSyncSucTime queries the largest sync_time for one user and group on the caller's thread
 * and returns null when none exists.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.belnerel.bk.db.table.Sync;

import java.util.Collections;
import java.util.List;

import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class SyncDao_Impl extends SyncDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Sync> __insertionAdapterOfSync;

  private final EntityDeletionOrUpdateAdapter<Sync> __updateAdapterOfSync;

  public SyncDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSync = new EntityInsertionAdapter<Sync>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict throw instead of overwriting the existing row.
        return "INSERT OR ABORT INTO `bk_sync` (`sync_id`,`user_id`,`group_id`,`sync_time`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sync value) {
        if (value.getSyncId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSyncId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroupId());
        }
        // sync_time is a primitive long, so it is bound on every insert and never as NULL.
        stmt.bindLong(4, value.getSyncTime());
      }
    };
    this.__updateAdapterOfSync = new EntityDeletionOrUpdateAdapter<Sync>(__db) {
      @Override
      public String createQuery() {
        // The fifth placeholder is the WHERE key, bound from the same sync id as placeholder 1.
        return "UPDATE OR ABORT `bk_sync` SET `sync_id` = ?,`user_id` = ?,`group_id` = ?,`sync_time` = ? WHERE `sync_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sync value) {
        if (value.getSyncId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSyncId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroupId());
        }
        stmt.bindLong(4, value.getSyncTime());
        if (value.getSyncId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSyncId());
        }
      }
    };
  }

  /**
   * Empty because every column maps to String or long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(Sync sync) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSync.insert(sync);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Sync sync) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSync.handle(sync);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long getLastSyncSucTime(String userId, String groupId) {
    // max() always yields exactly one row. For example, stored times 100 and 250 for the pair give
    // 250, and no matching rows give NULL.
    final String _sql = "select max(sync_time) from bk_sync where user_id = ? and group_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // Unlike the RecycleBin reads, this query runs immediately and blocks the calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if(_cursor.moveToFirst()) {
        final Long _tmp;
        // The NULL that max() returns over no rows becomes a null Long, so callers get null rather
        // than 0.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
      } else {
        // Fallback for a cursor with no row at all; the result is null, the same as for an empty
        // max.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released right after this single read because nothing keeps it for later,
      // unlike the statements in the Single-returning queries.
      _statement.release();
    }
  }
}
