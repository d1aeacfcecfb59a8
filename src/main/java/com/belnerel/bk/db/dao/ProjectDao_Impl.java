/*
 * Stores and queries bk_project rows as Project objects through Room. Inserts and updates go
 * through two prebuilt adapters, each inside a transaction, and restore runs a hand-written UPDATE
 * that clears the deleted mark. Single-returning reads only bind their arguments and defer the
 * query to subscription, keeping the pooled statement until the callable is finalized. The int-
 * and Project-returning reads run at once on the caller's thread and release the statement before
 * returning. Every Project handed out is built by __entityCursorConverterProject.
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
import com.belnerel.bk.db.table.Project;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for bk_project. Reads leave out deleted rows (operator_type 2) unless they ask for them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProjectDao_Impl extends ProjectDao {
  // The database every method runs on; both adapters and all statements are bound to it.
  private final RoomDatabase __db;

  // Reused for every insert. OR ABORT makes an existing project_id fail with a constraint error
  // rather than overwrite the stored row.
  private final EntityInsertionAdapter<Project> __insertionAdapterOfProject;

  // Takes both the SET values and the WHERE key from the same Project, so project_id can never be
  // changed through this adapter.
  private final EntityDeletionOrUpdateAdapter<Project> __updateAdapterOfProject;

  public ProjectDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProject = new EntityInsertionAdapter<Project>(__db) {
      @Override
      public String createQuery() {
        // The 13 columns listed fix bind indexes 1 to 13 in bind below, and the update adapter
        // follows the same order.
        return "INSERT OR ABORT INTO `bk_project` (`project_id`,`project_name`,`project_state`,`cover`,`memo`,`order_num`,`book_set_id`,`group_id`,`user_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Project value) {
        if (value.getProjectId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProjectId());
        }
        if (value.getProjectName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProjectName());
        }
        // project_state, order_num, version and operator_type come from primitive getters and are
        // bound with no null check.
        stmt.bindLong(3, value.getProjectState());
        if (value.getCover() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCover());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMemo());
        }
        stmt.bindLong(6, value.getOrderNum());
        if (value.getBookSetId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBookSetId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGroupId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUserId());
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
    this.__updateAdapterOfProject = new EntityDeletionOrUpdateAdapter<Project>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `bk_project` SET `project_id` = ?,`project_name` = ?,`project_state` = ?,`cover` = ?,`memo` = ?,`order_num` = ?,`book_set_id` = ?,`group_id` = ?,`user_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `project_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Project value) {
        if (value.getProjectId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProjectId());
        }
        if (value.getProjectName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProjectName());
        }
        stmt.bindLong(3, value.getProjectState());
        if (value.getCover() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCover());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMemo());
        }
        stmt.bindLong(6, value.getOrderNum());
        if (value.getBookSetId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBookSetId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGroupId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUserId());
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
        // Placeholder 14 is the WHERE project_id, read from the same getter as placeholder 1.
        if (value.getProjectId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getProjectId());
        }
      }
    };
  }

  // No converters are needed, because every column is a string or an integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // An exception during the insert skips setTransactionSuccessful, so endTransaction rolls the row
  // back.
  @Override
  public void insert(final Project project) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfProject.insert(project);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The changed-row count is dropped, so a project whose id is not stored is skipped without
  // error.
  @Override
  public void update(final Project project) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfProject.handle(project);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All projects are written in one transaction, so one failing row rolls back the whole list. An
  // empty list simply commits an empty transaction.
  @Override
  public void update(final List<Project> projectList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfProject.handleMultiple(projectList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Unlike the other single-row reads, this one has no operator_type filter, so a deleted project
  // is still returned.
  @Override
  public Single<Project> queryForProjectId(final String projectId) {
    final String _sql = "select * from bk_project where project_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (projectId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, projectId);
    }
    // No database work happens here. The Callable runs the query each time the Single is
    // subscribed, on the subscribing thread.
    return RxRoom.createSingle(new Callable<Project>() {
      @Override
      public Project call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Project _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverterProject(_cursor);
          } else {
            _result = null;
          }
          // An absent row is reported as EmptyResultSetException, which reaches the subscriber
          // through onError rather than as a null value.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Release waits for garbage collection of the callable because repeated subscriptions reuse
      // the bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Sorts by order_num ascending, then newest add_time first. For example, a (order 1, added 5), b
  // (order 1, added 9) and c (order 2, added 1) come back as b, a, c.
  @Override
  public Single<List<Project>> getProjectsInBookSet(final String groupId, final String bookSetId) {
    final String _sql = "select * from bk_project where group_id = ? and book_set_id = ? and operator_type != 2 order by order_num asc, add_time desc";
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
    return RxRoom.createSingle(new Callable<List<Project>>() {
      @Override
      public List<Project> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Rows are appended in the SQL's order; no match gives an empty list, not an error.
          final List<Project> _result = new ArrayList<Project>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterProject(_cursor));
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

  // Narrows the list to one project_state and sorts only by add_time descending, so order_num
  // plays no part here.
  @Override
  public Single<List<Project>> getProjectsWithStatusInBookSet(final String groupId, final String bookSetId, final int projectState) {
    final String _sql = "select * from bk_project where group_id = ? and book_set_id = ? and project_state = ? and operator_type != 2 order by add_time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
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
    // projectState is a primitive int and is bound as a long with no null case.
    _statement.bindLong(_argIndex, projectState);
    return RxRoom.createSingle(new Callable<List<Project>>() {
      @Override
      public List<Project> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Project> _result = new ArrayList<Project>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterProject(_cursor));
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

  // Covers every book set of the group, with the same deleted filter and order as the book-set
  // reads but without a book_set_id condition.
  @Override
  public Single<List<Project>> queryAllProject(final String groupId) {
    final String _sql = "select * from bk_project where group_id = ? and operator_type != 2 order by order_num asc, add_time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return RxRoom.createSingle(new Callable<List<Project>>() {
      @Override
      public List<Project> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Project> _result = new ArrayList<Project>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterProject(_cursor));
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

  // Runs the same SQL as getProjectsInBookSet, so both return the same rows in the same order.
  @Override
  public Single<List<Project>> queryAllProjectInBookSet(final String groupId, final String bookSetId) {
    final String _sql = "select * from bk_project where group_id = ? and book_set_id = ? and operator_type != 2 order by order_num asc, add_time desc";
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
    return RxRoom.createSingle(new Callable<List<Project>>() {
      @Override
      public List<Project> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Project> _result = new ArrayList<Project>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverterProject(_cursor));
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

  // Only rows with project_state 1 count. The query has neither a group_id nor an operator_type
  // condition, so deleted projects still raise the maximum.
  @Override
  public int getMaxOrder(final String bookSetId) {
    final String _sql = "select max(order_num) from bk_project where book_set_id = ? and project_state = 1";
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
      final int _result;
      // An aggregate without GROUP BY always yields one row, so moveToFirst succeeds even when
      // nothing matches. The else branch is then not reached, and the value comes from reading a
      // NULL column with getInt.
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
  public Project querySameNameProject(final String groupId, final String bookSetId, final String name, final String projectId) {
    // Numbered placeholders let the SQL use the arguments in any order, so groupId binds ?1
    // although its condition comes last. The join keeps only projects with at least one bk_trade
    // row of trade_type 1, and excluding ?4 stops a project from matching its own name.
    final String _sql = "select p.* from bk_project p inner join bk_trade t on p.project_id = t.project_id where p.book_set_id = ?2 and t.trade_type = 1 and p.project_name = ?3 and p.project_id != ?4 and p.group_id = ?1";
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
    if (projectId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, projectId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Project _result;
      // A project with several matching trades appears once per trade, but only the first row is
      // used.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterProject(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The reverse of the usual filter: only a project marked deleted (operator_type 2) is returned,
  // otherwise null.
  @Override
  public Project queryDeleteProjectById(final String projectId) {
    final String _sql = "select * from bk_project where project_id = ? and operator_type = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (projectId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, projectId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Project _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverterProject(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Clears the deleted mark by setting operator_type to 1 and stamps the given version and
  // update_time. The row changes only if both project_id and user_id match, and a mismatch changes
  // nothing and raises no error.
  @Override
  public void restore(final String projectId, final long version, final String updateTime, final String userId) {
    __db.assertNotSuspendingTransaction();
    final String _sql = "update bk_project set operator_type = 1,version = ?2,update_time = ?3 where project_id = ?1 and user_id = ?4";
    // compileStatement builds a fresh statement on each call instead of drawing one from the
    // RoomSQLiteQuery pool.
    final SupportSQLiteStatement _statement = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (projectId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, projectId);
    }
    // Bind indexes follow the placeholder numbers, not the order of parameters in the SQL text:
    // version is ?2 although ?1 (project_id) appears later in the WHERE clause.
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
    // Arguments are bound before the transaction starts, and only the execution itself runs inside
    // it.
    __db.beginTransaction();
    try {
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Reads the row at the cursor's current position. Column indexes are looked up by name each
  // time, so it serves both select * and the joined p.* query, and a missing column throws
  // IllegalArgumentException.
  private Project __entityCursorConverterProject(Cursor _cursor) {
    final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
    final int _cursorIndexOfProjectName = CursorUtil.getColumnIndexOrThrow(_cursor, "project_name");
    final int _cursorIndexOfProjectState = CursorUtil.getColumnIndexOrThrow(_cursor, "project_state");
    final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
    final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
    final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "order_num");
    final int _cursorIndexOfBookSetId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_set_id");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final String _tmpProjectId;
    if (_cursor.isNull(_cursorIndexOfProjectId)) {
      _tmpProjectId = null;
    } else {
      _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
    }
    final String _tmpProjectName;
    if (_cursor.isNull(_cursorIndexOfProjectName)) {
      _tmpProjectName = null;
    } else {
      _tmpProjectName = _cursor.getString(_cursorIndexOfProjectName);
    }
    final int _tmpProjectState;
    // The four primitive columns are read with getInt or getLong and skip the isNull check used
    // for the text columns.
    _tmpProjectState = _cursor.getInt(_cursorIndexOfProjectState);
    final String _tmpCover;
    if (_cursor.isNull(_cursorIndexOfCover)) {
      _tmpCover = null;
    } else {
      _tmpCover = _cursor.getString(_cursorIndexOfCover);
    }
    final String _tmpMemo;
    if (_cursor.isNull(_cursorIndexOfMemo)) {
      _tmpMemo = null;
    } else {
      _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
    }
    final int _tmpOrderNum;
    _tmpOrderNum = _cursor.getInt(_cursorIndexOfOrderNum);
    final String _tmpBookSetId;
    if (_cursor.isNull(_cursorIndexOfBookSetId)) {
      _tmpBookSetId = null;
    } else {
      _tmpBookSetId = _cursor.getString(_cursorIndexOfBookSetId);
    }
    final String _tmpGroupId;
    if (_cursor.isNull(_cursorIndexOfGroupId)) {
      _tmpGroupId = null;
    } else {
      _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
    }
    final String _tmpUserId;
    if (_cursor.isNull(_cursorIndexOfUserId)) {
      _tmpUserId = null;
    } else {
      _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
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
    return new Project(_tmpProjectId,_tmpProjectName,_tmpProjectState,_tmpCover,_tmpMemo,_tmpOrderNum,_tmpBookSetId,_tmpGroupId,_tmpUserId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
  }
}
