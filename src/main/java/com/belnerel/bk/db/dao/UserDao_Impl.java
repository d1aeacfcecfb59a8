/*
 * Stores and loads user rows through Room, all synchronously on the caller's thread. insert and
 * update each wrap one adapter call in a transaction. The two lookups each read at most one
 * non-deleted user, map it with __entityCursorConverterUser, and then pass it to withExtraAndVip.
 * That method queries the extra and vip data by the same user id and attaches what it finds. A
 * missing user comes back as null rather than as an error.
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
import com.belnerel.bk.db.table.User;
import com.belnerel.bk.db.table.UserExtra;
import com.belnerel.bk.db.table.UserVip;
import java.util.Collections;
import java.util.List;

/**
 * DAO for bk_user. A user is read with its extra and vip rows.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl extends UserDao {
  // Database every adapter and query here uses; withExtraAndVip also hands it to the extra and vip
  // DAOs it creates.
  private final RoomDatabase __db;

  // Built once and reused for every insert; its INSERT OR ABORT statement makes a row that breaks
  // a uniqueness constraint throw instead of replacing the stored user.
  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  // Built once and reused for every update; it finds the row by user_id, bound as placeholder 13.
  private final EntityDeletionOrUpdateAdapter<User> __updateAdapterOfUser;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder indexes used in bind below, from 1 for
        // user_id to 12 for user_is_visitor.
        return "INSERT OR ABORT INTO `bk_user` (`user_id`,`nickname`,`mobile`,`gender`,`icon`,`location`,`birthday`,`register_type`,`add_time`,`update_time`,`operator_type`,`user_is_visitor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getNickname() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNickname());
        }
        if (value.getMobile() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMobile());
        }
        if (value.getGender() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGender());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIcon());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLocation());
        }
        if (value.getBirthday() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBirthday());
        }
        // register_type, operator_type and user_is_visitor are bound with no null branch, matching
        // the primitive ints the converter reads back.
        stmt.bindLong(8, value.getRegisterType());
        if (value.getAddTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUpdateTime());
        }
        stmt.bindLong(11, value.getOperatorType());
        stmt.bindLong(12, value.getUserIsVisitor());
      }
    };
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement, leaving the stored
        // row as it was.
        return "UPDATE OR ABORT `bk_user` SET `user_id` = ?,`nickname` = ?,`mobile` = ?,`gender` = ?,`icon` = ?,`location` = ?,`birthday` = ?,`register_type` = ?,`add_time` = ?,`update_time` = ?,`operator_type` = ?,`user_is_visitor` = ? WHERE `user_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getNickname() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNickname());
        }
        if (value.getMobile() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMobile());
        }
        if (value.getGender() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGender());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIcon());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLocation());
        }
        if (value.getBirthday() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBirthday());
        }
        stmt.bindLong(8, value.getRegisterType());
        if (value.getAddTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUpdateTime());
        }
        stmt.bindLong(11, value.getOperatorType());
        stmt.bindLong(12, value.getUserIsVisitor());
        // Placeholder 13 is the WHERE key. Because user_id is also written back to itself, update
        // only rewrites the other columns of that user.
        if (value.getUserId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUserId());
        }
      }
    };
  }

  // No type converters are needed, because every column maps to a String or an int.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final User user) {
    // Room rejects this call inside a suspending transaction. If the insert aborts on a conflict,
    // the exception skips setTransactionSuccessful and propagates, and endTransaction in the
    // finally block rolls the transaction back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE once; a user_id with no matching row changes nothing and raises no
      // error.
      __updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public User getUserById(final String userId) {
    final String _sql = "select * from bk_user where operator_type != 2 and user_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userId is bound as NULL, which matches no row, so the method then returns null.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final User _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterUser(_cursor);
      } else {
        _result = null;
      }
      // The extra and vip queries run while this cursor is still open, as separate reads outside
      // any transaction.
      return withExtraAndVip(_result);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public User getVisitorUser() {
    // With no ORDER BY, if several non-deleted users have user_is_visitor = 1, which one limit 1
    // returns is not defined; with none, the result is null.
    final String _sql = "select * from bk_user where operator_type != 2 and user_is_visitor = 1 limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final User _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterUser(_cursor);
      } else {
        _result = null;
      }
      return withExtraAndVip(_result);
    } finally {
      _cursor.close();
      // Both the cursor and the pooled statement are released here, because the read and the extra
      // and vip lookups all finish before the method returns.
      _statement.release();
    }
  }

  /**
   * Gives the user its extra and vip rows, when they exist.
   */
  private User withExtraAndVip(final User user) {
    // A null user, from an empty lookup, is returned unchanged, so the two extra queries are
    // skipped.
    if (user != null) {
      // A new DAO instance is made on the same database for each call, rather than one being kept
      // in a field.
      final UserExtraDao_Impl extraDao = new UserExtraDao_Impl(__db);
      final UserExtra extra = extraDao.getUserExtra(user.getUserId());
      // When there is no extra or vip row the setter is skipped. The converter passes the User
      // constructor a new UserExtra and UserVip rather than null.
      if (extra != null) {
        user.setUserExtra(extra);
      }
      final UserVip vip = new UserVipDao_Impl(__db).getUserVip(user.getUserId());
      if (vip != null) {
        user.setUserVip(vip);
      }
    }
    return user;
  }

  // Column indexes are looked up by name, so the mapping works with any column order from select
  // *; a missing column throws IllegalArgumentException.
  private User __entityCursorConverterUser(Cursor _cursor) {
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
    final int _cursorIndexOfMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile");
    final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
    final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
    final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
    final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
    final int _cursorIndexOfRegisterType = CursorUtil.getColumnIndexOrThrow(_cursor, "register_type");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final int _cursorIndexOfUserIsVisitor = CursorUtil.getColumnIndexOrThrow(_cursor, "user_is_visitor");
    final String _tmpUserId;
    if (_cursor.isNull(_cursorIndexOfUserId)) {
      _tmpUserId = null;
    } else {
      _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
    }
    final String _tmpNickname;
    if (_cursor.isNull(_cursorIndexOfNickname)) {
      _tmpNickname = null;
    } else {
      _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
    }
    final String _tmpMobile;
    if (_cursor.isNull(_cursorIndexOfMobile)) {
      _tmpMobile = null;
    } else {
      _tmpMobile = _cursor.getString(_cursorIndexOfMobile);
    }
    final String _tmpGender;
    if (_cursor.isNull(_cursorIndexOfGender)) {
      _tmpGender = null;
    } else {
      _tmpGender = _cursor.getString(_cursorIndexOfGender);
    }
    final String _tmpIcon;
    if (_cursor.isNull(_cursorIndexOfIcon)) {
      _tmpIcon = null;
    } else {
      _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
    }
    final String _tmpLocation;
    if (_cursor.isNull(_cursorIndexOfLocation)) {
      _tmpLocation = null;
    } else {
      _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
    }
    final String _tmpBirthday;
    if (_cursor.isNull(_cursorIndexOfBirthday)) {
      _tmpBirthday = null;
    } else {
      _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
    }
    final int _tmpRegisterType;
    // The int columns register_type, operator_type and user_is_visitor are read without an isNull
    // check, unlike the String columns, which keep SQL NULL as Java null.
    _tmpRegisterType = _cursor.getInt(_cursorIndexOfRegisterType);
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
    final int _tmpUserIsVisitor;
    _tmpUserIsVisitor = _cursor.getInt(_cursorIndexOfUserIsVisitor);
    // The last two arguments are fresh UserExtra and UserVip objects, which withExtraAndVip later
    // replaces when matching rows exist.
    return new User(_tmpUserId,_tmpNickname,_tmpMobile,_tmpGender,_tmpIcon,_tmpLocation,_tmpBirthday,_tmpRegisterType,_tmpAddTime,_tmpUpdateTime,_tmpOperatorType,_tmpUserIsVisitor,new UserExtra(),new UserVip());
  }
}
