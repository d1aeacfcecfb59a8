/*
 * Reads and writes GroupMemberNew rows in the bk_group_member_new table through Room, which is
 * keyed by group_member_id. Writes go through two adapters built in the constructor: a 13-column
 * INSERT and a 13-column UPDATE matched on group_member_id, each run in its own transaction. Reads
 * bind their String arguments into pooled RoomSQLiteQuery statements and walk a cursor. Rows are
 * mapped either to full GroupMemberNew objects or to five-field GroupMemberItem objects. Most
 * reads skip rows whose operator_type is 2; getCurrGroupMembersIgnoreDelete does not.
 * getBkVerifyGroupMemberList alone is deferred through an RxJava Single; every other read runs at
 * once on the calling thread.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import com.belnerel.bk.bean.db.GroupMemberItem;
import com.belnerel.bk.db.table.GroupMemberNew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupMemberNewDao_Impl extends GroupMemberNewDao {
  private final RoomDatabase __db;

  // Placeholder order here must match the column list in createQuery; bind fills positions 1 to 13
  // in that order.
  private final EntityInsertionAdapter<GroupMemberNew> __insertionAdapterOfGroupMemberNew;

  private final EntityDeletionOrUpdateAdapter<GroupMemberNew> __updateAdapterOfGroupMemberNew;

  public GroupMemberNewDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupMemberNew = new EntityInsertionAdapter<GroupMemberNew>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint violation on this row, such as a key that already exists,
        // throws instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `bk_group_member_new` (`group_member_id`,`group_id`,`member_id`,`member_icon`,`member_name`,`has_bk_authority`,`query_other_member_trade`,`update_other_member_trade`,`bk_verify`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMemberNew value) {
        // Each nullable String is bound as SQL NULL when absent. Only the String columns get this
        // check, because the other columns come from primitive getters.
        if (value.getGroupMemberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupMemberId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGroupId());
        }
        if (value.getMemberId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMemberId());
        }
        if (value.getMemberIcon() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMemberIcon());
        }
        if (value.getMemberName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMemberName());
        }
        // The four flag columns are ints on the entity and are widened to long by bindLong; no
        // range check is made.
        stmt.bindLong(6, value.getHasBkAuthority());
        stmt.bindLong(7, value.getQueryOtherMemberTrade());
        stmt.bindLong(8, value.getUpdateOtherMemberTrade());
        stmt.bindLong(9, value.getBkVerify());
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
    this.__updateAdapterOfGroupMemberNew = new EntityDeletionOrUpdateAdapter<GroupMemberNew>(__db) {
      @Override
      public String createQuery() {
        // Every column, including the key, is in the SET list, and the WHERE clause matches on
        // group_member_id. Example: for an entity whose id is m1, placeholders 1 to 13 take its
        // fields and placeholder 14 takes m1, so only the row keyed m1 is overwritten.
        return "UPDATE OR ABORT `bk_group_member_new` SET `group_member_id` = ?,`group_id` = ?,`member_id` = ?,`member_icon` = ?,`member_name` = ?,`has_bk_authority` = ?,`query_other_member_trade` = ?,`update_other_member_trade` = ?,`bk_verify` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `group_member_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMemberNew value) {
        if (value.getGroupMemberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupMemberId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGroupId());
        }
        if (value.getMemberId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMemberId());
        }
        if (value.getMemberIcon() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMemberIcon());
        }
        if (value.getMemberName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMemberName());
        }
        stmt.bindLong(6, value.getHasBkAuthority());
        stmt.bindLong(7, value.getQueryOtherMemberTrade());
        stmt.bindLong(8, value.getUpdateOtherMemberTrade());
        stmt.bindLong(9, value.getBkVerify());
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
        // Placeholder 14 is the WHERE key. If it is null, NULL is bound, group_member_id = NULL is
        // never true, and no row changes.
        if (value.getGroupMemberId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getGroupMemberId());
        }
      }
    };
  }

  // The list is empty because every column is a String or an integer that Room binds directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final GroupMemberNew groupMemberNew) {
    // Throws if called from within a suspending Room transaction, since this call blocks.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupMemberNew.insert(groupMemberNew);
      // Marks success only after insert returns. An exception skips this line, so endTransaction
      // rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final GroupMemberNew groupMemberNew) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The changed-row count from handle is ignored. Updating a row that does not exist succeeds
      // without changing anything.
      __updateAdapterOfGroupMemberNew.handle(groupMemberNew);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Unlike the other reads, this one does not touch the database when called. It only binds the
  // argument and returns a Single; the query runs each time that Single is subscribed, on whatever
  // thread the subscriber uses. It omits the suspending-transaction check made by the blocking
  // reads.
  @Override
  public Single<List<GroupMemberItem>> getBkVerifyGroupMemberList(final String groupId) {
    // Selects members of one group whose bk_verify is 1 and whose operator_type is not 2, ordered
    // by add_time. Only five columns are projected, and they match the setters used in the loop
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select group_id,member_id,member_name,member_icon,has_bk_authority from bk_group_member_new \n        where group_id = ? and operator_type != 2 and bk_verify = 1\n        order by add_time\n        ", 1);
    int _argIndex = 1;
    // A null groupId binds NULL, which no row's group_id equals, so the Single then emits an empty
    // list.
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // createSingle wraps the Callable, so its body runs at subscription time. A failure inside the
    // body reaches the subscriber as an error rather than being thrown from this method.
    return RxRoom.createSingle(new Callable<List<GroupMemberItem>>() {
      @Override
      public List<GroupMemberItem> call() throws Exception {
        // The cursor is opened inside call rather than in the outer method, so a Single that is
        // never subscribed never opens one.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, before the loop. getColumnIndexOrThrow
          // throws if the projection lacks a name, so a change to the SELECT list must keep these
          // five columns.
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
          final int _cursorIndexOfMemberName = CursorUtil.getColumnIndexOrThrow(_cursor, "member_name");
          final int _cursorIndexOfMemberIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "member_icon");
          final int _cursorIndexOfHasBkAuthority = CursorUtil.getColumnIndexOrThrow(_cursor, "has_bk_authority");
          // The list is presized to the row count. A query with no rows returns an empty list,
          // never null, so the Single always emits a value.
          final List<GroupMemberItem> _result = new ArrayList<GroupMemberItem>(_cursor.getCount());
          // A fresh cursor sits before its first row, so moveToNext visits every row exactly once
          // and returns false after the last.
          while(_cursor.moveToNext()) {
            final GroupMemberItem _item;
            // GroupMemberItem has a no-argument constructor and is filled through setters, field
            // by field, in projection order.
            _item = new GroupMemberItem();
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            _item.setGroupId(_tmpGroupId);
            final String _tmpMemberId;
            if (_cursor.isNull(_cursorIndexOfMemberId)) {
              _tmpMemberId = null;
            } else {
              _tmpMemberId = _cursor.getString(_cursorIndexOfMemberId);
            }
            _item.setMemberId(_tmpMemberId);
            final String _tmpMemberName;
            if (_cursor.isNull(_cursorIndexOfMemberName)) {
              _tmpMemberName = null;
            } else {
              _tmpMemberName = _cursor.getString(_cursorIndexOfMemberName);
            }
            _item.setMemberName(_tmpMemberName);
            final String _tmpMemberIcon;
            if (_cursor.isNull(_cursorIndexOfMemberIcon)) {
              _tmpMemberIcon = null;
            } else {
              _tmpMemberIcon = _cursor.getString(_cursorIndexOfMemberIcon);
            }
            _item.setMemberIcon(_tmpMemberIcon);
            final int _tmpHasBkAuthority;
            // has_bk_authority is read straight as an int, with no null check like the String
            // columns get.
            _tmpHasBkAuthority = _cursor.getInt(_cursorIndexOfHasBkAuthority);
            _item.setHasBkAuthority(_tmpHasBkAuthority);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if mapping throws. The statement is not released here, so
          // the same Single can be subscribed again and rerun it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is returned to Room only when this Callable is finalized, that is,
        // once the Single and its Callable can no longer be reached.
        _statement.release();
      }
    });
  }

  // Runs at once on the caller's thread and returns the first matching row as a GroupMemberNew, or
  // null when none matches.
  @Override
  public GroupMemberNew getCurrGroupMember(final String groupId, final String memberId) {
    // Both group and member must match, and rows with operator_type 2 are left out. There is no
    // ORDER BY, so if several rows match, the query does not fix which one comes first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from bk_group_member_new where group_id = ? and member_id = ? and operator_type !=  2 ", 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // The second placeholder takes memberId. A null on either argument binds NULL, so the lookup
    // finds nothing and returns null.
    _argIndex = 2;
    if (memberId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, memberId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // SELECT * yields all 13 columns. Each index is found by name, so the result does not depend
      // on the physical column order in the table.
      final int _cursorIndexOfGroupMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_member_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfMemberIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "member_icon");
      final int _cursorIndexOfMemberName = CursorUtil.getColumnIndexOrThrow(_cursor, "member_name");
      final int _cursorIndexOfHasBkAuthority = CursorUtil.getColumnIndexOrThrow(_cursor, "has_bk_authority");
      final int _cursorIndexOfQueryOtherMemberTrade = CursorUtil.getColumnIndexOrThrow(_cursor, "query_other_member_trade");
      final int _cursorIndexOfUpdateOtherMemberTrade = CursorUtil.getColumnIndexOrThrow(_cursor, "update_other_member_trade");
      final int _cursorIndexOfBkVerify = CursorUtil.getColumnIndexOrThrow(_cursor, "bk_verify");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final GroupMemberNew _result;
      // moveToFirst returns false on an empty cursor, which is how the no-match case becomes null.
      // Any rows after the first are never read.
      if (_cursor.moveToFirst()) {
        final String _tmpGroupMemberId;
        if (_cursor.isNull(_cursorIndexOfGroupMemberId)) {
          _tmpGroupMemberId = null;
        } else {
          _tmpGroupMemberId = _cursor.getString(_cursorIndexOfGroupMemberId);
        }
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final String _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getString(_cursorIndexOfMemberId);
        }
        final String _tmpMemberIcon;
        if (_cursor.isNull(_cursorIndexOfMemberIcon)) {
          _tmpMemberIcon = null;
        } else {
          _tmpMemberIcon = _cursor.getString(_cursorIndexOfMemberIcon);
        }
        final String _tmpMemberName;
        if (_cursor.isNull(_cursorIndexOfMemberName)) {
          _tmpMemberName = null;
        } else {
          _tmpMemberName = _cursor.getString(_cursorIndexOfMemberName);
        }
        // The four flags, version and operator_type are read as primitives; only the String
        // columns are checked for NULL.
        final int _tmpHasBkAuthority;
        _tmpHasBkAuthority = _cursor.getInt(_cursorIndexOfHasBkAuthority);
        final int _tmpQueryOtherMemberTrade;
        _tmpQueryOtherMemberTrade = _cursor.getInt(_cursorIndexOfQueryOtherMemberTrade);
        final int _tmpUpdateOtherMemberTrade;
        _tmpUpdateOtherMemberTrade = _cursor.getInt(_cursorIndexOfUpdateOtherMemberTrade);
        final int _tmpBkVerify;
        _tmpBkVerify = _cursor.getInt(_cursorIndexOfBkVerify);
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
        // Arguments are passed by position, with member_icon before member_name. Swapping two of
        // the String arguments would still compile but would put values in the wrong fields.
        _result = new GroupMemberNew(_tmpGroupMemberId,_tmpGroupId,_tmpMemberId,_tmpMemberIcon,_tmpMemberName,_tmpHasBkAuthority,_tmpQueryOtherMemberTrade,_tmpUpdateOtherMemberTrade,_tmpBkVerify,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and then the statement is released right away. Unlike the Single
      // read, this statement will not be run again.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row of the group, including those with operator_type 2, in the order the
  // database yields them. A null or unknown groupId gives an empty list.
  @Override
  public List<GroupMemberNew> getCurrGroupMembersIgnoreDelete(final String groupId) {
    // This is the only query here with no operator_type filter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from bk_group_member_new where group_id = ? ", 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGroupMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_member_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfMemberIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "member_icon");
      final int _cursorIndexOfMemberName = CursorUtil.getColumnIndexOrThrow(_cursor, "member_name");
      final int _cursorIndexOfHasBkAuthority = CursorUtil.getColumnIndexOrThrow(_cursor, "has_bk_authority");
      final int _cursorIndexOfQueryOtherMemberTrade = CursorUtil.getColumnIndexOrThrow(_cursor, "query_other_member_trade");
      final int _cursorIndexOfUpdateOtherMemberTrade = CursorUtil.getColumnIndexOrThrow(_cursor, "update_other_member_trade");
      final int _cursorIndexOfBkVerify = CursorUtil.getColumnIndexOrThrow(_cursor, "bk_verify");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      // An empty result still yields an empty list, never null.
      final List<GroupMemberNew> _result = new ArrayList<GroupMemberNew>(_cursor.getCount());
      // Each row becomes a new GroupMemberNew; rows are not merged, so repeated member ids stay as
      // separate entries.
      while(_cursor.moveToNext()) {
        final GroupMemberNew _item;
        final String _tmpGroupMemberId;
        if (_cursor.isNull(_cursorIndexOfGroupMemberId)) {
          _tmpGroupMemberId = null;
        } else {
          _tmpGroupMemberId = _cursor.getString(_cursorIndexOfGroupMemberId);
        }
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final String _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getString(_cursorIndexOfMemberId);
        }
        final String _tmpMemberIcon;
        if (_cursor.isNull(_cursorIndexOfMemberIcon)) {
          _tmpMemberIcon = null;
        } else {
          _tmpMemberIcon = _cursor.getString(_cursorIndexOfMemberIcon);
        }
        final String _tmpMemberName;
        if (_cursor.isNull(_cursorIndexOfMemberName)) {
          _tmpMemberName = null;
        } else {
          _tmpMemberName = _cursor.getString(_cursorIndexOfMemberName);
        }
        final int _tmpHasBkAuthority;
        _tmpHasBkAuthority = _cursor.getInt(_cursorIndexOfHasBkAuthority);
        final int _tmpQueryOtherMemberTrade;
        _tmpQueryOtherMemberTrade = _cursor.getInt(_cursorIndexOfQueryOtherMemberTrade);
        final int _tmpUpdateOtherMemberTrade;
        _tmpUpdateOtherMemberTrade = _cursor.getInt(_cursorIndexOfUpdateOtherMemberTrade);
        final int _tmpBkVerify;
        _tmpBkVerify = _cursor.getInt(_cursorIndexOfBkVerify);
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
        // Same positional constructor call as in the single-row reads; the argument order must
        // track the constructor's parameter order.
        _item = new GroupMemberNew(_tmpGroupMemberId,_tmpGroupId,_tmpMemberId,_tmpMemberIcon,_tmpMemberName,_tmpHasBkAuthority,_tmpQueryOtherMemberTrade,_tmpUpdateOtherMemberTrade,_tmpBkVerify,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The finally block releases both resources whether the loop finishes or throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Runs the same SQL with the same bindings and mapping as getCurrGroupMember. For the same
  // arguments it returns the same row, or null.
  @Override
  public GroupMemberNew getGroupMember(final String groupId, final String memberId) {
    // Both group_id and member_id must match, rows with operator_type 2 are excluded, and only the
    // first row is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from bk_group_member_new where group_id = ? and member_id = ? and operator_type !=  2 ", 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (memberId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, memberId);
    }
    // Checks the suspending-transaction case before the blocking query runs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGroupMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_member_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfMemberIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "member_icon");
      final int _cursorIndexOfMemberName = CursorUtil.getColumnIndexOrThrow(_cursor, "member_name");
      final int _cursorIndexOfHasBkAuthority = CursorUtil.getColumnIndexOrThrow(_cursor, "has_bk_authority");
      final int _cursorIndexOfQueryOtherMemberTrade = CursorUtil.getColumnIndexOrThrow(_cursor, "query_other_member_trade");
      final int _cursorIndexOfUpdateOtherMemberTrade = CursorUtil.getColumnIndexOrThrow(_cursor, "update_other_member_trade");
      final int _cursorIndexOfBkVerify = CursorUtil.getColumnIndexOrThrow(_cursor, "bk_verify");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final GroupMemberNew _result;
      // An empty cursor leaves moveToFirst false, which gives the null result below.
      if (_cursor.moveToFirst()) {
        final String _tmpGroupMemberId;
        if (_cursor.isNull(_cursorIndexOfGroupMemberId)) {
          _tmpGroupMemberId = null;
        } else {
          _tmpGroupMemberId = _cursor.getString(_cursorIndexOfGroupMemberId);
        }
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final String _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getString(_cursorIndexOfMemberId);
        }
        final String _tmpMemberIcon;
        if (_cursor.isNull(_cursorIndexOfMemberIcon)) {
          _tmpMemberIcon = null;
        } else {
          _tmpMemberIcon = _cursor.getString(_cursorIndexOfMemberIcon);
        }
        final String _tmpMemberName;
        if (_cursor.isNull(_cursorIndexOfMemberName)) {
          _tmpMemberName = null;
        } else {
          _tmpMemberName = _cursor.getString(_cursorIndexOfMemberName);
        }
        final int _tmpHasBkAuthority;
        _tmpHasBkAuthority = _cursor.getInt(_cursorIndexOfHasBkAuthority);
        final int _tmpQueryOtherMemberTrade;
        _tmpQueryOtherMemberTrade = _cursor.getInt(_cursorIndexOfQueryOtherMemberTrade);
        final int _tmpUpdateOtherMemberTrade;
        _tmpUpdateOtherMemberTrade = _cursor.getInt(_cursorIndexOfUpdateOtherMemberTrade);
        final int _tmpBkVerify;
        _tmpBkVerify = _cursor.getInt(_cursorIndexOfBkVerify);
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
        // Built through the 13-argument constructor, unlike GroupMemberItem, which is filled
        // through setters.
        _result = new GroupMemberNew(_tmpGroupMemberId,_tmpGroupId,_tmpMemberId,_tmpMemberIcon,_tmpMemberName,_tmpHasBkAuthority,_tmpQueryOtherMemberTrade,_tmpUpdateOtherMemberTrade,_tmpBkVerify,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one member across all groups, leaving out rows with operator_type 2. The list is
  // empty when nothing matches or memberId is null.
  @Override
  public List<GroupMemberNew> getGroupMemberByMemberId(final String memberId) {
    // No group filter and no ORDER BY, so the list holds one entry per matching row, in the order
    // the database returns them.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from bk_group_member_new where member_id = ? and operator_type !=  2 ", 1);
    int _argIndex = 1;
    if (memberId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, memberId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGroupMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_member_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfMemberIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "member_icon");
      final int _cursorIndexOfMemberName = CursorUtil.getColumnIndexOrThrow(_cursor, "member_name");
      final int _cursorIndexOfHasBkAuthority = CursorUtil.getColumnIndexOrThrow(_cursor, "has_bk_authority");
      final int _cursorIndexOfQueryOtherMemberTrade = CursorUtil.getColumnIndexOrThrow(_cursor, "query_other_member_trade");
      final int _cursorIndexOfUpdateOtherMemberTrade = CursorUtil.getColumnIndexOrThrow(_cursor, "update_other_member_trade");
      final int _cursorIndexOfBkVerify = CursorUtil.getColumnIndexOrThrow(_cursor, "bk_verify");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      // Sized from the cursor's row count; an empty cursor gives an empty list.
      final List<GroupMemberNew> _result = new ArrayList<GroupMemberNew>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberNew _item;
        final String _tmpGroupMemberId;
        if (_cursor.isNull(_cursorIndexOfGroupMemberId)) {
          _tmpGroupMemberId = null;
        } else {
          _tmpGroupMemberId = _cursor.getString(_cursorIndexOfGroupMemberId);
        }
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final String _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getString(_cursorIndexOfMemberId);
        }
        final String _tmpMemberIcon;
        if (_cursor.isNull(_cursorIndexOfMemberIcon)) {
          _tmpMemberIcon = null;
        } else {
          _tmpMemberIcon = _cursor.getString(_cursorIndexOfMemberIcon);
        }
        final String _tmpMemberName;
        if (_cursor.isNull(_cursorIndexOfMemberName)) {
          _tmpMemberName = null;
        } else {
          _tmpMemberName = _cursor.getString(_cursorIndexOfMemberName);
        }
        final int _tmpHasBkAuthority;
        _tmpHasBkAuthority = _cursor.getInt(_cursorIndexOfHasBkAuthority);
        final int _tmpQueryOtherMemberTrade;
        _tmpQueryOtherMemberTrade = _cursor.getInt(_cursorIndexOfQueryOtherMemberTrade);
        final int _tmpUpdateOtherMemberTrade;
        _tmpUpdateOtherMemberTrade = _cursor.getInt(_cursorIndexOfUpdateOtherMemberTrade);
        final int _tmpBkVerify;
        _tmpBkVerify = _cursor.getInt(_cursorIndexOfBkVerify);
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
        // The mapping matches the other full-row reads; a change to the entity's constructor must
        // be made in each of them.
        _item = new GroupMemberNew(_tmpGroupMemberId,_tmpGroupId,_tmpMemberId,_tmpMemberIcon,_tmpMemberName,_tmpHasBkAuthority,_tmpQueryOtherMemberTrade,_tmpUpdateOtherMemberTrade,_tmpBkVerify,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both the cursor and the statement are released before the list is returned.
      _cursor.close();
      _statement.release();
    }
  }

  // Same projection, ordering and mapping as getBkVerifyGroupMemberList, but without the bk_verify
  // = 1 condition. It runs at once on the caller's thread instead of through a Single.
  @Override
  public List<GroupMemberItem> getGroupMemberList(final String groupId) {
    // Only five columns are selected, ordered by add_time, with rows of operator_type 2 excluded.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select group_id,member_id,member_name,member_icon,has_bk_authority from bk_group_member_new \n        where group_id = ? and operator_type != 2\n        order by add_time\n        ", 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // The blocking-call check sits after binding and before the query opens a cursor.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfMemberName = CursorUtil.getColumnIndexOrThrow(_cursor, "member_name");
      final int _cursorIndexOfMemberIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "member_icon");
      // Each name must appear in the SELECT list, or getColumnIndexOrThrow throws before any row
      // is read.
      final int _cursorIndexOfHasBkAuthority = CursorUtil.getColumnIndexOrThrow(_cursor, "has_bk_authority");
      final List<GroupMemberItem> _result = new ArrayList<GroupMemberItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberItem _item;
        // A fresh GroupMemberItem is made per row, so the entries in the list never share state.
        _item = new GroupMemberItem();
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        _item.setGroupId(_tmpGroupId);
        final String _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getString(_cursorIndexOfMemberId);
        }
        _item.setMemberId(_tmpMemberId);
        final String _tmpMemberName;
        if (_cursor.isNull(_cursorIndexOfMemberName)) {
          _tmpMemberName = null;
        } else {
          _tmpMemberName = _cursor.getString(_cursorIndexOfMemberName);
        }
        _item.setMemberName(_tmpMemberName);
        final String _tmpMemberIcon;
        if (_cursor.isNull(_cursorIndexOfMemberIcon)) {
          _tmpMemberIcon = null;
        } else {
          _tmpMemberIcon = _cursor.getString(_cursorIndexOfMemberIcon);
        }
        _item.setMemberIcon(_tmpMemberIcon);
        final int _tmpHasBkAuthority;
        // has_bk_authority is copied as an int; the other four fields are nullable Strings.
        _tmpHasBkAuthority = _cursor.getInt(_cursorIndexOfHasBkAuthority);
        _item.setHasBkAuthority(_tmpHasBkAuthority);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The statement is released here, right after the cursor is closed, because this read will
      // not run again.
      _cursor.close();
      _statement.release();
    }
  }
}
