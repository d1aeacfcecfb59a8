/*
 * Reads and writes rows of the bk_user_extra table through Room. The constructor builds two
 * statement adapters over the shared RoomDatabase. One binds the thirteen UserExtra values into an
 * INSERT. The other binds the same thirteen plus the user id again into an UPDATE keyed on
 * user_id. insert and update each run their adapter inside a transaction of their own, while
 * getUserExtra runs a one-argument select and turns the first cursor row back into a UserExtra by
 * column name.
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
import com.belnerel.bk.db.table.UserExtra;
import java.util.Collections;
import java.util.List;

/**
 * DAO for bk_user_extra, one row per user.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserExtraDao_Impl extends UserExtraDao {
  // Shared database handle that both adapters and the query run against; it also owns the
  // transactions opened in insert and update.
  private final RoomDatabase __db;

  // Built once in the constructor; each insert call binds one UserExtra into its INSERT statement
  // and executes it.
  private final EntityInsertionAdapter<UserExtra> __insertionAdapterOfUserExtra;

  // Runs the UPDATE for one entity; handle returns the number of changed rows, which update does
  // not pass on.
  private final EntityDeletionOrUpdateAdapter<UserExtra> __updateAdapterOfUserExtra;

  public UserExtraDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserExtra = new EntityInsertionAdapter<UserExtra>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a constraint violation stops the statement and throws, rather than replacing
        // or skipping the row.
        return "INSERT OR ABORT INTO `bk_user_extra` (`user_id`,`curr_group_id`,`curr_book_set_id`,`curr_book_id`,`curr_project_id`,`curr_type`,`use_commodity`,`use_commodity_type`,`digital_pwd`,`open_fingerprint_pwd`,`add_time`,`update_time`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Parameter indices are 1-based and follow the column list in the SQL: user_id is 1 and
      // operator_type is 13, so reordering either side alone writes values into the wrong columns.
      @Override
      public void bind(SupportSQLiteStatement stmt, UserExtra value) {
        // bindString takes no null, so each nullable text field is checked first and a null
        // becomes a NULL binding.
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getCurrGroupId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCurrGroupId());
        }
        if (value.getCurrBookSetId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrBookSetId());
        }
        if (value.getCurrBookId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCurrBookId());
        }
        if (value.getCurrProjectId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCurrProjectId());
        }
        // Int properties cannot be null, so they are bound as 64-bit integers with no null branch.
        stmt.bindLong(6, value.getCurrType());
        stmt.bindLong(7, value.getUseCommodity());
        stmt.bindLong(8, value.getUseCommodityType());
        if (value.getDigitalPwd() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDigitalPwd());
        }
        stmt.bindLong(10, value.getOpenFingerprintPwd());
        if (value.getAddTime() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUpdateTime());
        }
        stmt.bindLong(13, value.getOperatorType());
      }
    };
    this.__updateAdapterOfUserExtra = new EntityDeletionOrUpdateAdapter<UserExtra>(__db) {
      @Override
      public String createQuery() {
        // The fourteenth placeholder, in the WHERE clause, picks the row to change; user_id is
        // also set in SET, to the same value.
        return "UPDATE OR ABORT `bk_user_extra` SET `user_id` = ?,`curr_group_id` = ?,`curr_book_set_id` = ?,`curr_book_id` = ?,`curr_project_id` = ?,`curr_type` = ?,`use_commodity` = ?,`use_commodity_type` = ?,`digital_pwd` = ?,`open_fingerprint_pwd` = ?,`add_time` = ?,`update_time` = ?,`operator_type` = ? WHERE `user_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserExtra value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getCurrGroupId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCurrGroupId());
        }
        if (value.getCurrBookSetId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrBookSetId());
        }
        if (value.getCurrBookId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCurrBookId());
        }
        if (value.getCurrProjectId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCurrProjectId());
        }
        stmt.bindLong(6, value.getCurrType());
        stmt.bindLong(7, value.getUseCommodity());
        stmt.bindLong(8, value.getUseCommodityType());
        if (value.getDigitalPwd() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDigitalPwd());
        }
        stmt.bindLong(10, value.getOpenFingerprintPwd());
        if (value.getAddTime() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUpdateTime());
        }
        stmt.bindLong(13, value.getOperatorType());
        // The WHERE value comes from the same getUserId as parameter 1, so an entity with userId
        // "u1" writes SET user_id = 'u1' ... WHERE user_id = 'u1'. If no row has that id, nothing
        // changes and no error is raised.
        if (value.getUserId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUserId());
        }
      }
    };
  }

  // No type converters are needed, since every column maps to a String or an integer type.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final UserExtra userExtra) {
    // Rejects this blocking call when made from inside a Room suspending transaction.
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the work
    // back; the exception still reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserExtra.insert(userExtra);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only when the transaction was marked successful; nested inside an
      // outer transaction it defers to that one.
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UserExtra userExtra) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity and executes the UPDATE; its row count is dropped, so an update
      // that matched no row looks the same as one that did.
      __updateAdapterOfUserExtra.handle(userExtra);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public UserExtra getUserExtra(final String userId) {
    final String _sql = "select * from bk_user_extra where user_id = ?";
    // acquire takes a pooled query with room for one argument; the finally block must release it
    // or the pool entry is not returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and user_id = NULL matches no row in SQL, so the method then returns
    // null.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, so it stays live until closed in the
    // finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final UserExtra _result;
      // Only the first row is read: an empty result gives null, and any further rows are ignored.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterUserExtra(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  // Each column is looked up by name, so the column order from select * does not matter; a missing
  // column makes getColumnIndexOrThrow throw IllegalArgumentException. Text columns are checked
  // for NULL before reading, while int columns are read directly.
  private UserExtra __entityCursorConverterUserExtra(Cursor _cursor) {
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfCurrGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "curr_group_id");
    final int _cursorIndexOfCurrBookSetId = CursorUtil.getColumnIndexOrThrow(_cursor, "curr_book_set_id");
    final int _cursorIndexOfCurrBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "curr_book_id");
    final int _cursorIndexOfCurrProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "curr_project_id");
    final int _cursorIndexOfCurrType = CursorUtil.getColumnIndexOrThrow(_cursor, "curr_type");
    final int _cursorIndexOfUseCommodity = CursorUtil.getColumnIndexOrThrow(_cursor, "use_commodity");
    final int _cursorIndexOfUseCommodityType = CursorUtil.getColumnIndexOrThrow(_cursor, "use_commodity_type");
    final int _cursorIndexOfDigitalPwd = CursorUtil.getColumnIndexOrThrow(_cursor, "digital_pwd");
    final int _cursorIndexOfOpenFingerprintPwd = CursorUtil.getColumnIndexOrThrow(_cursor, "open_fingerprint_pwd");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final String _tmpUserId;
    if (_cursor.isNull(_cursorIndexOfUserId)) {
      _tmpUserId = null;
    } else {
      _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
    }
    final String _tmpCurrGroupId;
    if (_cursor.isNull(_cursorIndexOfCurrGroupId)) {
      _tmpCurrGroupId = null;
    } else {
      _tmpCurrGroupId = _cursor.getString(_cursorIndexOfCurrGroupId);
    }
    final String _tmpCurrBookSetId;
    if (_cursor.isNull(_cursorIndexOfCurrBookSetId)) {
      _tmpCurrBookSetId = null;
    } else {
      _tmpCurrBookSetId = _cursor.getString(_cursorIndexOfCurrBookSetId);
    }
    final String _tmpCurrBookId;
    if (_cursor.isNull(_cursorIndexOfCurrBookId)) {
      _tmpCurrBookId = null;
    } else {
      _tmpCurrBookId = _cursor.getString(_cursorIndexOfCurrBookId);
    }
    final String _tmpCurrProjectId;
    if (_cursor.isNull(_cursorIndexOfCurrProjectId)) {
      _tmpCurrProjectId = null;
    } else {
      _tmpCurrProjectId = _cursor.getString(_cursorIndexOfCurrProjectId);
    }
    final int _tmpCurrType;
    _tmpCurrType = _cursor.getInt(_cursorIndexOfCurrType);
    final int _tmpUseCommodity;
    _tmpUseCommodity = _cursor.getInt(_cursorIndexOfUseCommodity);
    final int _tmpUseCommodityType;
    _tmpUseCommodityType = _cursor.getInt(_cursorIndexOfUseCommodityType);
    final String _tmpDigitalPwd;
    if (_cursor.isNull(_cursorIndexOfDigitalPwd)) {
      _tmpDigitalPwd = null;
    } else {
      _tmpDigitalPwd = _cursor.getString(_cursorIndexOfDigitalPwd);
    }
    final int _tmpOpenFingerprintPwd;
    _tmpOpenFingerprintPwd = _cursor.getInt(_cursorIndexOfOpenFingerprintPwd);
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
    // Values are passed positionally, so this argument order must match the UserExtra
    // constructor's parameter order.
    return new UserExtra(_tmpUserId,_tmpCurrGroupId,_tmpCurrBookSetId,_tmpCurrBookId,_tmpCurrProjectId,_tmpCurrType,_tmpUseCommodity,_tmpUseCommodityType,_tmpDigitalPwd,_tmpOpenFingerprintPwd,_tmpAddTime,_tmpUpdateTime,_tmpOperatorType);
  }
}
