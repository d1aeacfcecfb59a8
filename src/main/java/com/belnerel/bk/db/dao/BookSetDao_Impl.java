/*
 * Keeps BookSet rows in the bk_book_set table with the same Room pattern used for books. An
 * insertion adapter and an update adapter bind the eight fields by position, and a shared
 * converter rebuilds BookSet objects from cursor rows. Each write runs in its own transaction.
 * queryAllBookSet and queryForBookSetId return Singles whose query runs on subscription; the other
 * reads and restore run at once on the calling thread. Reads select on operator_type, either
 * excluding 2 or, in queryDeleteBookSetById, matching only 2.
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
import com.belnerel.bk.db.table.BookSet;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for bk_book_set. Reads leave out deleted rows (operator_type 2) unless they ask for them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BookSetDao_Impl extends BookSetDao {
  // Database shared by both adapters and every query; the write methods open their transactions on
  // it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BookSet> __insertionAdapterOfBookSet;

  private final EntityDeletionOrUpdateAdapter<BookSet> __updateAdapterOfBookSet;

  public BookSetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the eight columns in the same order as createQuery, at indexes 1 to 8. Strings that
    // may be null go through bindNull, and version and operator_type bind as longs.
    this.__insertionAdapterOfBookSet = new EntityInsertionAdapter<BookSet>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes any constraint conflict throw instead of overwriting the stored row.
        return "INSERT OR ABORT INTO `bk_book_set` (`book_set_id`,`name`,`user_id`,`group_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookSet value) {
        if (value.getBookSetId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBookSetId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGroupId());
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
      }
    };
    // Binds the same eight values, then book_set_id again as parameter 9 for the WHERE clause. A
    // set that matches no row changes zero rows and raises no error.
    this.__updateAdapterOfBookSet = new EntityDeletionOrUpdateAdapter<BookSet>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `bk_book_set` SET `book_set_id` = ?,`name` = ?,`user_id` = ?,`group_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `book_set_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookSet value) {
        if (value.getBookSetId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBookSetId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGroupId());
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
        // Parameter 9 selects the row, while parameter 1 rewrites book_set_id to the same value.
        if (value.getBookSetId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getBookSetId());
        }
      }
    };
  }

  // No type converters are needed, since every column maps to String, int or long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final BookSet bookSet) {
    __db.assertNotSuspendingTransaction();
    // A throwing insert skips setTransactionSuccessful, so endTransaction rolls back and the
    // exception reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBookSet.insert(bookSet);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final BookSet bookSet) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The changed-row count from handle is dropped, so updating a set that is not stored is
      // silent.
      __updateAdapterOfBookSet.handle(bookSet);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<BookSet>> queryAllBookSet(final String groupId) {
    // Sorted by add_time compared as text, smallest string first. A null groupId never satisfies
    // "= ?", which gives an empty list.
    final String _sql = "select * from bk_book_set where group_id = ? and operator_type != 2 order by add_time asc";
    // Bound now, at call time; the query itself runs at each subscription with these same
    // arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return RxRoom.createSingle(new Callable<List<BookSet>>() {
      @Override
      public List<BookSet> call() throws Exception {
        // Runs on the subscribing thread, once per subscription.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<BookSet> _result = new ArrayList<BookSet>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterBookSet(_cursor));
          }
          return _result;
        } finally {
          // The cursor closes even if conversion throws; the error then reaches the subscriber.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement returns to the pool only when this callable is garbage-collected,
        // since the Single may be subscribed again.
        _statement.release();
      }
    });
  }

  @Override
  public Single<BookSet> queryForBookSetId(final String bookSetId) {
    // A Single cannot carry null, so no match, including a set whose operator_type is 2, becomes
    // an EmptyResultSetException error.
    final String _sql = "select * from bk_book_set where book_set_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bookSetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookSetId);
    }
    return RxRoom.createSingle(new Callable<BookSet>() {
      @Override
      public BookSet call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final BookSet _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverterBookSet(_cursor);
          } else {
            _result = null;
          }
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

  @Override
  public BookSet queryDeleteBookSetById(final String bookSetId) {
    // Matches only rows whose operator_type is 2. A non-null result means the set is stored in
    // that state; unlike queryForBookSetId, this returns null on no match.
    final String _sql = "select * from bk_book_set where book_set_id = ? and operator_type = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bookSetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookSetId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final BookSet _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterBookSet(_cursor);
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
  public BookSet querySameNameBookSet(final String groupId, final String name, final String bookSetId) {
    // Looks for a different set in the group with exactly this name. With a null bookSetId the !=
    // test is NULL for every row and nothing is found. Only the first match is returned.
    final String _sql = "select * from bk_book_set where group_id = ? and name = ? and book_set_id != ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 3;
    if (bookSetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookSetId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final BookSet _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterBookSet(_cursor);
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
  public void restore(final String bookSetId, final long version, final String updateTime, final String userId) {
    __db.assertNotSuspendingTransaction();
    // Sets operator_type to 1 and stamps version and update_time. Numbered parameters bind by
    // number: bookSetId to ?1 at the end of the text, version to ?2, updateTime to ?3 and userId
    // to ?4.
    final String _sql = "update bk_book_set set operator_type = 1,version = ?2,update_time = ?3 where user_id = ?4 and book_set_id = ?1";
    final SupportSQLiteStatement _statement = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (bookSetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookSetId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, version);
    _argIndex = 3;
    if (updateTime == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, updateTime);
    }
    _argIndex = 4;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // The row changes only when both book_set_id and user_id match. Otherwise zero rows change and
    // no error is raised.
    __db.beginTransaction();
    try {
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rebuilds a BookSet from the current row, resolving column indexes by name on every call. A
  // column absent from the query throws here.
  private BookSet __entityCursorConverterBookSet(Cursor _cursor) {
    final int _cursorIndexOfBookSetId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_set_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final String _tmpBookSetId;
    if (_cursor.isNull(_cursorIndexOfBookSetId)) {
      _tmpBookSetId = null;
    } else {
      _tmpBookSetId = _cursor.getString(_cursorIndexOfBookSetId);
    }
    final String _tmpName;
    if (_cursor.isNull(_cursorIndexOfName)) {
      _tmpName = null;
    } else {
      _tmpName = _cursor.getString(_cursorIndexOfName);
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
    // version and operator_type have no null check and are read straight into primitives.
    _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
    final int _tmpOperatorType;
    _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
    // Argument order must match the BookSet constructor. The six String fields would swap silently
    // if either side changed order.
    return new BookSet(_tmpBookSetId,_tmpName,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
  }
}
