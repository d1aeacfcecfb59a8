/*
 * Implements AccountDao over bk_account with Room. Writes go through two adapters built in the
 * constructor: one binds an Account's sixteen fields into an INSERT OR ABORT, and the other binds
 * them into an UPDATE OR ABORT keyed on the row id. Each write call runs in its own transaction.
 * Reads bind the group and account ids, run a query and map the cursor rows to Account,
 * AccountItem or TradeItemData. getAccountListMoney returns an RxJava Single whose query runs on
 * subscription; the other reads run on the calling thread.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.StringUtil;
import com.belnerel.bk.bean.db.AccountItem;
import com.belnerel.bk.bean.db.TradeItemData;
import com.belnerel.bk.db.table.Account;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for bk_account, scoped by group. Reads leave out deleted rows (operator_type 2).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AccountDao_Impl extends AccountDao {
  // This database is shared by every method here, and both adapters below are bound to it as well.
  private final RoomDatabase __db;

  // Binds an Account into the INSERT statement; both insert overloads use it.
  private final EntityInsertionAdapter<Account> __insertionAdapterOfAccount;

  // Binds an Account into the UPDATE statement; both update overloads use it.
  private final EntityDeletionOrUpdateAdapter<Account> __updateAdapterOfAccount;

  public AccountDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccount = new EntityInsertionAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a row that breaks a constraint, such as a repeated id, makes the insert
        // throw. The surrounding transaction then rolls back, so earlier rows of a list insert are
        // undone too.
        return "INSERT OR ABORT INTO `bk_account` (`id`,`account_id`,`name`,`memo`,`account_type_id`,`account_type_icon`,`account_type_name`,`order_num`,`type`,`bill_day`,`user_id`,`group_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        // Placeholders are 1-based and follow the column list in the query; a null string binds
        // SQL NULL because bindString does not accept null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getAccountId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccountId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMemo());
        }
        if (value.getAccountTypeId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAccountTypeId());
        }
        if (value.getAccountTypeIcon() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAccountTypeIcon());
        }
        if (value.getAccountTypeName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAccountTypeName());
        }
        // Int and long fields bind as SQL integers with no null check, since the getters return
        // primitives.
        stmt.bindLong(8, value.getOrderNum());
        stmt.bindLong(9, value.getType());
        stmt.bindLong(10, value.getBillDay());
        if (value.getUserId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUpdateTime());
        }
        stmt.bindLong(15, value.getVersion());
        stmt.bindLong(16, value.getOperatorType());
      }
    };
    this.__updateAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, the id included, and the row is found by id. An Account whose
        // id matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `bk_account` SET `id` = ?,`account_id` = ?,`name` = ?,`memo` = ?,`account_type_id` = ?,`account_type_icon` = ?,`account_type_name` = ?,`order_num` = ?,`type` = ?,`bill_day` = ?,`user_id` = ?,`group_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getAccountId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccountId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMemo());
        }
        if (value.getAccountTypeId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAccountTypeId());
        }
        if (value.getAccountTypeIcon() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAccountTypeIcon());
        }
        if (value.getAccountTypeName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAccountTypeName());
        }
        stmt.bindLong(8, value.getOrderNum());
        stmt.bindLong(9, value.getType());
        stmt.bindLong(10, value.getBillDay());
        if (value.getUserId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUpdateTime());
        }
        stmt.bindLong(15, value.getVersion());
        stmt.bindLong(16, value.getOperatorType());
        // Placeholder 17 is the WHERE id, so the same id is bound twice: once as the new value and
        // once to find the row.
        if (value.getId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getId());
        }
      }
    };
  }

  // No type converters are needed here, because every column maps directly to a String, int or
  // long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Account account) {
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction. setTransactionSuccessful is reached only if the
    // insert did not throw, so endTransaction in finally commits on success and rolls back
    // otherwise.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAccount.insert(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<Account> accountList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in within one transaction: if any row aborts, none of the list stays written.
      // An empty list inserts nothing.
      __insertionAdapterOfAccount.insert(accountList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Account account) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds and runs the UPDATE once; the affected-row count it returns is dropped, so
      // the caller is not told whether the id matched.
      __updateAdapterOfAccount.handle(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<Account> accountList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates every account in the list within one transaction; an abort on any row rolls all of
      // them back.
      __updateAdapterOfAccount.handleMultiple(accountList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Account getAccountById(final String groupId, final String accountId) {
    // limit 1 keeps only the first match. A null groupId binds NULL, and group_id = NULL is never
    // true in SQL, so a null group finds nothing.
    final String _sql = "select * from bk_account where group_id = ? and account_id = ? and operator_type != 2 limit 1";
    // acquire takes a pooled statement sized for two arguments, and release in the finally block
    // returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Account _result;
      // When no row matches, or the only match is deleted, the result is null.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterAccount(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the statement are freed even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Account> getAllAccount(final String groupId) {
    // A lower order_num comes first; accounts with equal order_num come back in no fixed order.
    final String _sql = "select * from bk_account where group_id = ? and operator_type != 2 order by order_num asc";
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
      // The result is never null here: a group with no accounts returns an empty list.
      final List<Account> _result = new ArrayList<Account>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverterAccount(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<List<AccountItem>> getAccountListMoney(final String groupId, final List<String> accountIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Each account's balance comes from a correlated subquery over bk_trade. Trades paid through
    // the account add their money when trade_type is 0 and subtract it otherwise, and deleted
    // trades are skipped. Example: trades of 100 (type 0), 30 (type 1) and 20 (type 1) give 100 -
    // 30 - 20 = 50. An account with no trades sums to NULL, which ifnull turns into 0.
    _stringBuilder.append("select a.account_id, a.name, a.memo, a.account_type_icon, ifnull((select sum(case when t.trade_type = 0 then t.money else -t.money end) from bk_trade t where t.group_id = a.group_id and t.pay_type_id = a.account_id and t.operator_type != 2), 0) as account_money from bk_account a where a.group_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and a.operator_type != 2 and a.account_id in (");
    // The in (...) list gets one ? per id at call time. An empty accountIds gives in (), which
    // SQLite accepts and which matches no row, so the Single emits an empty list.
    final int _inputSize = accountIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") order by a.order_num asc");
    final String _sql = _stringBuilder.toString();
    // Placeholder 1 is the group id, and placeholders 2 through size + 1 are the account ids; for
    // example, three ids need four arguments.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    // Ids bind in list order; a null id binds NULL and so matches no account.
    for (String _item : accountIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The query runs on each subscription, on whatever thread the subscription happens on, not
    // here. The bound statement is reused across subscriptions.
    return RxRoom.createSingle(new Callable<List<AccountItem>>() {
      @Override
      public List<AccountItem> call() throws Exception {
        // Each subscription opens a fresh cursor, which is closed in finally once all rows are
        // mapped.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<AccountItem> _result = new ArrayList<AccountItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Columns are read by position in select order: account_id, name, memo,
            // account_type_icon, account_money. Only memo is null-checked, because AccountItem
            // takes it as nullable.
            final String _tmpMemo = _cursor.isNull(2) ? null : _cursor.getString(2);
            _result.add(new AccountItem(_cursor.getString(0), _cursor.getString(1), _tmpMemo, _cursor.getString(3), _cursor.getDouble(4)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when this Callable is garbage-collected, so it stays bound
      // for later subscriptions.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<TradeItemData> getAccountTradeList(final String groupId, final String accountId) {
    // Left joins keep every trade of the account even when its bill type, project, account, member
    // or trader row is missing; those columns then read as NULL. Deleted trades are left out, but
    // joined rows match whatever their operator_type. Trades sort newest date first, and within
    // one date the latest add_time first.
    final String _sql = "SELECT t.trade_id,t.date,t.money,t.book_id,t.type,t.type_id,t.user_id,t.group_id,t.trader_id,t.trade_type,t.pay_type_id,t.memo,t.state,t.bill_type_id,t.update_time,t.add_time,bt.name,bt.icon,bt.color,p.project_id,p.project_name,p.project_state,a.name as account_name,m.member_id,m.member_name,tr.name as trader_name FROM bk_trade AS t LEFT JOIN bk_bill_type AS bt ON t.group_id = bt.group_id AND t.book_id = bt.book_id AND t.bill_type_id = bt.bill_id LEFT JOIN bk_project as p ON t.project_id = p.project_id AND t.group_id = p.group_id LEFT JOIN bk_account as a ON t.pay_type_id = a.account_id AND t.group_id = a.group_id LEFT JOIN bk_group_member_new as m ON t.user_id = m.member_id AND t.group_id = m.group_id LEFT JOIN bk_trader as tr ON t.trader_id = tr.trader_id AND t.group_id = tr.group_id WHERE t.group_id = ? AND t.pay_type_id = ? AND t.operator_type != 2 ORDER BY t.date DESC,t.add_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (groupId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, groupId);
    }
    if (accountId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, accountId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<TradeItemData> _result = new ArrayList<TradeItemData>(_cursor.getCount());
      // Columns are read by their position in the select list, so reordering the select means
      // renumbering every read below.
      while(_cursor.moveToNext()) {
        final TradeItemData _item = new TradeItemData();
        _item.setTradeId(_cursor.getString(0));
        _item.setDate(_cursor.getString(1));
        _item.setMoney(_cursor.getDouble(2));
        _item.setBookId(_cursor.getString(3));
        _item.setType(_cursor.getInt(4));
        _item.setTypeId(_cursor.isNull(5) ? null : _cursor.getString(5));
        _item.setUserId(_cursor.getString(6));
        _item.setGroupId(_cursor.getString(7));
        _item.setTraderId(_cursor.isNull(8) ? null : _cursor.getString(8));
        _item.setTradeType(_cursor.getInt(9));
        _item.setPayTypeId(_cursor.isNull(10) ? null : _cursor.getString(10));
        _item.setMemo(_cursor.isNull(11) ? null : _cursor.getString(11));
        _item.setState(_cursor.getInt(12));
        _item.setBillId(_cursor.getString(13));
        _item.setUpdateTime(_cursor.getString(14));
        _item.setAddTime(_cursor.isNull(15) ? null : _cursor.getString(15));
        _item.setName(_cursor.isNull(16) ? null : _cursor.getString(16));
        _item.setIcon(_cursor.isNull(17) ? null : _cursor.getString(17));
        _item.setColor(_cursor.isNull(18) ? null : _cursor.getString(18));
        _item.setProjectId(_cursor.isNull(19) ? null : _cursor.getString(19));
        _item.setProjectName(_cursor.isNull(20) ? null : _cursor.getString(20));
        // project_state is read with getInt, so a trade with no project gets 0 here, because a
        // NULL column reads as 0.
        _item.setProjectState(_cursor.getInt(21));
        _item.setAccountName(_cursor.isNull(22) ? null : _cursor.getString(22));
        _item.setMemberId(_cursor.isNull(23) ? null : _cursor.getString(23));
        _item.setMemberName(_cursor.isNull(24) ? null : _cursor.getString(24));
        _item.setTraderName(_cursor.isNull(25) ? null : _cursor.getString(25));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Maps the current cursor row to an Account by column name, so it works for any select * on
  // bk_account whatever the column order; a missing column throws.
  private Account __entityCursorConverterAccount(Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
    final int _cursorIndexOfAccountTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_type_id");
    final int _cursorIndexOfAccountTypeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "account_type_icon");
    final int _cursorIndexOfAccountTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "account_type_name");
    final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "order_num");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfBillDay = CursorUtil.getColumnIndexOrThrow(_cursor, "bill_day");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    // Nullable string columns become null, not an empty string.
    final String _tmpId;
    if (_cursor.isNull(_cursorIndexOfId)) {
      _tmpId = null;
    } else {
      _tmpId = _cursor.getString(_cursorIndexOfId);
    }
    final String _tmpAccountId;
    if (_cursor.isNull(_cursorIndexOfAccountId)) {
      _tmpAccountId = null;
    } else {
      _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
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
    final String _tmpAccountTypeId;
    if (_cursor.isNull(_cursorIndexOfAccountTypeId)) {
      _tmpAccountTypeId = null;
    } else {
      _tmpAccountTypeId = _cursor.getString(_cursorIndexOfAccountTypeId);
    }
    final String _tmpAccountTypeIcon;
    if (_cursor.isNull(_cursorIndexOfAccountTypeIcon)) {
      _tmpAccountTypeIcon = null;
    } else {
      _tmpAccountTypeIcon = _cursor.getString(_cursorIndexOfAccountTypeIcon);
    }
    final String _tmpAccountTypeName;
    if (_cursor.isNull(_cursorIndexOfAccountTypeName)) {
      _tmpAccountTypeName = null;
    } else {
      _tmpAccountTypeName = _cursor.getString(_cursorIndexOfAccountTypeName);
    }
    // Numeric columns are read without a null check, so a NULL in any of them reads as 0.
    final int _tmpOrderNum;
    _tmpOrderNum = _cursor.getInt(_cursorIndexOfOrderNum);
    final int _tmpType;
    _tmpType = _cursor.getInt(_cursorIndexOfType);
    final int _tmpBillDay;
    _tmpBillDay = _cursor.getInt(_cursorIndexOfBillDay);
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
    // The arguments follow the Account constructor's parameter order, which is also the order of
    // the insert's columns.
    return new Account(_tmpId,_tmpAccountId,_tmpName,_tmpMemo,_tmpAccountTypeId,_tmpAccountTypeIcon,_tmpAccountTypeName,_tmpOrderNum,_tmpType,_tmpBillDay,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
  }
}
