/*
 * Inserts and updates GroupMember rows in the bk_group_member table through Room. The constructor
 * builds two statement adapters on the shared RoomDatabase. One adapter writes all eight columns
 * with an INSERT. The other rewrites all eight columns with an UPDATE whose rows are matched by
 * group_id. insert and update each run a single adapter call inside a transaction of their own, so
 * an exception leaves the table as it was before the call.
 */
package com.belnerel.bk.db.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import com.belnerel.bk.db.table.GroupMember;

import java.util.Collections;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupMemberDao_Impl extends GroupMemberDao {
  private final RoomDatabase __db;

  // Compiled once per DAO and reused; bind fills the eight placeholders in the same column order
  // as the INSERT text.
  private final EntityInsertionAdapter<GroupMember> __insertionAdapterOfGroupMember;

  private final EntityDeletionOrUpdateAdapter<GroupMember> __updateAdapterOfGroupMember;

  public GroupMemberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupMember = new EntityInsertionAdapter<GroupMember>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint violation on this row aborts the statement and throws,
        // rather than replacing or skipping the row.
        return "INSERT OR ABORT INTO `bk_group_member` (`group_id`,`member_id`,`member_icon`,`member_name`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMember value) {
        // Each nullable String goes to bindNull instead of bindString, so a missing value is
        // stored as SQL NULL. version and operator_type come from primitive getters and are always
        // bound as integers.
        if (value.getGroupId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupId());
        }
        if (value.getMemberId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMemberId());
        }
        if (value.getMemberIcon() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMemberIcon());
        }
        if (value.getMemberName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMemberName());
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
    this.__updateAdapterOfGroupMember = new EntityDeletionOrUpdateAdapter<GroupMember>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by group_id alone, and group_id is also in the SET list, so the key
        // column is written back with the same value it was matched on.
        return "UPDATE OR ABORT `bk_group_member` SET `group_id` = ?,`member_id` = ?,`member_icon` = ?,`member_name` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `group_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMember value) {
        if (value.getGroupId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupId());
        }
        if (value.getMemberId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMemberId());
        }
        if (value.getMemberIcon() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMemberIcon());
        }
        if (value.getMemberName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMemberName());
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
        // Placeholder 9 feeds the WHERE clause. A null group id binds NULL here, and group_id =
        // NULL is never true in SQL, so such an update changes no rows.
        if (value.getGroupId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getGroupId());
        }
      }
    };
  }

  // The list is empty because every column maps directly to a String or an integer, so no type
  // converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final GroupMember groupMember) {
    // Room throws here if this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupMember.insert(groupMember);
      // Reached only if insert returned normally. Otherwise endTransaction in the finally block
      // runs without a success mark and the write is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final GroupMember groupMember) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, and this method discards it. An update that
      // matches no row therefore completes without any error.
      __updateAdapterOfGroupMember.handle(groupMember);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
