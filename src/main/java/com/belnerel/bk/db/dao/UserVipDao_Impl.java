/*
 * Reads and writes rows of the bk_user_vip table through Room. Two adapters are built once over
 * the shared RoomDatabase: an INSERT binding eight UserVip values and an UPDATE binding those
 * eight plus the user id for its WHERE clause. insert and update each wrap their adapter call in
 * their own transaction. getUserVip selects by user_id and maps the first cursor row back into a
 * UserVip.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.belnerel.bk.db.table.UserVip;
import java.util.Collections;
import java.util.List;

/**
 * DAO for bk_user_vip, one row per user.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserVipDao_Impl extends UserVipDao {
  // Database handle shared by both adapters, the lookup query and the transactions.
  private final RoomDatabase __db;

  // Holds the compiled INSERT and binds one UserVip into it per insert call.
  private final EntityInsertionAdapter<UserVip> __insertionAdapterOfUserVip;

  // Holds the UPDATE; its handle call reports a changed-row count that update ignores.
  private final EntityDeletionOrUpdateAdapter<UserVip> __updateAdapterOfUserVip;

  public UserVipDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserVip = new EntityInsertionAdapter<UserVip>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw instead of replacing the existing row.
        return "INSERT OR ABORT INTO `bk_user_vip` (`user_id`,`vip_type`,`start_time`,`end_time`,`has_receive`,`add_time`,`update_time`,`operator_type`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Indices are 1-based in column-list order, from user_id at 1 to operator_type at 8;
      // nullable text fields bind NULL because bindString takes no null.
      @Override
      public void bind(SupportSQLiteStatement stmt, UserVip value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        stmt.bindLong(2, value.getVipType());
        if (value.getStartTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStartTime());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEndTime());
        }
        stmt.bindLong(5, value.getHasReceive());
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
        stmt.bindLong(8, value.getOperatorType());
      }
    };
    this.__updateAdapterOfUserVip = new EntityDeletionOrUpdateAdapter<UserVip>(__db) {
      @Override
      public String createQuery() {
        // The ninth placeholder, in the WHERE clause, selects the row; user_id in SET gets the
        // same value.
        return "UPDATE OR ABORT `bk_user_vip` SET `user_id` = ?,`vip_type` = ?,`start_time` = ?,`end_time` = ?,`has_receive` = ?,`add_time` = ?,`update_time` = ?,`operator_type` = ? WHERE `user_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserVip value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        stmt.bindLong(2, value.getVipType());
        if (value.getStartTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStartTime());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEndTime());
        }
        stmt.bindLong(5, value.getHasReceive());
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
        stmt.bindLong(8, value.getOperatorType());
        // Both parameter 1 and parameter 9 read getUserId, so a UserVip with userId "u7" updates
        // only the row whose user_id is "u7". With no such row, nothing changes and nothing is
        // thrown.
        if (value.getUserId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUserId());
        }
      }
    };
  }

  // Every column is a String or an integer, so no type converters are listed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final UserVip userVip) {
    // Blocks this call from running inside a Room suspending transaction.
    __db.assertNotSuspendingTransaction();
    // A throwing insert skips setTransactionSuccessful, so endTransaction rolls back and the
    // exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserVip.insert(userVip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UserVip userVip) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row count returned by handle is discarded, so callers cannot tell whether a row
      // matched.
      __updateAdapterOfUserVip.handle(userVip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public UserVip getUserVip(final String userId) {
    final String _sql = "select * from bk_user_vip where user_id = ?";
    // The pooled query must be released after use; the finally block does it once the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The Kotlin signature says non-null, but a null from Java still binds NULL, which matches no
    // row, so the result is null.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final UserVip _result;
      // An empty result yields null; only the first row is mapped.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterUserVip(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed first, then the query object is returned to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  // Columns are found by name and a missing one throws. Text columns are null-checked, while int
  // columns are read directly.
  private UserVip __entityCursorConverterUserVip(Cursor _cursor) {
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfVipType = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_type");
    final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
    final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
    final int _cursorIndexOfHasReceive = CursorUtil.getColumnIndexOrThrow(_cursor, "has_receive");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final String _tmpUserId;
    if (_cursor.isNull(_cursorIndexOfUserId)) {
      _tmpUserId = null;
    } else {
      _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
    }
    final int _tmpVipType;
    _tmpVipType = _cursor.getInt(_cursorIndexOfVipType);
    final String _tmpStartTime;
    if (_cursor.isNull(_cursorIndexOfStartTime)) {
      _tmpStartTime = null;
    } else {
      _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
    }
    final String _tmpEndTime;
    if (_cursor.isNull(_cursorIndexOfEndTime)) {
      _tmpEndTime = null;
    } else {
      _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
    }
    final int _tmpHasReceive;
    _tmpHasReceive = _cursor.getInt(_cursorIndexOfHasReceive);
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
    final int _tmpOperatorType;
    _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
    // Positional arguments must stay in the UserVip constructor's parameter order.
    return new UserVip(_tmpUserId,_tmpVipType,_tmpStartTime,_tmpEndTime,_tmpHasReceive,_tmpAddTime,_tmpUpdateTime,_tmpOperatorType);
  }
}
