/*
 * Reads and writes transfer rows through Room. insert and update run synchronously, each inside
 * its own transaction. The single-transfer, list and trade lookups return RxJava Singles whose
 * query runs only when subscribed, while the account-name lookup runs at once on the caller's
 * thread. Every query binds its string arguments through __bind in placeholder order. Transfer
 * rows are mapped by __entityCursorConverterTransfer, and trade rows by the static converter in
 * TradeDao_Impl. Each statement comes from Room's RoomSQLiteQuery pool and is released once the
 * code is done with it.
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
import com.belnerel.bk.bean.db.AccountNameIcon;
import com.belnerel.bk.db.table.Trade;
import com.belnerel.bk.db.table.Transfer;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for bk_transfer, scoped by group. Reads leave out deleted rows (operator_type 2). A
 * transfer's money moves through trades of type 7 whose type_id is the transfer id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TransferDao_Impl extends TransferDao {
  // Database every adapter and query here runs against; both adapters are built on it in the
  // constructor, so it must be set first.
  private final RoomDatabase __db;

  // Built once and reused for every insert; its INSERT OR REPLACE statement makes a row that
  // collides with an existing unique key replace that row instead of failing.
  private final EntityInsertionAdapter<Transfer> __insertionAdapterOfTransfer;

  // Built once and reused for every update; the row to change is found by transfer_id, bound as
  // the last placeholder.
  private final EntityDeletionOrUpdateAdapter<Transfer> __updateAdapterOfTransfer;

  public TransferDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTransfer = new EntityInsertionAdapter<Transfer>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder indexes used in bind below, from 1 for
        // transfer_id to 14 for operator_type; reordering one without the other would write values
        // into the wrong columns.
        return "INSERT OR REPLACE INTO `bk_transfer` (`transfer_id`,`account_out_id`,`account_in_id`,`money`,`fee`,`fee_type`,`date`,`memo`,`user_id`,`group_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Transfer value) {
        if (value.getTransferId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTransferId());
        }
        if (value.getAccountOutId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccountOutId());
        }
        if (value.getAccountInId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAccountInId());
        }
        // money, version and operator_type are bound with no null branch, unlike fee and fee_type;
        // the converter below reads these three as primitives too.
        stmt.bindDouble(4, value.getMoney());
        if (value.getFee() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getFee());
        }
        if (value.getFeeType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getFeeType());
        }
        if (value.getDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDate());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMemo());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getGroupId());
        }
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
        stmt.bindLong(13, value.getVersion());
        stmt.bindLong(14, value.getOperatorType());
      }
    };
    this.__updateAdapterOfTransfer = new EntityDeletionOrUpdateAdapter<Transfer>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that if the new values break a uniqueness constraint, the conflicting
        // row is deleted rather than the update being aborted.
        return "UPDATE OR REPLACE `bk_transfer` SET `transfer_id` = ?,`account_out_id` = ?,`account_in_id` = ?,`money` = ?,`fee` = ?,`fee_type` = ?,`date` = ?,`memo` = ?,`user_id` = ?,`group_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `transfer_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Transfer value) {
        if (value.getTransferId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTransferId());
        }
        if (value.getAccountOutId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccountOutId());
        }
        if (value.getAccountInId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAccountInId());
        }
        stmt.bindDouble(4, value.getMoney());
        if (value.getFee() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getFee());
        }
        if (value.getFeeType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getFeeType());
        }
        if (value.getDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDate());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMemo());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getGroupId());
        }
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
        stmt.bindLong(13, value.getVersion());
        stmt.bindLong(14, value.getOperatorType());
        // Placeholder 15 is the WHERE key. Because the same id is also written back at placeholder
        // 1, update cannot move a row to a new id; it only rewrites the other columns of the row
        // with that id.
        if (value.getTransferId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getTransferId());
        }
      }
    };
  }

  // No type converters are needed, because every column maps to a String, a number or a boxed
  // number.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Transfer transfer) {
    // Room rejects this call inside a suspending transaction. The finally block always ends the
    // transaction, so if the adapter throws before setTransactionSuccessful, the insert is rolled
    // back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTransfer.insert(transfer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Transfer transfer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the values and runs the UPDATE once; when no row has this transfer_id,
      // nothing changes and no error is raised.
      __updateAdapterOfTransfer.handle(transfer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<Transfer> getTransferById(final String groupId, final String transferId) {
    final String _sql = "select * from bk_transfer where group_id = ? and transfer_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // A null groupId or transferId is bound as NULL, and NULL equals nothing in SQL, so such a
    // call always ends in the empty-result error below.
    __bind(_statement, groupId, transferId);
    // The query runs on each subscription, on whatever scheduler the subscriber uses, not when
    // this method returns.
    return RxRoom.createSingle(new Callable<Transfer>() {
      @Override
      public Transfer call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          if(_cursor.moveToFirst()) {
            return __entityCursorConverterTransfer(_cursor);
          }
          // A missing or deleted transfer makes the Single fail with EmptyResultSetException
          // instead of emitting null, so subscribers must handle onError.
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back to Room only when this Callable is garbage-collected, so
        // it stays bound and is reused when the same Single is subscribed again.
        _statement.release();
      }
    });
  }

  /**
   * The names and icons of the two accounts (deleted ones too), the out account first.
   */
  @Override
  public List<AccountNameIcon> getTransferAccountName(final String groupId, final String accountOutId, final String accountInId) {
    // In the ORDER BY, account_id = ? yields 1 for the out account and 0 for the other, and desc
    // puts the 1 first; with out "A" and in "B", row A scores 1 and row B scores 0, giving A then
    // B.
    final String _sql = "select name,account_type_icon from bk_account where group_id = ? and account_id in (?,?) order by account_id = ? desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // accountOutId is bound twice, once in the IN list and once for the ORDER BY comparison, so
    // the four arguments line up with the four placeholders.
    __bind(_statement, groupId, accountOutId, accountInId, accountOutId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list can hold fewer than two entries: one if both ids are equal or one account row is
      // absent, none if neither exists. Callers cannot rely on index 1 being present.
      final List<AccountNameIcon> _result = new ArrayList<AccountNameIcon>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new AccountNameIcon(_cursor.getString(0), _cursor.getString(1)));
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released here because this read finishes before the method returns,
      // unlike the Single-based queries.
      _statement.release();
    }
  }

  @Override
  public Single<List<Transfer>> getAllTransfer(final String groupId) {
    // Newest date first; transfers on the same date are ordered by add_time, newest first. An
    // empty group gives an empty list, not an error.
    final String _sql = "select * from bk_transfer where group_id = ? and operator_type != 2 order by date desc,add_time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bind(_statement, groupId);
    return RxRoom.createSingle(new Callable<List<Transfer>>() {
      @Override
      public List<Transfer> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized from the cursor's row count to avoid growing while filling.
          final List<Transfer> _result = new ArrayList<Transfer>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterTransfer(_cursor));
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
  public Single<List<Trade>> getTransferTrades(final String groupId, final String transferId) {
    // Picks the trades that carry this transfer's money, ordered by trade_type, so their order in
    // the list depends on the trade_type values rather than on insertion.
    final String _sql = "select * from bk_trade where group_id = ? and type = 7 and type_id = ? and operator_type != 2 order by trade_type";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    __bind(_statement, groupId, transferId);
    return RxRoom.createSingle(new Callable<List<Trade>>() {
      @Override
      public List<Trade> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Trade> _result = new ArrayList<Trade>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Trade rows use the static converter of TradeDao_Impl, so the Trade column mapping is
            // kept in that class only.
            _result.add(TradeDao_Impl.__entityCursorConverterTrade(_cursor));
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

  // Binds each argument to the placeholder one past its array index, since SQLite placeholders
  // count from 1; a null becomes SQL NULL. Callers must pass arguments in the same order as the ?
  // marks in their SQL.
  private static void __bind(final RoomSQLiteQuery _statement, final String... args) {
    for (int _argIndex = 1; _argIndex <= args.length; _argIndex++) {
      if (args[_argIndex - 1] == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, args[_argIndex - 1]);
      }
    }
  }

  // Looks up every column index by name on each call, so the mapping does not depend on the column
  // order of select * but costs fourteen lookups per row. A missing column throws
  // IllegalArgumentException.
  private Transfer __entityCursorConverterTransfer(Cursor _cursor) {
    final int _cursorIndexOfTransferId = CursorUtil.getColumnIndexOrThrow(_cursor, "transfer_id");
    final int _cursorIndexOfAccountOutId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_out_id");
    final int _cursorIndexOfAccountInId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_in_id");
    final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
    final int _cursorIndexOfFee = CursorUtil.getColumnIndexOrThrow(_cursor, "fee");
    final int _cursorIndexOfFeeType = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_type");
    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
    final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final String _tmpTransferId = _cursor.isNull(_cursorIndexOfTransferId) ? null : _cursor.getString(_cursorIndexOfTransferId);
    final String _tmpAccountOutId = _cursor.isNull(_cursorIndexOfAccountOutId) ? null : _cursor.getString(_cursorIndexOfAccountOutId);
    final String _tmpAccountInId = _cursor.isNull(_cursorIndexOfAccountInId) ? null : _cursor.getString(_cursorIndexOfAccountInId);
    // money, version and operator_type are read without an isNull check; the other fields keep SQL
    // NULL as Java null.
    final double _tmpMoney = _cursor.getDouble(_cursorIndexOfMoney);
    final Double _tmpFee = _cursor.isNull(_cursorIndexOfFee) ? null : _cursor.getDouble(_cursorIndexOfFee);
    final Integer _tmpFeeType = _cursor.isNull(_cursorIndexOfFeeType) ? null : _cursor.getInt(_cursorIndexOfFeeType);
    final String _tmpDate = _cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getString(_cursorIndexOfDate);
    final String _tmpMemo = _cursor.isNull(_cursorIndexOfMemo) ? null : _cursor.getString(_cursorIndexOfMemo);
    final String _tmpUserId = _cursor.isNull(_cursorIndexOfUserId) ? null : _cursor.getString(_cursorIndexOfUserId);
    final String _tmpGroupId = _cursor.isNull(_cursorIndexOfGroupId) ? null : _cursor.getString(_cursorIndexOfGroupId);
    final String _tmpAddTime = _cursor.isNull(_cursorIndexOfAddTime) ? null : _cursor.getString(_cursorIndexOfAddTime);
    final String _tmpUpdateTime = _cursor.isNull(_cursorIndexOfUpdateTime) ? null : _cursor.getString(_cursorIndexOfUpdateTime);
    final long _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
    final int _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
    return new Transfer(_tmpTransferId,_tmpAccountOutId,_tmpAccountInId,_tmpMoney,_tmpFee,_tmpFeeType,_tmpDate,_tmpMemo,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
  }
}
