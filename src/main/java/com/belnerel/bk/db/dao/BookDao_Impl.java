/*
 * Stores and reads Book rows in the bk_book table through Room. The constructor builds one
 * insertion adapter and one update adapter, and each binds every Book property to a positional
 * parameter. Every read turns cursor rows back into Book objects through one shared converter.
 * Writes run synchronously, each inside its own transaction. The list reads and queryForBookId
 * return an RxJava Single whose query runs on subscription, while the other single-row reads,
 * getMaxOrder and restore run at once on the calling thread.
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
import com.belnerel.bk.db.table.Book;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for bk_book. Reads leave out deleted rows (operator_type 2) unless they ask for them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BookDao_Impl extends BookDao {
  // Database that every statement runs against; both adapters and each query share it, and the
  // write methods open their transactions on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Book> __insertionAdapterOfBook;

  private final EntityDeletionOrUpdateAdapter<Book> __updateAdapterOfBook;

  public BookDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Maps a Book onto the thirteen insert parameters. The column list in createQuery must match
    // bind indexes 1 to 13, so adding a field means changing both in step.
    this.__insertionAdapterOfBook = new EntityInsertionAdapter<Book>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes any constraint conflict abort this statement with an exception instead of
        // replacing the stored row.
        return "INSERT OR ABORT INTO `bk_book` (`book_id`,`name`,`memo`,`cover`,`order_num`,`book_type_id`,`book_set_id`,`user_id`,`group_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Book value) {
        // Each String property goes through bindNull or bindString because it may be null.
        // order_num, version and operator_type are primitives and bind directly with bindLong.
        if (value.getBookId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBookId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMemo());
        }
        if (value.getCover() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCover());
        }
        stmt.bindLong(5, value.getOrderNum());
        if (value.getBookTypeId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBookTypeId());
        }
        if (value.getBookSetId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBookSetId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUpdateTime());
        }
        stmt.bindLong(12, value.getVersion());
        stmt.bindLong(13, value.getOperatorType());
      }
    };
    // Binds the same thirteen values as the insert adapter, then the book_id again as parameter 14
    // for the WHERE clause. A Book whose id matches no row updates nothing and raises no error.
    this.__updateAdapterOfBook = new EntityDeletionOrUpdateAdapter<Book>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `bk_book` SET `book_id` = ?,`name` = ?,`memo` = ?,`cover` = ?,`order_num` = ?,`book_type_id` = ?,`book_set_id` = ?,`user_id` = ?,`group_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `book_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Book value) {
        if (value.getBookId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBookId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMemo());
        }
        if (value.getCover() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCover());
        }
        stmt.bindLong(5, value.getOrderNum());
        if (value.getBookTypeId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBookTypeId());
        }
        if (value.getBookSetId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBookSetId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUpdateTime());
        }
        stmt.bindLong(12, value.getVersion());
        stmt.bindLong(13, value.getOperatorType());
        // Parameter 14 picks the row. Parameter 1 sets book_id from the same getter, so the key is
        // written back to its own value.
        if (value.getBookId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getBookId());
        }
      }
    };
  }

  // Reports that this DAO needs no type converters, since every column maps to String, int or
  // long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Book book) {
    // Room's check that no suspending transaction is active on this thread, because this blocking
    // write must not run inside one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBook.insert(book);
      // The transaction commits only if the call reaches this line. If insert throws,
      // endTransaction in finally rolls the transaction back and the exception reaches the caller.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<Book> bookList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All books go in within one transaction. If, for example, the third of five books hits a
      // constraint conflict, the two already inserted are rolled back as well.
      __insertionAdapterOfBook.insert(bookList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Book book) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, which is dropped here, so updating a book that
      // is not stored is silent.
      __updateAdapterOfBook.handle(book);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<Book> bookList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every book in the list updates within one transaction, so a single failure undoes the
      // whole list.
      __updateAdapterOfBook.handleMultiple(bookList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<Book>> queryAllBookInBookSetOld(final String groupId, final String bookSetId) {
    // Selects books by owner rather than by bk_book.group_id: a row matches when its user_id is
    // any member_id of the group in bk_group_member. There is no ORDER BY, so rows come back in
    // whatever order SQLite returns them.
    final String _sql = "select * from bk_book where user_id in (select member_id from bk_group_member where group_id = ?) and operator_type != 2 and book_set_id = ?";
    // Pooled statement with two parameters. It is bound now, at call time, and the callable below
    // reruns it with these same arguments at every subscription.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Binding null makes "= ?" compare with NULL, which is never true in SQL, so a null groupId or
    // bookSetId yields an empty list rather than all rows.
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (bookSetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookSetId);
    }
    return RxRoom.createSingle(new Callable<List<Book>>() {
      @Override
      public List<Book> call() throws Exception {
        // Runs on the subscribing thread each time the Single is subscribed, not when this method
        // is called.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list once, and rows are added in cursor order.
          final List<Book> _result = new ArrayList<Book>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterBook(_cursor));
          }
          return _result;
        } finally {
          // The cursor closes even when conversion throws, for example on a missing column; the
          // error then reaches the subscriber through the Single.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement returns to the pool only when this callable is garbage-collected,
        // since the Single may be subscribed more than once.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Book>> queryAllBookInBookSet(final String groupId, final String bookSetId) {
    // Ordered by order_num, then by add_time as text. Worked example: rows (1,"b"), (1,"a") and
    // (0,"c") come back as "c", "a", "b".
    final String _sql = "select * from bk_book where group_id = ? and operator_type != 2 and book_set_id = ? order by order_num asc, add_time asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (bookSetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookSetId);
    }
    return RxRoom.createSingle(new Callable<List<Book>>() {
      @Override
      public List<Book> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Book> _result = new ArrayList<Book>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterBook(_cursor));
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
  public Single<List<Book>> queryAllBook(final String groupId) {
    // No book-set filter and no ORDER BY: this returns every book of the group whose operator_type
    // is not 2, in SQLite's order.
    final String _sql = "select * from bk_book where group_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return RxRoom.createSingle(new Callable<List<Book>>() {
      @Override
      public List<Book> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Book> _result = new ArrayList<Book>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterBook(_cursor));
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
  public int getMaxOrder(final String bookSetId) {
    // max() over no matching rows still yields one row holding NULL. moveToFirst therefore
    // succeeds, and the result comes from getInt on that NULL rather than from the else branch.
    final String _sql = "select max(order_num) from bk_book where operator_type != 2 and book_set_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bookSetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookSetId);
    }
    // Unlike the Single queries, this runs at once on the calling thread and releases its
    // statement in finally.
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
  public Book queryByBookId(final String bookId) {
    // Has no operator_type filter, so it returns the book whatever its operator_type is, including
    // 2, and returns null when the id matches nothing.
    final String _sql = "select * from bk_book where book_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bookId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Book _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterBook(_cursor);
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
  public Single<Book> queryForBookId(final String bookId) {
    // Unlike queryByBookId, this excludes operator_type 2, and as a Single it cannot emit null.
    final String _sql = "select * from bk_book where book_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bookId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookId);
    }
    return RxRoom.createSingle(new Callable<Book>() {
      @Override
      public Book call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Book _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverterBook(_cursor);
          } else {
            _result = null;
          }
          // A missing book, or one with operator_type 2, reaches the subscriber's error path as
          // EmptyResultSetException, carrying the SQL text.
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
  public Book queryDeleteBookById(final String bookId) {
    // The reverse filter to queryForBookId: it matches only when operator_type is exactly 2. A
    // non-null result means the book is stored in that state; otherwise the method returns null.
    final String _sql = "select * from bk_book where book_id = ? and operator_type = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bookId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Book _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterBook(_cursor);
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
  public Book querySameNameBook(final String groupId, final String bookSetId, final String name, final String bookId) {
    // Looks for another book in the same group and set with exactly this name, and book_id != ?
    // leaves out the book being checked. With a null bookId the != test is NULL for every row, so
    // nothing matches.
    final String _sql = "select * from bk_book where group_id = ? and book_set_id = ? and name = ? and book_id != ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (bookSetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookSetId);
    }
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 4;
    if (bookId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Book _result;
      // Only the first matching row is returned, even if several books share the name.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterBook(_cursor);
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
  public void restore(final String bookId, final long version, final String updateTime, final String userId) {
    __db.assertNotSuspendingTransaction();
    // Sets operator_type to 1 and stamps the given version and update_time. The numbered
    // parameters bind by number, not by position in the text: bookId goes to ?1 at the end of the
    // WHERE clause, version to ?2, updateTime to ?3 and userId to ?4.
    final String _sql = "update bk_book set operator_type = 1,version = ?2,update_time = ?3 where user_id = ?4 and book_id = ?1";
    // Compiled afresh on every call instead of being taken from the query pool.
    final SupportSQLiteStatement _statement = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (bookId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookId);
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
    // The row changes only if both book_id and user_id match. Otherwise executeUpdateDelete
    // changes zero rows and the method still returns normally.
    __db.beginTransaction();
    try {
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Book queryOleIncomeBook() {
    // book_type_id is compared with the text '1'. limit 1 without ORDER BY returns one matching
    // book in unspecified order, or null if none matches.
    final String _sql = "select * from bk_book where operator_type != 2 and book_type_id = '1' limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Book _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterBook(_cursor);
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
  public Book queryDefNewTypeBook() {
    // Same lookup as queryOleIncomeBook, but matching the text '-1'.
    final String _sql = "select * from bk_book where operator_type != 2 and book_type_id = '-1' limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Book _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterBook(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Builds one Book from the cursor's current row. Column indexes are looked up by name on every
  // call, and getColumnIndexOrThrow throws if a column is absent, so a query selecting fewer
  // columns than select * fails here.
  private Book __entityCursorConverterBook(Cursor _cursor) {
    final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
    final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
    final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "order_num");
    final int _cursorIndexOfBookTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_type_id");
    final int _cursorIndexOfBookSetId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_set_id");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final String _tmpBookId;
    // SQL NULL becomes Java null for each String field.
    if (_cursor.isNull(_cursorIndexOfBookId)) {
      _tmpBookId = null;
    } else {
      _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
    }
    final String _tmpName;
    if (_cursor.isNull(_cursorIndexOfName)) {
      _tmpName = null;
    } else {
      _tmpName = _cursor.getString(_cursorIndexOfName);
    }
    final String _tmpMemo;
    if (_cursor.isNull(_cursorIndexOfMemo)) {
      _tmpMemo = null;
    } else {
      _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
    }
    final String _tmpCover;
    if (_cursor.isNull(_cursorIndexOfCover)) {
      _tmpCover = null;
    } else {
      _tmpCover = _cursor.getString(_cursorIndexOfCover);
    }
    final int _tmpOrderNum;
    // order_num, version and operator_type are read straight into primitives with no null check.
    _tmpOrderNum = _cursor.getInt(_cursorIndexOfOrderNum);
    final String _tmpBookTypeId;
    if (_cursor.isNull(_cursorIndexOfBookTypeId)) {
      _tmpBookTypeId = null;
    } else {
      _tmpBookTypeId = _cursor.getString(_cursorIndexOfBookTypeId);
    }
    final String _tmpBookSetId;
    if (_cursor.isNull(_cursorIndexOfBookSetId)) {
      _tmpBookSetId = null;
    } else {
      _tmpBookSetId = _cursor.getString(_cursorIndexOfBookSetId);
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
    // Arguments follow the Book constructor's parameter order. Reordering one side without the
    // other would silently swap same-typed String fields.
    return new Book(_tmpBookId,_tmpName,_tmpMemo,_tmpCover,_tmpOrderNum,_tmpBookTypeId,_tmpBookSetId,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
  }
}
