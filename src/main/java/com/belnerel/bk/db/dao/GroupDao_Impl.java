/*
 * Reads and writes bk_group rows as Group objects through Room. Writes go through two prebuilt
 * adapters, each run inside its own transaction. Reads bind their arguments to a pooled
 * RoomSQLiteQuery and turn each cursor row into a Group with __entityCursorConverterGroup.
 * getGroupById runs at once on the caller's thread and frees its statement before returning.
 * getCurrUserGroups only binds its statement and defers the query to an RxJava Single, holding the
 * statement until the callable is finalized.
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
import com.belnerel.bk.db.table.Group;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for bk_group. Reads leave out deleted groups (operator_type 2).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDao_Impl extends GroupDao {
  private final RoomDatabase __db;

  // Built once per DAO and reused for every insert. Because the SQL uses OR ABORT, a row whose
  // group_id already exists fails with a constraint error instead of replacing the stored row.
  private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

  // The same Group supplies both the new values and the WHERE key, so an update can never move a
  // row to a different group_id. A Group with no stored row changes nothing and raises no error.
  private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indexes 1 to 7 in bind below, so the two lists must
        // stay in step.
        return "INSERT OR ABORT INTO `bk_group` (`group_id`,`group_name`,`admin_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        if (value.getGroupId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupId());
        }
        if (value.getGroupName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGroupName());
        }
        if (value.getAdminId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAdminId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUpdateTime());
        }
        // version and operator_type come from primitive getters, so they are bound without a null
        // check.
        stmt.bindLong(6, value.getVersion());
        stmt.bindLong(7, value.getOperatorType());
      }
    };
    this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `bk_group` SET `group_id` = ?,`group_name` = ?,`admin_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `group_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        if (value.getGroupId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupId());
        }
        if (value.getGroupName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGroupName());
        }
        if (value.getAdminId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAdminId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUpdateTime());
        }
        stmt.bindLong(6, value.getVersion());
        stmt.bindLong(7, value.getOperatorType());
        // Placeholder 8 is the WHERE group_id, bound from the same getter as placeholder 1.
        if (value.getGroupId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGroupId());
        }
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
  // back.
  @Override
  public void insert(final Group group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroup.insert(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<Group>> getCurrUserGroups(final String userId) {
    // Lists the groups the given user belongs to, oldest add_time first. A group appears only when
    // neither its membership row nor the group itself is marked deleted (operator_type 2).
    final String _sql = "select g.* from bk_group g inner join bk_group_member_new m on g.group_id = m.group_id where m.member_id = ? and m.operator_type != 2 and g.operator_type != 2 order by g.add_time asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // The query does not run here. It runs on each subscription, on the subscribing thread, and no
    // match emits an empty list rather than an error.
    return RxRoom.createSingle(new Callable<List<Group>>() {
      @Override
      public List<Group> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The count only presizes the list; rows are added as the cursor advances.
          final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterGroup(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when the callable is garbage collected, because every
      // subscription reuses the same bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Group getGroupById(final String groupId) {
    // A deleted group returns null just like a missing one.
    final String _sql = "select * from bk_group where group_id = ? and operator_type != 2";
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
      final Group _result;
      // Only the first row is read, and any further rows with the same group_id are ignored.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterGroup(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Matches the row by group_id. The count of changed rows is dropped, so updating an absent group
  // is silent.
  @Override
  public void update(final Group group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfGroup.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Column indexes are looked up by name for every row, so the converter serves both select * and
  // the joined g.* query. A missing column makes getColumnIndexOrThrow throw
  // IllegalArgumentException.
  private Group __entityCursorConverterGroup(Cursor _cursor) {
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
    final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
    final int _cursorIndexOfAdminId = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_id");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final String _tmpGroupId;
    if (_cursor.isNull(_cursorIndexOfGroupId)) {
      _tmpGroupId = null;
    } else {
      _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
    }
    final String _tmpGroupName;
    if (_cursor.isNull(_cursorIndexOfGroupName)) {
      _tmpGroupName = null;
    } else {
      _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
    }
    final String _tmpAdminId;
    if (_cursor.isNull(_cursorIndexOfAdminId)) {
      _tmpAdminId = null;
    } else {
      _tmpAdminId = _cursor.getString(_cursorIndexOfAdminId);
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
    return new Group(_tmpGroupId,_tmpGroupName,_tmpAdminId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
  }
}
