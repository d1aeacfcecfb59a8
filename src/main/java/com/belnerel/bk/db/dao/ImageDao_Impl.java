/*
 * Stores and reads Image rows of the bk_image table for ImageDao through Room. Inserts and full
 * updates go through adapters that bind all nine columns in table order. The two delete methods
 * keep the rows and instead set operator_type to 2 with a new update_time and version. All three
 * reads skip rows whose operator_type is 2, so marked rows disappear from every lookup here. Each
 * write runs in its own transaction on the calling thread, and getImageByForeignId runs its query
 * only when the returned Single is subscribed.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.belnerel.bk.db.table.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Every adapter and shared statement is built once in the constructor and bound to the single
 * RoomDatabase passed in, so one instance should serve that database only.
 */
public final class ImageDao_Impl extends ImageDao {
  /**
   * Used both to open transactions around each write and to run every query.
   */
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<Image> __insertionAdapterOfImage;
  private final EntityDeletionOrUpdateAdapter<Image> __updateAdapterOfImage;
  /**
   * Holds one compiled UPDATE that is reused between calls; acquire hands it out and release
   * returns it, so each acquire must be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteImageByForeignId;
  private final SharedSQLiteStatement __preparedStmtOfDeleteImageByName;
  public ImageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImage = new EntityInsertionAdapter<Image>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a row that breaks a table constraint makes the insert throw.
        // setTransactionSuccessful is then skipped and the whole transaction rolls back.
        return "INSERT OR ABORT INTO `bk_image` (`image_name`,`foreign_id`,`upload_state`,`user_id`,`group_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Image value) {
        // Bind indexes 1 to 9 follow the column list above. Null strings become SQL NULL, and the
        // numeric fields are always bound as integers.
        if (value.getImageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getImageName());
        }
        if (value.getForeignId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getForeignId());
        }
        stmt.bindLong(3, value.getUploadState());
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdateTime());
        }
        stmt.bindLong(8, value.getVersion());
        stmt.bindLong(9, value.getOperatorType());
      }
    };
    this.__updateAdapterOfImage = new EntityDeletionOrUpdateAdapter<Image>(__db) {
      @Override
      public String createQuery() {
        // The row is found by image_name, which is bound twice: once in SET and once as parameter
        // 10 in WHERE. An update can therefore never rename a row.
        return "UPDATE OR ABORT `bk_image` SET `image_name` = ?,`foreign_id` = ?,`upload_state` = ?,`user_id` = ?,`group_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `image_name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Image value) {
        if (value.getImageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getImageName());
        }
        if (value.getForeignId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getForeignId());
        }
        stmt.bindLong(3, value.getUploadState());
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdateTime());
        }
        stmt.bindLong(8, value.getVersion());
        stmt.bindLong(9, value.getOperatorType());
        // Parameter 10 is the WHERE key. For example, an Image named a.jpg changes only the row
        // whose image_name is a.jpg; if no such row exists, nothing changes and no error is
        // raised.
        if (value.getImageName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getImageName());
        }
      }
    };
    this.__preparedStmtOfDeleteImageByForeignId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The guard operator_type != 2 leaves rows that are already marked untouched, keeping
        // their old update_time and version. Example: if three rows share a foreign_id and one
        // already has operator_type 2, two rows change and the count is 2.
        final String _query = "update bk_image set update_time =?,version = ?,operator_type = 2 where foreign_id =? and operator_type !=2";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteImageByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update bk_image set update_time =?,version = ?,operator_type = 2 where image_name =? and operator_type !=2";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list because every column maps straight to a String, int or long without a
   * type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Image image) {
    // Throws if called from inside a suspending Room transaction, where a blocking call like this
    // one must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfImage.insert(image);
      // Reached only if insert did not throw. Without this call, endTransaction would roll the
      // insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<Image> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list shares one transaction: a failure on any element rolls back every element
      // inserted before it.
      __insertionAdapterOfImage.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Image image) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter's count of changed rows is discarded, so a caller cannot tell whether the
      // image_name matched any row.
      __updateAdapterOfImage.handle(image);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<Image> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All elements are updated under one transaction. Elements whose name matches no row are
      // skipped silently.
      __updateAdapterOfImage.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Marks every unmarked row with this foreign_id as deleted and returns how many rows changed. A
   * null foreignId binds NULL, and foreign_id = NULL never holds in SQL, so the result is then 0.
   */
  @Override
  public int deleteImageByForeignId(final String foreignId, final String updateTime,
      final long version) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteImageByForeignId.acquire();
    // Indexes follow the order of the placeholders in the SQL (update_time, version, foreign_id),
    // not the order of the method parameters.
    int _argIndex = 1;
    if (updateTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, updateTime);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, version);
    _argIndex = 3;
    if (foreignId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, foreignId);
    }
    // The statement is bound before the transaction begins. Only the execution itself runs inside
    // it.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The release sits in finally after endTransaction, so the shared statement goes back for
      // reuse even when execution throws.
      __preparedStmtOfDeleteImageByForeignId.release(_stmt);
    }
  }

  /**
   * Behaves like deleteImageByForeignId but matches on image_name. A null imageName changes 0
   * rows.
   */
  @Override
  public int deleteImageByName(final String imageName, final String updateTime,
      final long version) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteImageByName.acquire();
    int _argIndex = 1;
    if (updateTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, updateTime);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, version);
    _argIndex = 3;
    if (imageName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, imageName);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteImageByName.release(_stmt);
    }
  }

  @Override
  public Image queryImageByName(final String imageName) {
    // The pooled RoomSQLiteQuery is sized for exactly one argument, matching the single
    // placeholder.
    final String _sql = "select * from bk_image where image_name = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, which matches no row, so the method then returns null.
    if (imageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, imageName);
    }
    __db.assertNotSuspendingTransaction();
    // The false argument tells DBUtil not to copy the cursor into memory, and the null means no
    // cancellation signal is used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up once by name before any row is read. A missing column
      // throws here instead of producing a half-filled Image.
      final int _cursorIndexOfImageName = CursorUtil.getColumnIndexOrThrow(_cursor, "image_name");
      final int _cursorIndexOfForeignId = CursorUtil.getColumnIndexOrThrow(_cursor, "foreign_id");
      final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_state");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final Image _result;
      // Only the first row in cursor order is turned into an Image. If several unmarked rows share
      // a name, the rest are ignored, and no row at all gives null.
      if (_cursor.moveToFirst()) {
        final String _tmpImageName;
        if (_cursor.isNull(_cursorIndexOfImageName)) {
          _tmpImageName = null;
        } else {
          _tmpImageName = _cursor.getString(_cursorIndexOfImageName);
        }
        final String _tmpForeignId;
        if (_cursor.isNull(_cursorIndexOfForeignId)) {
          _tmpForeignId = null;
        } else {
          _tmpForeignId = _cursor.getString(_cursorIndexOfForeignId);
        }
        final int _tmpUploadState;
        // getInt reads SQL NULL as 0, so the primitive fields never become null the way the String
        // fields do.
        _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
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
        // Arguments go in the same order as the table columns. Reordering Image's constructor
        // would silently swap values of the same type.
        _result = new Image(_tmpImageName,_tmpForeignId,_tmpUploadState,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, whether or not mapping
      // threw.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The returned Single is lazy: nothing is read until it is subscribed, and the query runs again
   * on each subscription. It emits a list that may be empty, never null.
   */
  @Override
  public Single<List<Image>> getImageByForeignId(final String foreignId) {
    final String _sql = "select * from bk_image where foreign_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (foreignId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, foreignId);
    }
    // The argument is bound once, here on the calling thread. Every later run of the Callable
    // reuses this bound statement.
    return RxRoom.createSingle(new Callable<List<Image>>() {
      @Override
      protected void finalize() {
        // The statement is released only when the Callable is garbage-collected. Releasing it
        // after each call would break a second subscription.
        _statement.release();
      }

      @Override
      public List<Image> call() throws Exception {
        // No assertNotSuspendingTransaction check happens here because the query runs on whichever
        // thread subscribes, not on the caller's thread.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfImageName = CursorUtil.getColumnIndexOrThrow(_cursor, "image_name");
          final int _cursorIndexOfForeignId = CursorUtil.getColumnIndexOrThrow(_cursor, "foreign_id");
          final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_state");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          // getCount presizes the list so it does not grow while rows are added. With zero rows
          // the result is an empty list.
          final List<Image> _result = new ArrayList<Image>(_cursor.getCount());
          // A new cursor starts before the first row, so moveToNext visits every row exactly once
          // and stops at the end.
          while (_cursor.moveToNext()) {
            final Image _item;
            final String _tmpImageName;
            if (_cursor.isNull(_cursorIndexOfImageName)) {
              _tmpImageName = null;
            } else {
              _tmpImageName = _cursor.getString(_cursorIndexOfImageName);
            }
            final String _tmpForeignId;
            if (_cursor.isNull(_cursorIndexOfForeignId)) {
              _tmpForeignId = null;
            } else {
              _tmpForeignId = _cursor.getString(_cursorIndexOfForeignId);
            }
            final int _tmpUploadState;
            _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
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
            _item = new Image(_tmpImageName,_tmpForeignId,_tmpUploadState,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Returns the unmarked rows of one user and group whose upload_state is 0, in cursor order. A
   * null userId or groupId binds NULL and yields an empty list.
   */
  @Override
  public List<Image> queryUploadImage(final String userId, final String groupId) {
    final String _sql = "select * from bk_image where user_id = ? and group_id = ? and operator_type != 2 and upload_state = 0";
    // The second argument is 2 because the SQL has two placeholders, bound at indexes 1 and 2
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfImageName = CursorUtil.getColumnIndexOrThrow(_cursor, "image_name");
      final int _cursorIndexOfForeignId = CursorUtil.getColumnIndexOrThrow(_cursor, "foreign_id");
      final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_state");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      // Rows are copied eagerly while the cursor is open. The returned list stays usable after the
      // cursor is closed.
      final List<Image> _result = new ArrayList<Image>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Image _item;
        final String _tmpImageName;
        if (_cursor.isNull(_cursorIndexOfImageName)) {
          _tmpImageName = null;
        } else {
          _tmpImageName = _cursor.getString(_cursorIndexOfImageName);
        }
        final String _tmpForeignId;
        if (_cursor.isNull(_cursorIndexOfForeignId)) {
          _tmpForeignId = null;
        } else {
          _tmpForeignId = _cursor.getString(_cursorIndexOfForeignId);
        }
        final int _tmpUploadState;
        _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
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
        // Each row gets its own Image built from the current cursor position. Nothing is carried
        // over from the row before.
        _item = new Image(_tmpImageName,_tmpForeignId,_tmpUploadState,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Releasing the statement in finally returns it to the pool even if mapping a row threw.
      _statement.release();
    }
  }
}
