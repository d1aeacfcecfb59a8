/*
 * Reads and writes rows of the bk_trader table through a Room database and turns each row into a
 * Trader. Writes go through two statement adapters that the constructor builds once, and each
 * write runs inside its own transaction. Every read binds its arguments into a pooled
 * RoomSQLiteQuery, walks the cursor and builds Trader objects column by column. Six of the nine
 * reads skip rows whose operator_type is 2; getTraderByTraderIdIgnoreDelete, queryTraderByIds and
 * queryTraderNameById do not. The two single-row Single lookups fail with EmptyResultSetException
 * when nothing matches, list reads return an empty list, and queryTraderNameById returns null.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import com.belnerel.bk.db.table.Trader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room DAO for table bk_trader. Methods returning Single defer their query until subscription, and
 * the others run on the calling thread. Every read maps the same fifteen columns into Trader in
 * one fixed order.
 */
public final class TraderDao_Impl extends TraderDao {
  /**
   * The one database that everything here uses: both adapters, the transaction calls in insert and
   * update, and every DBUtil.query call below.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT text and its binding for Trader. It is built once per DAO and reused by
   * insert, which passes each Trader through bind before the statement runs.
   */
  private final EntityInsertionAdapter<Trader> __insertionAdapterOfTrader;

  /**
   * Holds the UPDATE statement keyed on trader_id. The update method uses it through handle, which
   * binds the Trader and runs the statement.
   */
  private final EntityDeletionOrUpdateAdapter<Trader> __updateAdapterOfTrader;

  /**
   * Builds both adapters up front, so insert and update only have to bind values. Nothing runs
   * against the database here.
   */
  public TraderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous subclass supplies the SQL text through createQuery and the per-object binding
    // through bind. insert relies on both.
    this.__insertionAdapterOfTrader = new EntityInsertionAdapter<Trader>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw instead of replacing or skipping the row.
        // insert then ends its transaction without marking it successful, so the row is not
        // written. The fifteen column names here must stay in the same order as the placeholder
        // numbers used in bind.
        return "INSERT OR ABORT INTO `bk_trader` (`trader_id`,`name`,`phone`,`user_avatar`,`memo`,`gender`,`trader_type`,`birthday`,`wei_xin`,`user_id`,`group_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers are 1-based and follow the column list above, from 1 for trader_id to
      // 15 for operator_type. Each String getter is checked for null, so a missing value is stored
      // as SQL NULL.
      @Override
      public void bind(SupportSQLiteStatement statement, Trader value) {
        if (value.getTraderId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getTraderId());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        if (value.getPhone() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getPhone());
        }
        if (value.getUserAvatar() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getUserAvatar());
        }
        if (value.getMemo() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getMemo());
        }
        // gender and trader_type come from primitive getters and are bound with bindLong with no
        // null branch, so these two columns always receive a number.
        statement.bindLong(6, value.getGender());
        statement.bindLong(7, value.getTraderType());
        if (value.getBirthday() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getBirthday());
        }
        if (value.getWeiXin() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getWeiXin());
        }
        if (value.getUserId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getUserId());
        }
        if (value.getGroupId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.getUpdateTime());
        }
        // version and operator_type are bound as numbers too. A row stored with operator_type 2 is
        // left out of getTraderByTraderId, the group listings and realSearch, because all of them
        // filter on operator_type != 2.
        statement.bindLong(14, value.getVersion());
        statement.bindLong(15, value.getOperatorType());
      }
    };
    this.__updateAdapterOfTrader = new EntityDeletionOrUpdateAdapter<Trader>(__db) {
      @Override
      public String createQuery() {
        // SET lists all fifteen columns, so an update overwrites every stored field with the
        // Trader's current values. A nullable String column is set back to NULL when its getter
        // returns null. The WHERE clause matches on trader_id through a sixteenth placeholder.
        return "UPDATE OR ABORT `bk_trader` SET `trader_id` = ?,`name` = ?,`phone` = ?,`user_avatar` = ?,`memo` = ?,`gender` = ?,`trader_type` = ?,`birthday` = ?,`wei_xin` = ?,`user_id` = ?,`group_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `trader_id` = ?";
      }

      // Binds placeholders 1 to 15 in the same order and with the same null handling as the insert
      // binding, then binds the WHERE key as placeholder 16.
      @Override
      public void bind(SupportSQLiteStatement statement, Trader value) {
        if (value.getTraderId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getTraderId());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        if (value.getPhone() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getPhone());
        }
        if (value.getUserAvatar() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getUserAvatar());
        }
        if (value.getMemo() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getMemo());
        }
        statement.bindLong(6, value.getGender());
        statement.bindLong(7, value.getTraderType());
        if (value.getBirthday() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getBirthday());
        }
        if (value.getWeiXin() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getWeiXin());
        }
        if (value.getUserId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getUserId());
        }
        if (value.getGroupId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.getUpdateTime());
        }
        statement.bindLong(14, value.getVersion());
        statement.bindLong(15, value.getOperatorType());
        // Placeholder 16 takes trader_id again, so the row is found by the same id it is rewritten
        // with. For a Trader whose trader_id is null this binds NULL, and trader_id = NULL is
        // never true in SQL, so nothing is updated.
        if (value.getTraderId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, value.getTraderId());
        }
      }
    };
  }

  /**
   * Reports no type converters, since every Trader field handled here is a String, int or long
   * that SQLite binds directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }

  /**
   * Writes one Trader inside its own transaction. If the insert throws, including on an OR ABORT
   * conflict, setTransactionSuccessful is skipped, endTransaction rolls the transaction back and
   * the exception reaches the caller.
   */
  @Override
  public void insert(final Trader trader) {
    // Room's check that this blocking call is not made while a suspending transaction holds the
    // database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds the Trader through the bind method above and then executes the insert
      // statement.
      __insertionAdapterOfTrader.insert(trader);
      // Marks the transaction for commit. Control reaches this only if the insert returned without
      // throwing.
      __db.setTransactionSuccessful();
    } finally {
      // Placed in finally so the transaction ends on both the success path and the exception path.
      // It commits only if setTransactionSuccessful ran first.
      __db.endTransaction();
    }
  }

  /**
   * Rewrites the stored row whose trader_id equals the Trader's, in a transaction as insert does.
   * handle returns the number of changed rows, and that number is dropped here, so an id with no
   * matching row changes nothing and raises no error.
   */
  @Override
  public void update(final Trader trader) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTrader.handle(trader);
      __db.setTransactionSuccessful();
    } finally {
      // Uses the same try/finally pattern as insert, so an exception from handle, such as an OR
      // ABORT constraint failure, rolls the update back.
      __db.endTransaction();
    }
  }

  /**
   * Looks up one trader by id and skips rows with operator_type 2. The argument is bound now, on
   * the calling thread, but the query runs only when the returned Single is subscribed. It runs
   * again on each subscription, against the same bound statement.
   */
  @Override
  public Single<Trader> getTraderByTraderId(final String traderId) {
    // If traderId is null, the placeholder becomes NULL. trader_id = NULL is never true in SQL, so
    // the Single then fails with EmptyResultSetException.
    final String _sql = "select * from bk_trader where trader_id =? and operator_type != 2";
    // Takes a query object from Room's pool with room for one argument. The finalize override
    // below returns it to the pool; nothing returns it after each query run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (traderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, traderId);
    }
    // RxRoom.createSingle wraps the Callable so that its return value or thrown exception becomes
    // the Single's success or error.
    return RxRoom.createSingle(new Callable<Trader>() {
      @Override
      public Trader call() throws Exception {
        // The false argument asks for the cursor as is rather than a copied one, and null passes
        // no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, so the row mapping does not
          // depend on the table's physical column order. A missing column throws
          // IllegalArgumentException before any row is read.
          final int _cursorIndexOfTraderId = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfTraderType = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_type");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfWeiXin = CursorUtil.getColumnIndexOrThrow(_cursor, "wei_xin");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final Trader _result;
          // Only the first row is used. If several rows shared the id, the rest would be ignored.
          if(_cursor.moveToFirst()) {
            final String _tmpTraderId;
            // Each nullable String column is checked with isNull first, so a stored NULL becomes a
            // null field in the Trader.
            if (_cursor.isNull(_cursorIndexOfTraderId)) {
              _tmpTraderId = null;
            } else {
              _tmpTraderId = _cursor.getString(_cursorIndexOfTraderId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPhone;
            if (_cursor.isNull(_cursorIndexOfPhone)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            }
            final String _tmpUserAvatar;
            if (_cursor.isNull(_cursorIndexOfUserAvatar)) {
              _tmpUserAvatar = null;
            } else {
              _tmpUserAvatar = _cursor.getString(_cursorIndexOfUserAvatar);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            // gender, trader_type, version and operator_type are read without a null check,
            // because the Trader constructor takes them as primitives.
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final int _tmpTraderType;
            _tmpTraderType = _cursor.getInt(_cursorIndexOfTraderType);
            final String _tmpBirthday;
            if (_cursor.isNull(_cursorIndexOfBirthday)) {
              _tmpBirthday = null;
            } else {
              _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            }
            final String _tmpWeiXin;
            if (_cursor.isNull(_cursorIndexOfWeiXin)) {
              _tmpWeiXin = null;
            } else {
              _tmpWeiXin = _cursor.getString(_cursorIndexOfWeiXin);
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
            // The constructor arguments follow the insert column order. They do not follow the
            // cursor's order, because each value was fetched by its looked-up index.
            _result = new Trader(_tmpTraderId,_tmpName,_tmpPhone,_tmpUserAvatar,_tmpMemo,_tmpGender,_tmpTraderType,_tmpBirthday,_tmpWeiXin,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
          } else {
            _result = null;
          }
          // An empty cursor leaves _result null, and the Callable throws instead of returning it,
          // because an RxJava Single cannot emit null. The subscriber receives
          // EmptyResultSetException with the SQL text in its message.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement must outlive this run for later
          // subscriptions, so it is released in finalize.
          _cursor.close();
        }
      }

      // Returns the pooled statement when the Callable is garbage collected. This ties the
      // statement's lifetime to the Single rather than to any one query run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Fetches every row whose trader_id is in the list, including rows with operator_type 2, and
   * runs the query on the calling thread. Rows come back in the order SQLite returns them, not in
   * list order. An id listed twice still yields its row once.
   */
  @Override
  public List<Trader> queryTraderByIds(final List<String> traderIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from bk_trader where trader_id in (");
    // A null list throws NullPointerException here, before any SQL is built.
    final int _inputSize = traderIds.size();
    // Writes one comma-separated ? per id. For three ids the SQL becomes select * from bk_trader
    // where trader_id in (?,?,?), with _argCount 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    // acquire reserves room for _argCount bindings, matching the placeholders just written, so the
    // statement text changes with the list size.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // _argIndex walks 1, 2, 3 and so on in list order, so each id lands on its own placeholder. A
    // null element binds SQL NULL, which matches no row.
    for (String _item : traderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // Unlike the Single methods, this query runs right away on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTraderId = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfTraderType = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_type");
      final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
      final int _cursorIndexOfWeiXin = CursorUtil.getColumnIndexOrThrow(_cursor, "wei_xin");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      // getCount only presizes the list; the loop below still adds one Trader per row.
      final List<Trader> _result = new ArrayList<Trader>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row. An empty cursor
      // skips the loop, and an empty list is returned.
      while(_cursor.moveToNext()) {
        final Trader _item_1;
        final String _tmpTraderId;
        if (_cursor.isNull(_cursorIndexOfTraderId)) {
          _tmpTraderId = null;
        } else {
          _tmpTraderId = _cursor.getString(_cursorIndexOfTraderId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpUserAvatar;
        if (_cursor.isNull(_cursorIndexOfUserAvatar)) {
          _tmpUserAvatar = null;
        } else {
          _tmpUserAvatar = _cursor.getString(_cursorIndexOfUserAvatar);
        }
        final String _tmpMemo;
        if (_cursor.isNull(_cursorIndexOfMemo)) {
          _tmpMemo = null;
        } else {
          _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
        }
        final int _tmpGender;
        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        final int _tmpTraderType;
        _tmpTraderType = _cursor.getInt(_cursorIndexOfTraderType);
        final String _tmpBirthday;
        if (_cursor.isNull(_cursorIndexOfBirthday)) {
          _tmpBirthday = null;
        } else {
          _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
        }
        final String _tmpWeiXin;
        if (_cursor.isNull(_cursorIndexOfWeiXin)) {
          _tmpWeiXin = null;
        } else {
          _tmpWeiXin = _cursor.getString(_cursorIndexOfWeiXin);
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
        // Each row gets a new Trader, so no object is shared between list entries.
        _item_1 = new Trader(_tmpTraderId,_tmpName,_tmpPhone,_tmpUserAvatar,_tmpMemo,_tmpGender,_tmpTraderType,_tmpBirthday,_tmpWeiXin,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // This method runs its query only once, so the statement is released straight after the
      // cursor closes, in the same finally block.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The same lookup as getTraderByTraderId but without the operator_type filter, so a row with
   * operator_type 2 is still returned. A missing id still ends in EmptyResultSetException.
   */
  @Override
  public Single<Trader> getTraderByTraderIdIgnoreDelete(final String traderId) {
    // The missing operator_type condition is the only difference from the SQL in
    // getTraderByTraderId.
    final String _sql = "select * from bk_trader where trader_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (traderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, traderId);
    }
    // This Single owns its own Callable and the statement it captured. The mapping below repeats
    // the one in getTraderByTraderId column for column.
    return RxRoom.createSingle(new Callable<Trader>() {
      @Override
      public Trader call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTraderId = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfTraderType = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_type");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfWeiXin = CursorUtil.getColumnIndexOrThrow(_cursor, "wei_xin");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final Trader _result;
          if(_cursor.moveToFirst()) {
            final String _tmpTraderId;
            if (_cursor.isNull(_cursorIndexOfTraderId)) {
              _tmpTraderId = null;
            } else {
              _tmpTraderId = _cursor.getString(_cursorIndexOfTraderId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPhone;
            if (_cursor.isNull(_cursorIndexOfPhone)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            }
            final String _tmpUserAvatar;
            if (_cursor.isNull(_cursorIndexOfUserAvatar)) {
              _tmpUserAvatar = null;
            } else {
              _tmpUserAvatar = _cursor.getString(_cursorIndexOfUserAvatar);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final int _tmpTraderType;
            _tmpTraderType = _cursor.getInt(_cursorIndexOfTraderType);
            final String _tmpBirthday;
            if (_cursor.isNull(_cursorIndexOfBirthday)) {
              _tmpBirthday = null;
            } else {
              _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            }
            final String _tmpWeiXin;
            if (_cursor.isNull(_cursorIndexOfWeiXin)) {
              _tmpWeiXin = null;
            } else {
              _tmpWeiXin = _cursor.getString(_cursorIndexOfWeiXin);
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
            _result = new Trader(_tmpTraderId,_tmpName,_tmpPhone,_tmpUserAvatar,_tmpMemo,_tmpGender,_tmpTraderType,_tmpBirthday,_tmpWeiXin,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
          } else {
            _result = null;
          }
          // This branch runs when the id is absent, and on every call that passed a null id, since
          // trader_id = NULL matches nothing.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in the other Single methods, the statement goes back to the pool only when this
      // Callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Lists one group's traders whose trader_type is 0, leaving out rows with operator_type 2, in
   * ascending add_time order. A group with no such rows gives an empty list rather than an error.
   * A null groupId also gives an empty list, because group_id = NULL matches nothing.
   */
  @Override
  public Single<List<Trader>> getAllCustomers(final String groupId) {
    // add_time is bound as a String on insert, and order by add_time compares the stored values.
    // Rows with a NULL add_time come first, because SQLite puts NULLs before other values in
    // ascending order.
    final String _sql = "select * from bk_trader where group_id = ? and trader_type = 0 and operator_type != 2 order by add_time";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // The list is built fresh on each subscription, so a later subscription sees rows written
    // after the first one.
    return RxRoom.createSingle(new Callable<List<Trader>>() {
      @Override
      public List<Trader> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTraderId = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfTraderType = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_type");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfWeiXin = CursorUtil.getColumnIndexOrThrow(_cursor, "wei_xin");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final List<Trader> _result = new ArrayList<Trader>(_cursor.getCount());
          // Each row becomes one Trader, appended in cursor order, so the list keeps the add_time
          // order from the SQL.
          while(_cursor.moveToNext()) {
            final Trader _item;
            final String _tmpTraderId;
            if (_cursor.isNull(_cursorIndexOfTraderId)) {
              _tmpTraderId = null;
            } else {
              _tmpTraderId = _cursor.getString(_cursorIndexOfTraderId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPhone;
            if (_cursor.isNull(_cursorIndexOfPhone)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            }
            final String _tmpUserAvatar;
            if (_cursor.isNull(_cursorIndexOfUserAvatar)) {
              _tmpUserAvatar = null;
            } else {
              _tmpUserAvatar = _cursor.getString(_cursorIndexOfUserAvatar);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final int _tmpTraderType;
            _tmpTraderType = _cursor.getInt(_cursorIndexOfTraderType);
            final String _tmpBirthday;
            if (_cursor.isNull(_cursorIndexOfBirthday)) {
              _tmpBirthday = null;
            } else {
              _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            }
            final String _tmpWeiXin;
            if (_cursor.isNull(_cursorIndexOfWeiXin)) {
              _tmpWeiXin = null;
            } else {
              _tmpWeiXin = _cursor.getString(_cursorIndexOfWeiXin);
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
            _item = new Trader(_tmpTraderId,_tmpName,_tmpPhone,_tmpUserAvatar,_tmpMemo,_tmpGender,_tmpTraderType,_tmpBirthday,_tmpWeiXin,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item);
          }
          // The list is returned even when empty; this Callable has no EmptyResultSetException
          // branch.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the one-argument statement acquired in getAllCustomers to the pool once this
      // Callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * The same shape as getAllCustomers with trader_type fixed at 1. It returns the same rows as
   * getTradersByType(groupId, 1).
   */
  @Override
  public Single<List<Trader>> getAllSuppliers(final String groupId) {
    final String _sql = "select * from bk_trader where group_id = ? and trader_type = 1 and operator_type != 2 order by add_time";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return RxRoom.createSingle(new Callable<List<Trader>>() {
      @Override
      public List<Trader> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTraderId = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfTraderType = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_type");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfWeiXin = CursorUtil.getColumnIndexOrThrow(_cursor, "wei_xin");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final List<Trader> _result = new ArrayList<Trader>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Trader _item;
            final String _tmpTraderId;
            if (_cursor.isNull(_cursorIndexOfTraderId)) {
              _tmpTraderId = null;
            } else {
              _tmpTraderId = _cursor.getString(_cursorIndexOfTraderId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPhone;
            if (_cursor.isNull(_cursorIndexOfPhone)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            }
            final String _tmpUserAvatar;
            if (_cursor.isNull(_cursorIndexOfUserAvatar)) {
              _tmpUserAvatar = null;
            } else {
              _tmpUserAvatar = _cursor.getString(_cursorIndexOfUserAvatar);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final int _tmpTraderType;
            _tmpTraderType = _cursor.getInt(_cursorIndexOfTraderType);
            final String _tmpBirthday;
            if (_cursor.isNull(_cursorIndexOfBirthday)) {
              _tmpBirthday = null;
            } else {
              _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            }
            final String _tmpWeiXin;
            if (_cursor.isNull(_cursorIndexOfWeiXin)) {
              _tmpWeiXin = null;
            } else {
              _tmpWeiXin = _cursor.getString(_cursorIndexOfWeiXin);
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
            _item = new Trader(_tmpTraderId,_tmpName,_tmpPhone,_tmpUserAvatar,_tmpMemo,_tmpGender,_tmpTraderType,_tmpBirthday,_tmpWeiXin,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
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

  /**
   * The same as getAllCustomers with trader_type fixed at 2, returning the same rows as
   * getTradersByType(groupId, 2). This 2 is a trader_type value and is unrelated to the
   * operator_type != 2 condition beside it.
   */
  @Override
  public Single<List<Trader>> getAllOtherTraders(final String groupId) {
    final String _sql = "select * from bk_trader where group_id = ? and trader_type = 2 and operator_type != 2 order by add_time";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return RxRoom.createSingle(new Callable<List<Trader>>() {
      @Override
      public List<Trader> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTraderId = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfTraderType = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_type");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfWeiXin = CursorUtil.getColumnIndexOrThrow(_cursor, "wei_xin");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final List<Trader> _result = new ArrayList<Trader>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Trader _item;
            final String _tmpTraderId;
            if (_cursor.isNull(_cursorIndexOfTraderId)) {
              _tmpTraderId = null;
            } else {
              _tmpTraderId = _cursor.getString(_cursorIndexOfTraderId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPhone;
            if (_cursor.isNull(_cursorIndexOfPhone)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            }
            final String _tmpUserAvatar;
            if (_cursor.isNull(_cursorIndexOfUserAvatar)) {
              _tmpUserAvatar = null;
            } else {
              _tmpUserAvatar = _cursor.getString(_cursorIndexOfUserAvatar);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final int _tmpTraderType;
            _tmpTraderType = _cursor.getInt(_cursorIndexOfTraderType);
            final String _tmpBirthday;
            if (_cursor.isNull(_cursorIndexOfBirthday)) {
              _tmpBirthday = null;
            } else {
              _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            }
            final String _tmpWeiXin;
            if (_cursor.isNull(_cursorIndexOfWeiXin)) {
              _tmpWeiXin = null;
            } else {
              _tmpWeiXin = _cursor.getString(_cursorIndexOfWeiXin);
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
            _item = new Trader(_tmpTraderId,_tmpName,_tmpPhone,_tmpUserAvatar,_tmpMemo,_tmpGender,_tmpTraderType,_tmpBirthday,_tmpWeiXin,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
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

  /**
   * The general form of the three fixed-type listings. trader_type is bound as the second
   * argument, so any int can be passed, and a type with no rows gives an empty list.
   */
  @Override
  public Single<List<Trader>> getTradersByType(final String groupId, final int traderType) {
    final String _sql = "select * from bk_trader where group_id = ? and trader_type =? and operator_type != 2 order by add_time";
    // Two arguments: the group id first, then the type.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    // traderType is an int, so it is widened to long and always bound. Unlike the String
    // arguments, it has no null branch.
    _statement.bindLong(_argIndex, traderType);
    return RxRoom.createSingle(new Callable<List<Trader>>() {
      @Override
      public List<Trader> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTraderId = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfTraderType = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_type");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfWeiXin = CursorUtil.getColumnIndexOrThrow(_cursor, "wei_xin");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          final List<Trader> _result = new ArrayList<Trader>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Trader _item;
            final String _tmpTraderId;
            if (_cursor.isNull(_cursorIndexOfTraderId)) {
              _tmpTraderId = null;
            } else {
              _tmpTraderId = _cursor.getString(_cursorIndexOfTraderId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPhone;
            if (_cursor.isNull(_cursorIndexOfPhone)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            }
            final String _tmpUserAvatar;
            if (_cursor.isNull(_cursorIndexOfUserAvatar)) {
              _tmpUserAvatar = null;
            } else {
              _tmpUserAvatar = _cursor.getString(_cursorIndexOfUserAvatar);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final int _tmpTraderType;
            _tmpTraderType = _cursor.getInt(_cursorIndexOfTraderType);
            final String _tmpBirthday;
            if (_cursor.isNull(_cursorIndexOfBirthday)) {
              _tmpBirthday = null;
            } else {
              _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            }
            final String _tmpWeiXin;
            if (_cursor.isNull(_cursorIndexOfWeiXin)) {
              _tmpWeiXin = null;
            } else {
              _tmpWeiXin = _cursor.getString(_cursorIndexOfWeiXin);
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
            _item = new Trader(_tmpTraderId,_tmpName,_tmpPhone,_tmpUserAvatar,_tmpMemo,_tmpGender,_tmpTraderType,_tmpBirthday,_tmpWeiXin,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the two-argument statement once the Callable that captured it is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Searches one group's traders, except those with operator_type 2, by name or phone using SQL
   * LIKE, on the calling thread. key is the whole pattern and no wildcards are added here, so
   * callers must include % themselves. For example, %138% matches any phone containing 138, while
   * 138 alone matches only a name or phone equal to 138. SQLite's LIKE ignores ASCII letter case
   * by default, so Li% also finds li.
   */
  @Override
  public List<Trader> realSearch(final String groupId, final String key) {
    // Results are sorted by name, then by add_time among equal names, not by how well they match.
    final String _sql = "select * from bk_trader where group_id = ? and ((name like (?)) or (phone like (?))) and operator_type != 2 order by name,add_time";
    // Three placeholders: the group id, then the key twice.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // The same key fills placeholders 2 and 3, one for name and one for phone. A null key makes
    // both LIKE tests NULL, so no row matches.
    _argIndex = 2;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    _argIndex = 3;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTraderId = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfTraderType = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_type");
      final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
      final int _cursorIndexOfWeiXin = CursorUtil.getColumnIndexOrThrow(_cursor, "wei_xin");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final List<Trader> _result = new ArrayList<Trader>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Trader _item;
        final String _tmpTraderId;
        if (_cursor.isNull(_cursorIndexOfTraderId)) {
          _tmpTraderId = null;
        } else {
          _tmpTraderId = _cursor.getString(_cursorIndexOfTraderId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpUserAvatar;
        if (_cursor.isNull(_cursorIndexOfUserAvatar)) {
          _tmpUserAvatar = null;
        } else {
          _tmpUserAvatar = _cursor.getString(_cursorIndexOfUserAvatar);
        }
        final String _tmpMemo;
        if (_cursor.isNull(_cursorIndexOfMemo)) {
          _tmpMemo = null;
        } else {
          _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
        }
        final int _tmpGender;
        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        final int _tmpTraderType;
        _tmpTraderType = _cursor.getInt(_cursorIndexOfTraderType);
        final String _tmpBirthday;
        if (_cursor.isNull(_cursorIndexOfBirthday)) {
          _tmpBirthday = null;
        } else {
          _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
        }
        final String _tmpWeiXin;
        if (_cursor.isNull(_cursorIndexOfWeiXin)) {
          _tmpWeiXin = null;
        } else {
          _tmpWeiXin = _cursor.getString(_cursorIndexOfWeiXin);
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
        _item = new Trader(_tmpTraderId,_tmpName,_tmpPhone,_tmpUserAvatar,_tmpMemo,_tmpGender,_tmpTraderType,_tmpBirthday,_tmpWeiXin,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
        _result.add(_item);
      }
      // An empty list is returned when nothing matches.
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally frees both, whether the mapping
      // succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns only the name for an id, on the calling thread, without the operator_type filter. It
   * returns null both when no row has the id and when the row's name is NULL, so a null result
   * does not tell the two apart.
   */
  @Override
  public String queryTraderNameById(final String traderId) {
    // Only one column is selected, so its value sits at cursor index 0 and no lookup by name is
    // needed below.
    final String _sql = "select name from bk_trader where trader_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (traderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, traderId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Only the first matching row is read.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        // When there is no row, this returns null instead of throwing the EmptyResultSetException
        // that the Single lookups raise.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
