/*
 * Maps Commodity rows in bk_commodity to and from the database, and builds CommodityData views
 * that join unit, warehouse and type names and add a stock amount summed from bk_inventory_record.
 * Writes go through two adapters built once in the constructor, and each write runs inside its own
 * transaction so a failure leaves nothing half written. Single-row Commodity lookups run
 * synchronously on the calling thread and return null when nothing matches. The list, count and
 * CommodityData reads bind their arguments when called, but the query itself runs only when the
 * returned Single is subscribed. Every read except getCommodityDataBySameGroupId filters out
 * bk_commodity rows whose operator_type is 2.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import com.belnerel.bk.bean.db.CommodityData;
import com.belnerel.bk.db.table.Commodity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.StringUtil;

/**
 * The database handle and the two adapters are final and set once in the constructor, and every
 * method shares them. The adapters keep their compiled statements between calls, so the same
 * instance can serve many inserts and updates.
 */
public final class CommodityDao_Impl extends CommodityDao {
  /**
   * All transactions, cursors and assertions in this class go through this one database, and both
   * adapters are built against the same instance so their statements run on it too.
   */
  private final RoomDatabase __db;

  /**
   * Both insert overloads use this adapter. Its bind() must fill positions 1 to 18 in exactly the
   * column order written in createQuery, because a mismatch would silently store values in the
   * wrong columns.
   */
  private final EntityInsertionAdapter<Commodity> __insertionAdapterOfCommodity;

  /**
   * Both update overloads use this adapter. It binds the 18 column values and then the key once
   * more for the WHERE clause, 19 positions in all.
   */
  private final EntityDeletionOrUpdateAdapter<Commodity> __updateAdapterOfCommodity;

  /**
   * The given database is captured by both anonymous adapters created here. Passing a different
   * instance later is not possible, so the DAO stays tied to this database for its whole life.
   */
  public CommodityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCommodity = new EntityInsertionAdapter<Commodity>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a row that breaks a constraint, such as a commodity_id that already
        // exists, makes the statement throw instead of replacing or skipping the row. The insert
        // methods then never reach setTransactionSuccessful, so the whole transaction is rolled
        // back.
        return "INSERT OR ABORT INTO `bk_commodity` (`commodity_id`,`name`,`price_in`,`price_out`,`commodity_type_id`,`unit_id`,`warehouse_id`,`same_commodity_id`,`state`,`is_common_use`,`specification`,`memo`,`user_id`,`group_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Commodity value) {
        // Nullable text values are bound as SQL NULL when the getter returns null, so the table
        // stores NULL rather than the four letters of the word null. Position 1 is commodity_id,
        // the same value the update adapter matches on.
        if (value.getCommodityId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCommodityId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // price_in is bound as a plain double with no null branch, matching the primitive double
        // that the read paths pass back to the Commodity constructor.
        stmt.bindDouble(3, value.getPriceIn());
        // price_out is the only nullable number column. A null Double is stored as NULL, and the
        // read side turns NULL back into a null Double instead of a number.
        if (value.getPriceOut() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getPriceOut());
        }
        if (value.getCommodityTypeId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCommodityTypeId());
        }
        if (value.getUnitId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUnitId());
        }
        if (value.getWarehouseId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getWarehouseId());
        }
        if (value.getSameCommodityId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSameCommodityId());
        }
        // state and is_common_use are bound as integers at positions 9 and 10. is_common_use is
        // kept as a number, and the readers fetch it with getInt, so any value other than 0 and 1
        // survives the round trip unchanged.
        stmt.bindLong(9, value.getState());
        stmt.bindLong(10, value.isCommonUse());
        if (value.getSpecification() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getSpecification());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMemo());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getGroupId());
        }
        // add_time and update_time are stored as text. The page and search queries sort on
        // add_time as text, so their newest-first order depends on how these strings are
        // formatted.
        if (value.getAddTime() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getUpdateTime());
        }
        // version is bound with bindLong and read back with getLong, so the full 64-bit range
        // round-trips. operator_type at 18 is the column that every read but one filters on.
        stmt.bindLong(17, value.getVersion());
        stmt.bindLong(18, value.getOperatorType());
      }
    };
    this.__updateAdapterOfCommodity = new EntityDeletionOrUpdateAdapter<Commodity>(__db) {
      @Override
      public String createQuery() {
        // Every column is set, commodity_id included, on the row whose commodity_id equals the
        // 19th parameter. Both the new value and the match key come from getCommodityId(), so the
        // key is rewritten to itself and cannot be changed through this adapter.
        return "UPDATE OR ABORT `bk_commodity` SET `commodity_id` = ?,`name` = ?,`price_in` = ?,`price_out` = ?,`commodity_type_id` = ?,`unit_id` = ?,`warehouse_id` = ?,`same_commodity_id` = ?,`state` = ?,`is_common_use` = ?,`specification` = ?,`memo` = ?,`user_id` = ?,`group_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `commodity_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Commodity value) {
        // Positions 1 to 18 repeat the insert adapter's bindings exactly. A column added to one
        // bind() has to be added to the other at the same place, with the WHERE key kept last
        // here.
        if (value.getCommodityId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCommodityId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // As in the insert adapter, price_in is a primitive double, so an update always writes a
        // number there and never NULL.
        stmt.bindDouble(3, value.getPriceIn());
        if (value.getPriceOut() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getPriceOut());
        }
        if (value.getCommodityTypeId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCommodityTypeId());
        }
        if (value.getUnitId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUnitId());
        }
        if (value.getWarehouseId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getWarehouseId());
        }
        if (value.getSameCommodityId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSameCommodityId());
        }
        // The integer columns are overwritten with whatever the Commodity holds. An update
        // therefore also replaces version and operator_type; this adapter does not increment or
        // check them.
        stmt.bindLong(9, value.getState());
        stmt.bindLong(10, value.isCommonUse());
        if (value.getSpecification() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getSpecification());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMemo());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUserId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getGroupId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getUpdateTime());
        }
        stmt.bindLong(17, value.getVersion());
        stmt.bindLong(18, value.getOperatorType());
        // Position 19 feeds the WHERE clause. A null id binds NULL, and commodity_id = NULL is
        // never true, so the update matches no row and ends without an error.
        if (value.getCommodityId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getCommodityId());
        }
      }
    };
  }

  /**
   * Returns an empty list because every column maps straight to a String, a number or a nullable
   * Double, so this DAO needs no type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Inserts one row in its own transaction. setTransactionSuccessful is reached only if the insert
   * returns normally, so endTransaction in the finally block commits on success and rolls back
   * when the insert throws.
   */
  @Override
  public void insert(Commodity commodity) {
    // Throws if called from a coroutine context that holds a suspending Room transaction, because
    // this blocking call could not join that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCommodity.insert(commodity);
      // Success must be marked after the write and before endTransaction. Without this line,
      // endTransaction would roll the row back even though no error occurred.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The whole list goes in one transaction. If the third of five rows fails its constraint, the
   * exception escapes before success is marked, and the first two rows are rolled back with it. An
   * empty list commits an empty transaction and writes nothing.
   */
  @Override
  public void insert(List<Commodity> commodityList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCommodity.insert(commodityList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handle() returns how many rows changed, and that count is dropped here. A caller cannot tell a
   * real update from a Commodity whose id matched no row, because both return normally.
   */
  @Override
  public void update(Commodity commodity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCommodity.handle(commodity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handleMultiple runs the update once for each element inside this one transaction. Either every
   * listed row is updated, or, if any update throws, none of them is kept.
   */
  @Override
  public void update(List<Commodity> commodityList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCommodity.handleMultiple(commodityList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Looks up another commodity in the same group with the same name, exact price_in and unit_id
   * but a different commodity_id and a different warehouse. It returns that row as a Commodity, or
   * null if there is none. It blocks the calling thread for the whole query.
   */
  @Override
  public Commodity getSameCommodityInOtherWarehouse(String groupId, String commodityId,
      String name, double priceIn, String unitId, String warehouseId) {
    // The six placeholders follow the SQL text, not the Java parameters: warehouse_id is position
    // 4, price_in is 5 and unit_id is 6. The bindings below follow the text order. Rows whose
    // operator_type is 2 never match.
    final String _sql = "select * from bk_commodity where group_id = ? and commodity_id != ?\n"
            + "                   and name = ? and warehouse_id != ? and price_in = ? \n"
            + "                   and unit_id = ? and operator_type != 2";
    // Takes a pooled query object sized for six arguments. It is handed back to the pool by
    // release() in the finally block, and it must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    // A null argument is bound as SQL NULL. Comparing NULL with = or != is never true, so a null
    // groupId or commodityId makes the query find no row and the method return null.
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (commodityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityId);
    }
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 4;
    // warehouseId is used in warehouse_id != ?, so a commodity in the given warehouse is left out.
    // A null warehouseId leaves out every row, as the NULL rule above explains.
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 5;
    // priceIn is primitive and cannot be null. The comparison is exact: 12.5 matches a stored
    // 12.5, but not a stored 12.499999 left by an earlier calculation.
    _statement.bindDouble(_argIndex, priceIn);
    _argIndex = 6;
    if (unitId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, unitId);
    }
    // Checked just before the cursor opens, so a call from inside a suspending transaction fails
    // before any database work is done.
    __db.assertNotSuspendingTransaction();
    // The false flag reads the live cursor instead of copying it into memory first, and null means
    // the query cannot be cancelled. The cursor is closed in the finally block below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read. If the table lacks
      // one of these 18 columns, getColumnIndexOrThrow throws, and the finally block still closes
      // the cursor and releases the query.
      final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
      final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
      final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
      final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfIsCommonUse = CursorUtil.getColumnIndexOrThrow(_cursor, "is_common_use");
      final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final Commodity _result;
      // Only the first row is read. The SQL has no ORDER BY, so if several commodities match,
      // SQLite decides which one comes first. With no row at all, the method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpCommodityId;
        if (_cursor.isNull(_cursorIndexOfCommodityId)) {
          _tmpCommodityId = null;
        } else {
          _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final double _tmpPriceIn;
        // price_in is read as a primitive double with no null check. price_out, just below, keeps
        // a stored NULL as a null Double instead.
        _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
        final Double _tmpPriceOut;
        if (_cursor.isNull(_cursorIndexOfPriceOut)) {
          _tmpPriceOut = null;
        } else {
          _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
        }
        final String _tmpCommodityTypeId;
        if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
          _tmpCommodityTypeId = null;
        } else {
          _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
        }
        final String _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
        }
        final String _tmpWarehouseId;
        if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
          _tmpWarehouseId = null;
        } else {
          _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
        }
        final String _tmpSameCommodityId;
        if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
          _tmpSameCommodityId = null;
        } else {
          _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
        }
        // state and is_common_use come back as ints and version as a long, the same types the
        // adapters bound.
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpIsCommonUse;
        _tmpIsCommonUse = _cursor.getInt(_cursorIndexOfIsCommonUse);
        final String _tmpSpecification;
        if (_cursor.isNull(_cursorIndexOfSpecification)) {
          _tmpSpecification = null;
        } else {
          _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
        }
        final String _tmpMemo;
        if (_cursor.isNull(_cursorIndexOfMemo)) {
          _tmpMemo = null;
        } else {
          _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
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
        // The 18 values are passed by position in the table's column order. The constructor's
        // parameter order must match this list, because swapping two neighbouring String arguments
        // would still compile.
        _result = new Commodity(_tmpCommodityId,_tmpName,_tmpPriceIn,_tmpPriceOut,_tmpCommodityTypeId,_tmpUnitId,_tmpWarehouseId,_tmpSameCommodityId,_tmpState,_tmpIsCommonUse,_tmpSpecification,_tmpMemo,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released whether the mapping succeeded or threw.
      // release() returns the RoomSQLiteQuery to its shared pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Finds another commodity in the given warehouse with the same name, exact price_in and unit_id
   * within the group. It differs from getSameCommodityInOtherWarehouse only in comparing
   * warehouse_id with = instead of !=. It returns null when nothing matches.
   */
  @Override
  public Commodity getSameCommodityInWarehouse(String groupId, String commodityId, String name,
      double priceIn, String unitId, String warehouseId) {
    // commodity_id != ? leaves out the commodity being checked, so a row never matches itself. For
    // example, checking id A in warehouse W finds B only if B is in W with the same name, unit and
    // exact price.
    final String _sql = "select * from bk_commodity where group_id = ? and commodity_id != ?\n"
            + "                   and name = ? and warehouse_id = ? and price_in = ? \n"
            + "                   and unit_id = ? and operator_type != 2";
    // As in the other lookup, the six placeholders follow the SQL text, with warehouse_id fourth,
    // price_in fifth and unit_id sixth.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (commodityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityId);
    }
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // A null warehouseId binds NULL. warehouse_id = NULL is never true, so the method returns
    // null.
    _argIndex = 4;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 5;
    // The price is bound as a double and compared exactly. A caller that rounds prices differently
    // from the stored value will not find the duplicate.
    _statement.bindDouble(_argIndex, priceIn);
    _argIndex = 6;
    if (unitId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, unitId);
    }
    // The suspending-transaction check comes after binding but before the cursor opens, so a
    // failing check never leaves a cursor open.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the SELECT * order does not matter. Only the presence of
      // each named column does.
      final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
      final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
      final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
      final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfIsCommonUse = CursorUtil.getColumnIndexOrThrow(_cursor, "is_common_use");
      final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final Commodity _result;
      // Only the first matching row is returned. Without an ORDER BY, which duplicate comes first
      // is not fixed when several exist.
      if(_cursor.moveToFirst()) {
        final String _tmpCommodityId;
        if (_cursor.isNull(_cursorIndexOfCommodityId)) {
          _tmpCommodityId = null;
        } else {
          _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final double _tmpPriceIn;
        _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
        final Double _tmpPriceOut;
        if (_cursor.isNull(_cursorIndexOfPriceOut)) {
          _tmpPriceOut = null;
        } else {
          _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
        }
        final String _tmpCommodityTypeId;
        if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
          _tmpCommodityTypeId = null;
        } else {
          _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
        }
        final String _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
        }
        final String _tmpWarehouseId;
        if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
          _tmpWarehouseId = null;
        } else {
          _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
        }
        final String _tmpSameCommodityId;
        if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
          _tmpSameCommodityId = null;
        } else {
          _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
        }
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpIsCommonUse;
        _tmpIsCommonUse = _cursor.getInt(_cursorIndexOfIsCommonUse);
        final String _tmpSpecification;
        if (_cursor.isNull(_cursorIndexOfSpecification)) {
          _tmpSpecification = null;
        } else {
          _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
        }
        final String _tmpMemo;
        if (_cursor.isNull(_cursorIndexOfMemo)) {
          _tmpMemo = null;
        } else {
          _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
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
        // Same 18-argument constructor call as the other Commodity readers. Any change to the
        // constructor has to be made in each of them.
        _result = new Commodity(_tmpCommodityId,_tmpName,_tmpPriceIn,_tmpPriceOut,_tmpCommodityTypeId,_tmpUnitId,_tmpWarehouseId,_tmpSameCommodityId,_tmpState,_tmpIsCommonUse,_tmpSpecification,_tmpMemo,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The finally block runs on the null path too, so the pooled query is always returned, even
      // when no row was found.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fetches one commodity by group and id. It returns null when the id does not exist, belongs to
   * another group, or its row has operator_type 2.
   */
  @Override
  public Commodity queryForId(String groupId, String commodityId) {
    // Both group_id and commodity_id must match. The same commodity_id stored under a different
    // group_id is not found.
    final String _sql = "select * from bk_commodity where group_id = ? and commodity_id = ? and operator_type != 2";
    // Two arguments, bound in the order group then id, the same order the ? marks appear in the
    // text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (commodityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityId);
    }
    // Blocking read on the calling thread. The suspending-transaction check comes just before the
    // cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once. A missing column throws here, before any value is read.
      final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
      final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
      final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
      final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfIsCommonUse = CursorUtil.getColumnIndexOrThrow(_cursor, "is_common_use");
      final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final Commodity _result;
      // If the id has more than one row in the group, only the first is returned. There is no
      // ORDER BY to choose which one.
      if(_cursor.moveToFirst()) {
        final String _tmpCommodityId;
        if (_cursor.isNull(_cursorIndexOfCommodityId)) {
          _tmpCommodityId = null;
        } else {
          _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final double _tmpPriceIn;
        _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
        final Double _tmpPriceOut;
        if (_cursor.isNull(_cursorIndexOfPriceOut)) {
          _tmpPriceOut = null;
        } else {
          _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
        }
        final String _tmpCommodityTypeId;
        if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
          _tmpCommodityTypeId = null;
        } else {
          _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
        }
        final String _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
        }
        final String _tmpWarehouseId;
        if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
          _tmpWarehouseId = null;
        } else {
          _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
        }
        final String _tmpSameCommodityId;
        if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
          _tmpSameCommodityId = null;
        } else {
          _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
        }
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpIsCommonUse;
        _tmpIsCommonUse = _cursor.getInt(_cursorIndexOfIsCommonUse);
        final String _tmpSpecification;
        if (_cursor.isNull(_cursorIndexOfSpecification)) {
          _tmpSpecification = null;
        } else {
          _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
        }
        final String _tmpMemo;
        if (_cursor.isNull(_cursorIndexOfMemo)) {
          _tmpMemo = null;
        } else {
          _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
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
        // Built in the same column order as the insert adapter binds, so a row written by insert
        // reads back with each field in place.
        _result = new Commodity(_tmpCommodityId,_tmpName,_tmpPriceIn,_tmpPriceOut,_tmpCommodityTypeId,_tmpUnitId,_tmpWarehouseId,_tmpSameCommodityId,_tmpState,_tmpIsCommonUse,_tmpSpecification,_tmpMemo,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Releasing in finally keeps the pool balanced even if the constructor or a cursor read
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a Single that lists every commodity of one group and warehouse, leaving out
   * operator_type 2. The arguments are bound now, but the query runs only on subscription, on the
   * subscribing thread or on the scheduler the caller picks.
   */
  @Override
  public Single<List<Commodity>> queryCommodityInWarehouse(String groupId, String warehouseId) {
    // There is no ORDER BY, so rows come back in whatever order SQLite scans them. That order can
    // change as rows are added.
    final String _sql = "select * from bk_commodity where group_id = ? and warehouse_id = ? and operator_type != 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    // createSingle delays the query until subscription. An empty warehouse produces an empty list,
    // not an error.
    return RxRoom.createSingle(new Callable<List<Commodity>>() {
      @Override
      public void finalize() {
        // The bound query is shared by every subscription of this Single, so it is released only
        // when the callable itself is collected, not at the end of each call().
        _statement.release();
      }

      @Override
      public List<Commodity> call() throws Exception {
        // The query runs inside call(), on the subscribing thread. Only the cursor is closed in
        // the finally block, because the query object must outlive this call for later
        // subscriptions.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
          final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIsCommonUse = CursorUtil.getColumnIndexOrThrow(_cursor, "is_common_use");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          // The list is sized from the cursor's row count before the loop. Zero rows gives an
          // empty list, which is still emitted.
          final List<Commodity> _result = new ArrayList<Commodity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits each row once and appends
          // it in cursor order.
          while(_cursor.moveToNext()) {
            final Commodity _item;
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            final Double _tmpPriceOut;
            if (_cursor.isNull(_cursorIndexOfPriceOut)) {
              _tmpPriceOut = null;
            } else {
              _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
            }
            final String _tmpCommodityTypeId;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
              _tmpCommodityTypeId = null;
            } else {
              _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
            }
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final int _tmpIsCommonUse;
            _tmpIsCommonUse = _cursor.getInt(_cursorIndexOfIsCommonUse);
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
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
            // Each row becomes a new Commodity built from the same 18 values in the same order as
            // the single-row readers.
            _item = new Commodity(_tmpCommodityId,_tmpName,_tmpPriceIn,_tmpPriceOut,_tmpCommodityTypeId,_tmpUnitId,_tmpWarehouseId,_tmpSameCommodityId,_tmpState,_tmpIsCommonUse,_tmpSpecification,_tmpMemo,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor here still lets later subscriptions run, because each call() opens
          // a fresh cursor on the same bound query.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Fetches the commodities whose ids are in the given list, leaving out operator_type 2. The SQL
   * text is built on every call, because the number of ? marks depends on the list size.
   */
  @Override
  public Single<List<Commodity>> queryCommodityByIds(ArrayList<String> commodityIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from bk_commodity where commodity_id in (");
    // A null list throws NullPointerException here, before any query is built. An empty list gives
    // in (), which SQLite accepts and which matches no row, so the Single emits an empty list.
    final int _inputSize = commodityIds.size();
    // Writes one ? per id, separated by commas. For three ids the text becomes in (?,?,?) and the
    // argument count is 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and operator_type != 2");
    final String _sql = _stringBuilder.toString();
    // The count is exactly the list size, since the IN list holds the only placeholders. It must
    // match the number of ? marks or binding goes past the end.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order starting at position 1. A null element binds NULL, which IN
    // never matches. A repeated id does not repeat rows, because each row is tested once against
    // the whole list.
    for (String _item : commodityIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The query runs on subscription. Rows come back in SQLite's scan order, not in the order of
    // commodityIds, so callers that need the input order must sort the result.
    return RxRoom.createSingle(new Callable<List<Commodity>>() {
      @Override
      public void finalize() {
        // Released only when the callable is collected, since resubscribing runs call() again on
        // the same bound arguments.
        _statement.release();
      }

      @Override
      public List<Commodity> call() throws Exception {
        // Runs on the subscribing thread. If the list has more ids than SQLite allows variables in
        // one statement, the failure arrives through the Single's error path.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
          final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIsCommonUse = CursorUtil.getColumnIndexOrThrow(_cursor, "is_common_use");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
          // Sized from the cursor count. Ids with no row, or with operator_type 2, simply do not
          // appear.
          final List<Commodity> _result = new ArrayList<Commodity>(_cursor.getCount());
          // The loop variable is named _item_1 because _item is already the loop variable of the
          // binding loop above.
          while(_cursor.moveToNext()) {
            final Commodity _item_1;
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            final Double _tmpPriceOut;
            if (_cursor.isNull(_cursorIndexOfPriceOut)) {
              _tmpPriceOut = null;
            } else {
              _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
            }
            final String _tmpCommodityTypeId;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
              _tmpCommodityTypeId = null;
            } else {
              _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
            }
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final int _tmpIsCommonUse;
            _tmpIsCommonUse = _cursor.getInt(_cursorIndexOfIsCommonUse);
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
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
            _item_1 = new Commodity(_tmpCommodityId,_tmpName,_tmpPriceIn,_tmpPriceOut,_tmpCommodityTypeId,_tmpUnitId,_tmpWarehouseId,_tmpSameCommodityId,_tmpState,_tmpIsCommonUse,_tmpSpecification,_tmpMemo,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Counts the commodities assigned to one commodity type whose operator_type is not 2. Only
   * commodity_type_id is filtered, so every group and warehouse is counted.
   */
  @Override
  public Single<Integer> getCommodityCountInCommodityType(String commodityTypeId) {
    // count(commodity_id) skips rows whose commodity_id is NULL. An aggregate without GROUP BY
    // always returns exactly one row, holding 0 when nothing matches.
    final String _sql = "select count(commodity_id) from bk_commodity where commodity_type_id = ? and operator_type != 2";
    // One argument, the type id. A null id binds NULL, which equals nothing, so the count is 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (commodityTypeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityTypeId);
    }
    // The count is emitted through a Single, so callers must subscribe to get it, and the query
    // runs again on each subscription.
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // Column 0 is read by position because the count expression has no alias to look it up
            // by.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          // A Single cannot carry null, so a null result becomes an EmptyResultSetException.
          // Because the count query always returns one non-null row, an unknown type id gives 0
          // rather than this error.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Only the cursor is closed. The query is released by finalize once the callable is
          // collected.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Synchronously finds the commodity in a given warehouse whose same_commodity_id equals the
   * given value within the group. It returns the first such row, or null.
   */
  @Override
  public Commodity getCommodityBySameCommodityIdInWarehouse(String groupId, String sameCommodityId,
      String warehouseId) {
    // Rows are linked only through equal same_commodity_id values. Passing null never finds a row,
    // because same_commodity_id = NULL is never true.
    final String _sql = "select * from bk_commodity where group_id = ? and same_commodity_id = ? and warehouse_id = ? and operator_type != 2";
    // Three arguments, bound in text order: group, same_commodity_id, warehouse.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (sameCommodityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sameCommodityId);
    }
    _argIndex = 3;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    // Blocks the calling thread. It fails early if called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
      final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
      final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
      final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfIsCommonUse = CursorUtil.getColumnIndexOrThrow(_cursor, "is_common_use");
      final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final Commodity _result;
      // If the warehouse holds several rows with this same_commodity_id, only the first is
      // returned, and there is no ORDER BY to choose it.
      if(_cursor.moveToFirst()) {
        final String _tmpCommodityId;
        if (_cursor.isNull(_cursorIndexOfCommodityId)) {
          _tmpCommodityId = null;
        } else {
          _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final double _tmpPriceIn;
        _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
        final Double _tmpPriceOut;
        if (_cursor.isNull(_cursorIndexOfPriceOut)) {
          _tmpPriceOut = null;
        } else {
          _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
        }
        final String _tmpCommodityTypeId;
        if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
          _tmpCommodityTypeId = null;
        } else {
          _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
        }
        final String _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
        }
        final String _tmpWarehouseId;
        if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
          _tmpWarehouseId = null;
        } else {
          _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
        }
        final String _tmpSameCommodityId;
        if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
          _tmpSameCommodityId = null;
        } else {
          _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
        }
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpIsCommonUse;
        _tmpIsCommonUse = _cursor.getInt(_cursorIndexOfIsCommonUse);
        final String _tmpSpecification;
        if (_cursor.isNull(_cursorIndexOfSpecification)) {
          _tmpSpecification = null;
        } else {
          _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
        }
        final String _tmpMemo;
        if (_cursor.isNull(_cursorIndexOfMemo)) {
          _tmpMemo = null;
        } else {
          _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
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
        // Each Commodity reader repeats this mapping, so a new column needs a new index lookup, a
        // new read and a new constructor argument here too.
        _result = new Commodity(_tmpCommodityId,_tmpName,_tmpPriceIn,_tmpPriceOut,_tmpCommodityTypeId,_tmpUnitId,_tmpWarehouseId,_tmpSameCommodityId,_tmpState,_tmpIsCommonUse,_tmpSpecification,_tmpMemo,_tmpUserId,_tmpGroupId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and query are released in every case, including the path that returns null.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Builds one CommodityData for one commodity in one warehouse: its own fields, the names of its
   * unit, warehouse and type, and its stock amount. The Single fails with EmptyResultSetException
   * when no row matches, because it cannot emit null.
   */
  @Override
  public Single<CommodityData> getCommodityDataById(String groupId, String warehouseId,
      String commodityId) {
    // The inner joins drop the commodity if its unit_id or warehouse_id has no matching row in the
    // unit or warehouse table. The left join on bk_commodity_type keeps commodities with no
    // matching type and gives them type id '-1' and a fixed fallback name.
    final String _sql = "select c.commodity_id,c.name,ifnull(i.commodity_amount,0) as amount,\n"
            + "                    c.specification,c.memo,c.price_in,c.price_out,c.state,c.same_commodity_id,\n"
            + "                    u.commodity_unit_id as unit_id,u.name as unit_name,w.warehouse_id,w.name as warehouse_name,\n"
            + "                    ifnull(ct.commodity_type_id,'-1') as commodity_type_id,ifnull(ct.name,'未分类') as commodity_type_name\n"
            + "                    from bk_commodity as c \n"
            + "                    inner join bk_commodity_unit as u on c.unit_id = u.commodity_unit_id\n"
            + "                    inner join bk_warehouse w on c.warehouse_id = w.warehouse_id\n"
            + "                    left join bk_commodity_type as ct on c.commodity_type_id = ct.commodity_type_id\n"
            + "                    left join (select TOTAL(CASE ir.type WHEN 1 THEN amount ELSE -amount END) as commodity_amount, commodity_id\n"
            + "                        from bk_inventory_record ir \n"
            + "                        where ir.group_id = ?\n"
            + "                        and ir.warehouse_id = ?\n"
            + "                        and ir.commodity_id = ?\n"
            + "                        and ir.operator_type != 2\n"
            + "                        and (ir.verify_state = 0 or ir.verify_state = 2)\n"
            + "                        group by commodity_id) as i on c.commodity_id = i.commodity_id\n"
            + "                   where c.group_id = ?\n"
            + "                    and c.warehouse_id = ?\n"
            + "                    and c.commodity_id = ?\n"
            + "                    and c.operator_type != 2\n"
            + "                    order by c.state desc,c.add_time desc\n"
            + "    ";
    // Six arguments, because the stock subquery and the outer WHERE each take group, warehouse and
    // commodity id. Positions 1 to 3 feed the subquery and 4 to 6 the outer query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 3;
    if (commodityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityId);
    }
    // Positions 4 to 6 repeat the same three values for the outer WHERE. Both copies must stay the
    // same, or the amount would be summed for a different commodity than the one returned.
    _argIndex = 4;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 5;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 6;
    if (commodityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commodityId);
    }
    // The query runs when the Single is subscribed, on the subscribing thread, with all six values
    // already bound.
    return RxRoom.createSingle(new Callable<CommodityData>() {
      @Override
      public void finalize() {
        // The query is released when the callable is collected, so it stays valid for repeat
        // subscriptions.
        _statement.release();
      }

      @Override
      public CommodityData call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          // amount is an alias built in the SQL, not a table column, so the name looked up here
          // must match the alias exactly.
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
          final int _cursorIndexOfCommodityTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_name");
          final CommodityData _result;
          // Only the first row is mapped. The outer WHERE pins one commodity_id, so the ORDER BY
          // matters only if that id has more than one row in the warehouse.
          if(_cursor.moveToFirst()) {
            // CommodityData is filled through setters in the order its columns were looked up. A
            // field with no setter call here keeps the default the class gives it.
            _result = new CommodityData();
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            _result.setCommodityId(_tmpCommodityId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _result.setName(_tmpName);
            final double _tmpAmount;
            // amount is the TOTAL of records with verify_state 0 or 2 and operator_type not 2.
            // Type 1 adds the amount and any other type subtracts it: 10 of type 1, 3 of another
            // type and 4 of type 1 give 11.0. TOTAL always yields a float, and ifnull turns no
            // records into 0.
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            _result.setAmount(_tmpAmount);
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            _result.setSpecification(_tmpSpecification);
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            _result.setMemo(_tmpMemo);
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            _result.setPriceIn(_tmpPriceIn);
            final Double _tmpPriceOut;
            if (_cursor.isNull(_cursorIndexOfPriceOut)) {
              _tmpPriceOut = null;
            } else {
              _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
            }
            _result.setPriceOut(_tmpPriceOut);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            _result.setState(_tmpState);
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            _result.setSameCommodityId(_tmpSameCommodityId);
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            _result.setUnitId(_tmpUnitId);
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            _result.setUnitName(_tmpUnitName);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            _result.setWarehouseId(_tmpWarehouseId);
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            _result.setWarehouseName(_tmpWarehouseName);
            final String _tmpCommodityTypeId;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
              _tmpCommodityTypeId = null;
            } else {
              _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
            }
            // commodity_type_id is never null for this row, because the SQL substitutes '-1' when
            // the type join finds nothing.
            _result.setCommodityTypeId(_tmpCommodityTypeId);
            final String _tmpCommodityTypeName;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeName)) {
              _tmpCommodityTypeName = null;
            } else {
              _tmpCommodityTypeName = _cursor.getString(_cursorIndexOfCommodityTypeName);
            }
            _result.setCommodityTypeName(_tmpCommodityTypeName);
          } else {
            _result = null;
          }
          // Turns an empty result into an error for the subscriber, with the SQL text in the
          // message.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Only the cursor is closed here. Releasing the query stays with finalize.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Returns one page of a warehouse's commodities as CommodityData with stock amounts. The
   * subquery sums records for every commodity in that warehouse and group, and the left join
   * attaches each total by commodity_id, so a commodity with no records shows 0.
   */
  @Override
  public Single<List<CommodityData>> getWarehouseCommodityData(String groupId,
      String warehouseId, int limit, int offset) {
    // Rows are ordered by state descending, then by add_time descending compared as text. limit 20
    // offset 40 returns rows 41 to 60 of that order, the third page of 20. SQLite treats a
    // negative limit as no limit.
    final String _sql = "select c.commodity_id,c.name,ifnull(i.commodity_amount,0) as amount,\n"
            + "                    c.specification,c.memo,c.price_in,c.price_out,c.state,c.same_commodity_id,\n"
            + "                    u.commodity_unit_id as unit_id,u.name as unit_name,w.warehouse_id,w.name as warehouse_name,\n"
            + "                    ifnull(ct.commodity_type_id,'-1') as commodity_type_id,ifnull(ct.name,'未分类') as commodity_type_name\n"
            + "                    from bk_commodity as c \n"
            + "                    inner join bk_commodity_unit as u on c.unit_id = u.commodity_unit_id\n"
            + "                    inner join bk_warehouse w on c.warehouse_id = w.warehouse_id\n"
            + "                    left join bk_commodity_type as ct on c.commodity_type_id = ct.commodity_type_id\n"
            + "                    left join (select TOTAL(CASE ir.type WHEN 1 THEN amount ELSE -amount END) as commodity_amount, commodity_id\n"
            + "                        from bk_inventory_record ir \n"
            + "                        where ir.group_id = ?\n"
            + "                        and ir.warehouse_id = ?\n"
            + "                        and ir.operator_type != 2\n"
            + "                        and (ir.verify_state = 0 or ir.verify_state = 2)\n"
            + "                        group by commodity_id) as i on c.commodity_id = i.commodity_id\n"
            + "                   where c.group_id = ?\n"
            + "                    and c.warehouse_id = ?\n"
            + "                    and c.operator_type != 2\n"
            + "                    order by c.state desc,c.add_time desc limit ? offset ?\n"
            + "    ";
    // Six arguments: group and warehouse for the subquery, group and warehouse for the outer
    // query, then limit and offset.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 3;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 4;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 5;
    // limit and offset are ints widened to long for binding. An offset past the last row yields an
    // empty page.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 6;
    _statement.bindLong(_argIndex, offset);
    // The page query runs on subscription. Rows added between two page requests can shift later
    // pages by the number of rows inserted ahead of them.
    return RxRoom.createSingle(new Callable<List<CommodityData>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<CommodityData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
          final int _cursorIndexOfCommodityTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_name");
          // Sized from the cursor count, which is at most limit rows.
          final List<CommodityData> _result = new ArrayList<CommodityData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CommodityData _item;
            // A new CommodityData is built for every row and filled field by field. The setters
            // store each row's values on that row's own object.
            _item = new CommodityData();
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            _item.setCommodityId(_tmpCommodityId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final double _tmpAmount;
            // The amount from this warehouse's records, 0 for a commodity with no qualifying
            // record.
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            _item.setAmount(_tmpAmount);
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            _item.setSpecification(_tmpSpecification);
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            _item.setMemo(_tmpMemo);
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            _item.setPriceIn(_tmpPriceIn);
            final Double _tmpPriceOut;
            if (_cursor.isNull(_cursorIndexOfPriceOut)) {
              _tmpPriceOut = null;
            } else {
              _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
            }
            _item.setPriceOut(_tmpPriceOut);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            _item.setState(_tmpState);
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            _item.setSameCommodityId(_tmpSameCommodityId);
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            _item.setUnitId(_tmpUnitId);
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            _item.setUnitName(_tmpUnitName);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            _item.setWarehouseId(_tmpWarehouseId);
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            _item.setWarehouseName(_tmpWarehouseName);
            final String _tmpCommodityTypeId;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
              _tmpCommodityTypeId = null;
            } else {
              _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
            }
            _item.setCommodityTypeId(_tmpCommodityTypeId);
            final String _tmpCommodityTypeName;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeName)) {
              _tmpCommodityTypeName = null;
            } else {
              _tmpCommodityTypeName = _cursor.getString(_cursorIndexOfCommodityTypeName);
            }
            _item.setCommodityTypeName(_tmpCommodityTypeName);
            // Items are added in SQL order, so the list keeps state-then-add_time order within the
            // page.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query stays bound for repeat subscriptions until
          // finalize.
          _cursor.close();
        }
      }
    });
  }

  /**
   * The same page query as getWarehouseCommodityData, but it keeps only commodities whose state is
   * 1. With every row sharing that state, the sort falls to add_time descending.
   */
  @Override
  public Single<List<CommodityData>> getWarehouseCommodityDataOpen(String groupId,
      String warehouseId, int limit, int offset) {
    // The only difference from the unfiltered page is c.state = 1. Offsets therefore count within
    // the filtered rows, so page numbers from the two methods do not line up.
    final String _sql = "select c.commodity_id,c.name,ifnull(i.commodity_amount,0) as amount,\n"
            + "                    c.specification,c.memo,c.price_in,c.price_out,c.state,c.same_commodity_id,\n"
            + "                    u.commodity_unit_id as unit_id,u.name as unit_name,w.warehouse_id,w.name as warehouse_name,\n"
            + "                    ifnull(ct.commodity_type_id,'-1') as commodity_type_id,ifnull(ct.name,'未分类') as commodity_type_name\n"
            + "                    from bk_commodity as c \n"
            + "                    inner join bk_commodity_unit as u on c.unit_id = u.commodity_unit_id\n"
            + "                    inner join bk_warehouse w on c.warehouse_id = w.warehouse_id\n"
            + "                    left join bk_commodity_type as ct on c.commodity_type_id = ct.commodity_type_id\n"
            + "                    left join (select TOTAL(CASE ir.type WHEN 1 THEN amount ELSE -amount END) as commodity_amount, commodity_id\n"
            + "                        from bk_inventory_record ir \n"
            + "                        where ir.group_id = ?\n"
            + "                        and ir.warehouse_id = ?\n"
            + "                        and ir.operator_type != 2\n"
            + "                        AND (ir.verify_state = 0 or ir.verify_state = 2)\n"
            + "                        group by commodity_id) as i on c.commodity_id = i.commodity_id\n"
            + "                   where c.group_id = ?\n"
            + "                    and c.warehouse_id = ?\n"
            + "                    and c.operator_type != 2\n"
            + "                    and c.state = 1\n"
            + "                    order by c.state desc,c.add_time desc limit ? offset ?\n"
            + "    ";
    // Six arguments in the same order as the unfiltered page: subquery group and warehouse, outer
    // group and warehouse, limit, offset.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 3;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 4;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 5;
    // Limit and offset are bound last, because their ? marks come after every filter in the text.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 6;
    _statement.bindLong(_argIndex, offset);
    return RxRoom.createSingle(new Callable<List<CommodityData>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<CommodityData> call() throws Exception {
        // Runs when the Single is subscribed. A warehouse with no commodity of state 1 yields an
        // empty list.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
          final int _cursorIndexOfCommodityTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_name");
          // The list capacity comes from the filtered row count.
          final List<CommodityData> _result = new ArrayList<CommodityData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CommodityData _item;
            _item = new CommodityData();
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            _item.setCommodityId(_tmpCommodityId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            // Stock amount summed the same way as in the other page query, from records of this
            // group and warehouse only.
            _item.setAmount(_tmpAmount);
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            _item.setSpecification(_tmpSpecification);
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            _item.setMemo(_tmpMemo);
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            _item.setPriceIn(_tmpPriceIn);
            final Double _tmpPriceOut;
            if (_cursor.isNull(_cursorIndexOfPriceOut)) {
              _tmpPriceOut = null;
            } else {
              _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
            }
            _item.setPriceOut(_tmpPriceOut);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            _item.setState(_tmpState);
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            _item.setSameCommodityId(_tmpSameCommodityId);
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            _item.setUnitId(_tmpUnitId);
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            _item.setUnitName(_tmpUnitName);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            _item.setWarehouseId(_tmpWarehouseId);
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            _item.setWarehouseName(_tmpWarehouseName);
            final String _tmpCommodityTypeId;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
              _tmpCommodityTypeId = null;
            } else {
              _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
            }
            _item.setCommodityTypeId(_tmpCommodityTypeId);
            final String _tmpCommodityTypeName;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeName)) {
              _tmpCommodityTypeName = null;
            } else {
              _tmpCommodityTypeName = _cursor.getString(_cursorIndexOfCommodityTypeName);
            }
            _item.setCommodityTypeName(_tmpCommodityTypeName);
            // Each filled item is added in page order.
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
   * Lists, without paging, the commodities of a warehouse whose stored commodity_type_id is the
   * literal '-1', with stock amounts. Rows whose type id is NULL or points at a missing type are
   * not included, because the filter tests the stored column and not the ifnull result.
   */
  @Override
  public Single<List<CommodityData>> getWarehouseCommodityDataWithNoCommodityType(
      String groupId, String warehouseId) {
    // Here the fallback type name is empty instead of the fixed name the other queries use. Every
    // returned row has commodity_type_id '-1', so the type name is whatever bk_commodity_type
    // holds for '-1', or empty if no such row exists.
    final String _sql = "select c.commodity_id,c.name,ifnull(i.commodity_amount,0) as amount,\n"
            + "                    c.specification,c.memo,c.price_in,c.price_out,c.state,c.same_commodity_id,\n"
            + "                    u.commodity_unit_id as unit_id,u.name as unit_name,w.warehouse_id,w.name as warehouse_name,\n"
            + "                    ifnull(ct.commodity_type_id,'-1') as commodity_type_id,ifnull(ct.name,'') as commodity_type_name\n"
            + "                    from bk_commodity as c \n"
            + "                    inner join bk_commodity_unit as u on c.unit_id = u.commodity_unit_id\n"
            + "                    inner join bk_warehouse w on c.warehouse_id = w.warehouse_id\n"
            + "                    left join bk_commodity_type as ct on c.commodity_type_id = ct.commodity_type_id\n"
            + "                    left join (select TOTAL(CASE ir.type WHEN 1 THEN amount ELSE -amount END) as commodity_amount, commodity_id\n"
            + "                        from bk_inventory_record ir \n"
            + "                        where ir.group_id = ?\n"
            + "                        and ir.warehouse_id = ?\n"
            + "                        and ir.operator_type != 2\n"
            + "                        and (ir.verify_state = 0 or ir.verify_state = 2)\n"
            + "                        group by commodity_id) as i on c.commodity_id = i.commodity_id\n"
            + "                   where c.group_id = ?\n"
            + "                    and c.warehouse_id = ?\n"
            + "                    and c.operator_type != 2\n"
            + "                    and c.commodity_type_id = '-1'\n"
            + "                    order by c.state desc,c.add_time desc \n"
            + "    ";
    // Four arguments, because there is no paging: group and warehouse for the subquery, then group
    // and warehouse for the outer query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 3;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 4;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    return RxRoom.createSingle(new Callable<List<CommodityData>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<CommodityData> call() throws Exception {
        // The query runs on subscription and returns every matching row at once.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
          final int _cursorIndexOfCommodityTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_name");
          // The list is sized to the full result, since nothing limits the row count.
          final List<CommodityData> _result = new ArrayList<CommodityData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CommodityData _item;
            _item = new CommodityData();
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            _item.setCommodityId(_tmpCommodityId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final double _tmpAmount;
            // A commodity with no qualifying inventory record gets amount 0 through the ifnull in
            // the SQL.
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            _item.setAmount(_tmpAmount);
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            _item.setSpecification(_tmpSpecification);
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            _item.setMemo(_tmpMemo);
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            _item.setPriceIn(_tmpPriceIn);
            final Double _tmpPriceOut;
            if (_cursor.isNull(_cursorIndexOfPriceOut)) {
              _tmpPriceOut = null;
            } else {
              _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
            }
            _item.setPriceOut(_tmpPriceOut);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            _item.setState(_tmpState);
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            _item.setSameCommodityId(_tmpSameCommodityId);
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            _item.setUnitId(_tmpUnitId);
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            _item.setUnitName(_tmpUnitName);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            _item.setWarehouseId(_tmpWarehouseId);
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            _item.setWarehouseName(_tmpWarehouseName);
            final String _tmpCommodityTypeId;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
              _tmpCommodityTypeId = null;
            } else {
              _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
            }
            // Always '-1' for these rows, because the outer WHERE requires it.
            _item.setCommodityTypeId(_tmpCommodityTypeId);
            final String _tmpCommodityTypeName;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeName)) {
              _tmpCommodityTypeName = null;
            } else {
              _tmpCommodityTypeName = _cursor.getString(_cursorIndexOfCommodityTypeName);
            }
            _item.setCommodityTypeName(_tmpCommodityTypeName);
            // Rows are appended in state-then-add_time order.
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
   * Lists commodities that appear in inventory records carrying the given same_group_id. Each one
   * comes with its stock amount over every qualifying record of the group, in all warehouses.
   */
  @Override
  public Single<List<CommodityData>> getCommodityDataBySameGroupId(String groupId,
      String sameGroupId) {
    // Both joins on inventory data are inner. bi keeps only commodities with a record of the given
    // same_group_id, and the summed subquery drops commodities with no qualifying record. A
    // commodity with two bi records of that same_group_id appears twice, once per record. Here
    // operator_type is tested only inside the subquery, not on c.
    final String _sql = "select c.commodity_id,c.name,ifnull(i.commodity_amount,0) as amount,\n"
            + "                    c.specification,c.memo,c.price_in,c.price_out,c.state,c.same_commodity_id,\n"
            + "                    u.commodity_unit_id as unit_id,u.name as unit_name,w.warehouse_id,w.name as warehouse_name,\n"
            + "                    ifnull(ct.commodity_type_id,'-1') as commodity_type_id,ifnull(ct.name,'未分类') as commodity_type_name\n"
            + "                    from bk_commodity as c \n"
            + "                    inner join bk_inventory_record bi on c.commodity_id = bi.commodity_id\n"
            + "                    inner join bk_commodity_unit as u on c.unit_id = u.commodity_unit_id\n"
            + "                    inner join bk_warehouse w on c.warehouse_id = w.warehouse_id\n"
            + "                    left join bk_commodity_type as ct on c.commodity_type_id = ct.commodity_type_id\n"
            + "                    inner join (select TOTAL(CASE ir.type WHEN 1 THEN amount ELSE -amount END) as commodity_amount, commodity_id\n"
            + "                        from bk_inventory_record ir \n"
            + "                        where ir.group_id = ?\n"
            + "                        and ir.operator_type != 2\n"
            + "                        and (ir.verify_state = 0 or ir.verify_state = 2)\n"
            + "                        group by commodity_id) as i on c.commodity_id = i.commodity_id\n"
            + "                   where c.group_id = ?\n"
            + "                        and bi.same_group_id = ?\n"
            + "                    order by c.state desc,c.add_time desc\n"
            + "    ";
    // Three arguments: group for the subquery, group for the outer WHERE, then the same_group_id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // sameGroupId is compared against bi.same_group_id, the inventory record table, not a column
    // of bk_commodity.
    _argIndex = 3;
    if (sameGroupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sameGroupId);
    }
    return RxRoom.createSingle(new Callable<List<CommodityData>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<CommodityData> call() throws Exception {
        // Runs on the subscribing thread. A same_group_id with no records yields an empty list.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
          final int _cursorIndexOfCommodityTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_name");
          // Sized from the row count, which includes any repeated commodity rows coming from the
          // bi join.
          final List<CommodityData> _result = new ArrayList<CommodityData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CommodityData _item;
            _item = new CommodityData();
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            _item.setCommodityId(_tmpCommodityId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final double _tmpAmount;
            // This amount is not limited to a warehouse, so it covers every qualifying record of
            // that commodity_id in the group.
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            _item.setAmount(_tmpAmount);
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            _item.setSpecification(_tmpSpecification);
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            _item.setMemo(_tmpMemo);
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            _item.setPriceIn(_tmpPriceIn);
            final Double _tmpPriceOut;
            if (_cursor.isNull(_cursorIndexOfPriceOut)) {
              _tmpPriceOut = null;
            } else {
              _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
            }
            _item.setPriceOut(_tmpPriceOut);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            _item.setState(_tmpState);
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            _item.setSameCommodityId(_tmpSameCommodityId);
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            _item.setUnitId(_tmpUnitId);
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            _item.setUnitName(_tmpUnitName);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            _item.setWarehouseId(_tmpWarehouseId);
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            _item.setWarehouseName(_tmpWarehouseName);
            final String _tmpCommodityTypeId;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
              _tmpCommodityTypeId = null;
            } else {
              _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
            }
            _item.setCommodityTypeId(_tmpCommodityTypeId);
            final String _tmpCommodityTypeName;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeName)) {
              _tmpCommodityTypeName = null;
            } else {
              _tmpCommodityTypeName = _cursor.getString(_cursorIndexOfCommodityTypeName);
            }
            _item.setCommodityTypeName(_tmpCommodityTypeName);
            // Each row, repeats included, becomes its own CommodityData in the list.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor ends this call. The bound query remains for later subscriptions
          // until finalize.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Searches the whole group, every warehouse, for commodities of state 1 whose name matches a
   * LIKE pattern. Each result carries its stock amount.
   */
  @Override
  public Single<List<CommodityData>> searchCommodityData(String groupId, String name) {
    // The pattern is bound unchanged, so wildcards are up to the caller: '%tea%' finds any name
    // containing tea, while plain 'tea' finds only that exact name, ignoring ASCII case as SQLite
    // LIKE does by default. The subquery has no warehouse filter, so each amount covers every
    // qualifying record of that commodity_id.
    final String _sql = "select c.commodity_id,c.name,ifnull(i.commodity_amount,0) as amount,\n"
            + "                    c.specification,c.memo,c.price_in,c.price_out,c.state,c.same_commodity_id,\n"
            + "                    u.commodity_unit_id as unit_id,u.name as unit_name,w.warehouse_id,w.name as warehouse_name,\n"
            + "                    ifnull(ct.commodity_type_id,'-1') as commodity_type_id,ifnull(ct.name,'未分类') as commodity_type_name\n"
            + "                    from bk_commodity as c \n"
            + "                    inner join bk_commodity_unit as u on c.unit_id = u.commodity_unit_id\n"
            + "                    inner join bk_warehouse w on c.warehouse_id = w.warehouse_id\n"
            + "                    left join bk_commodity_type as ct on c.commodity_type_id = ct.commodity_type_id\n"
            + "                    left join (select TOTAL(CASE ir.type WHEN 1 THEN amount ELSE -amount END) as commodity_amount, commodity_id\n"
            + "                        from bk_inventory_record ir \n"
            + "                        where ir.group_id = ?\n"
            + "                        and ir.operator_type != 2\n"
            + "                        and (ir.verify_state = 0 or ir.verify_state = 2)\n"
            + "                        group by commodity_id) as i on c.commodity_id = i.commodity_id\n"
            + "                   where c.group_id = ?\n"
            + "                    and c.name like (?)\n"
            + "                    and c.operator_type != 2\n"
            + "                    and c.state = 1\n"
            + "                    order by c.state desc,c.add_time desc\n"
            + "    ";
    // Three arguments: group for the subquery, group for the outer WHERE, then the name pattern.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // A null pattern binds NULL, and c.name LIKE NULL is never true, so the search returns an
    // empty list.
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return RxRoom.createSingle(new Callable<List<CommodityData>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<CommodityData> call() throws Exception {
        // The search runs on subscription, once for each subscriber.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
          final int _cursorIndexOfCommodityTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_name");
          // The capacity is the number of matches across all warehouses of the group.
          final List<CommodityData> _result = new ArrayList<CommodityData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CommodityData _item;
            _item = new CommodityData();
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            _item.setCommodityId(_tmpCommodityId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final double _tmpAmount;
            // Stock summed over the group's records for this commodity_id, 0 when it has none.
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            _item.setAmount(_tmpAmount);
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            _item.setSpecification(_tmpSpecification);
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            _item.setMemo(_tmpMemo);
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            _item.setPriceIn(_tmpPriceIn);
            final Double _tmpPriceOut;
            if (_cursor.isNull(_cursorIndexOfPriceOut)) {
              _tmpPriceOut = null;
            } else {
              _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
            }
            _item.setPriceOut(_tmpPriceOut);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            _item.setState(_tmpState);
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            _item.setSameCommodityId(_tmpSameCommodityId);
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            _item.setUnitId(_tmpUnitId);
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            _item.setUnitName(_tmpUnitName);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            _item.setWarehouseId(_tmpWarehouseId);
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            _item.setWarehouseName(_tmpWarehouseName);
            final String _tmpCommodityTypeId;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
              _tmpCommodityTypeId = null;
            } else {
              _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
            }
            _item.setCommodityTypeId(_tmpCommodityTypeId);
            final String _tmpCommodityTypeName;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeName)) {
              _tmpCommodityTypeName = null;
            } else {
              _tmpCommodityTypeName = _cursor.getString(_cursorIndexOfCommodityTypeName);
            }
            _item.setCommodityTypeName(_tmpCommodityTypeName);
            // Matches are added highest state first, then by add_time descending as text.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed. The query stays alive for later subscriptions until
          // finalize.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Runs the name search inside one warehouse. Unlike searchCommodityData it does not require
   * state 1, so commodities of every state are returned, higher state first.
   */
  @Override
  public Single<List<CommodityData>> searchWarehouseCommodityData(String groupId,
      String warehouseId, String name) {
    // Five arguments: group and warehouse for the subquery, group and warehouse for the outer
    // query, then the pattern. The pattern comes last because c.name like (?) follows the
    // warehouse filter in the text.
    final String _sql = "select c.commodity_id,c.name,ifnull(i.commodity_amount,0) as amount,\n"
            + "                    c.specification,c.memo,c.price_in,c.price_out,c.state,c.same_commodity_id,\n"
            + "                    u.commodity_unit_id as unit_id,u.name as unit_name,w.warehouse_id,w.name as warehouse_name,\n"
            + "                    ifnull(ct.commodity_type_id,'-1') as commodity_type_id,ifnull(ct.name,'未分类') as commodity_type_name\n"
            + "                    from bk_commodity as c \n"
            + "                    inner join bk_commodity_unit as u on c.unit_id = u.commodity_unit_id\n"
            + "                    inner join bk_warehouse w on c.warehouse_id = w.warehouse_id\n"
            + "                    left join bk_commodity_type as ct on c.commodity_type_id = ct.commodity_type_id\n"
            + "                    left join (select TOTAL(CASE ir.type WHEN 1 THEN amount ELSE -amount END) as commodity_amount, commodity_id\n"
            + "                        from bk_inventory_record ir \n"
            + "                        where ir.group_id = ?\n"
            + "                        and ir.warehouse_id = ?\n"
            + "                        and ir.operator_type != 2\n"
            + "                        and (ir.verify_state = 0 or ir.verify_state = 2)\n"
            + "                        group by commodity_id) as i on c.commodity_id = i.commodity_id\n"
            + "                   where c.group_id = ?\n"
            + "                    and c.warehouse_id = ?\n"
            + "                    and c.name like (?)\n"
            + "                    and c.operator_type != 2\n"
            + "                    order by c.state desc,c.add_time desc\n"
            + "    ";
    // The count must stay 5. Adding a filter placeholder means raising it and shifting the
    // pattern's position.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    _argIndex = 3;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 4;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    // The pattern is bound at position 5, with the same wildcard rules and the same NULL result as
    // in searchCommodityData.
    _argIndex = 5;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return RxRoom.createSingle(new Callable<List<CommodityData>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<CommodityData> call() throws Exception {
        // Runs when subscribed. A warehouse with no matching name yields an empty list rather than
        // an error.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "specification");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfPriceOut = CursorUtil.getColumnIndexOrThrow(_cursor, "price_out");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSameCommodityId = CursorUtil.getColumnIndexOrThrow(_cursor, "same_commodity_id");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfWarehouseName = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_name");
          final int _cursorIndexOfCommodityTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_id");
          final int _cursorIndexOfCommodityTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "commodity_type_name");
          // Sized to the number of matches in this warehouse.
          final List<CommodityData> _result = new ArrayList<CommodityData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CommodityData _item;
            _item = new CommodityData();
            final String _tmpCommodityId;
            if (_cursor.isNull(_cursorIndexOfCommodityId)) {
              _tmpCommodityId = null;
            } else {
              _tmpCommodityId = _cursor.getString(_cursorIndexOfCommodityId);
            }
            _item.setCommodityId(_tmpCommodityId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final double _tmpAmount;
            // Here the amount sums only records of this warehouse, because the subquery filters on
            // warehouse_id as well.
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            _item.setAmount(_tmpAmount);
            final String _tmpSpecification;
            if (_cursor.isNull(_cursorIndexOfSpecification)) {
              _tmpSpecification = null;
            } else {
              _tmpSpecification = _cursor.getString(_cursorIndexOfSpecification);
            }
            _item.setSpecification(_tmpSpecification);
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            _item.setMemo(_tmpMemo);
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            _item.setPriceIn(_tmpPriceIn);
            final Double _tmpPriceOut;
            if (_cursor.isNull(_cursorIndexOfPriceOut)) {
              _tmpPriceOut = null;
            } else {
              _tmpPriceOut = _cursor.getDouble(_cursorIndexOfPriceOut);
            }
            _item.setPriceOut(_tmpPriceOut);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            _item.setState(_tmpState);
            final String _tmpSameCommodityId;
            if (_cursor.isNull(_cursorIndexOfSameCommodityId)) {
              _tmpSameCommodityId = null;
            } else {
              _tmpSameCommodityId = _cursor.getString(_cursorIndexOfSameCommodityId);
            }
            _item.setSameCommodityId(_tmpSameCommodityId);
            final String _tmpUnitId;
            if (_cursor.isNull(_cursorIndexOfUnitId)) {
              _tmpUnitId = null;
            } else {
              _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            }
            _item.setUnitId(_tmpUnitId);
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            _item.setUnitName(_tmpUnitName);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            _item.setWarehouseId(_tmpWarehouseId);
            final String _tmpWarehouseName;
            if (_cursor.isNull(_cursorIndexOfWarehouseName)) {
              _tmpWarehouseName = null;
            } else {
              _tmpWarehouseName = _cursor.getString(_cursorIndexOfWarehouseName);
            }
            _item.setWarehouseName(_tmpWarehouseName);
            final String _tmpCommodityTypeId;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeId)) {
              _tmpCommodityTypeId = null;
            } else {
              _tmpCommodityTypeId = _cursor.getString(_cursorIndexOfCommodityTypeId);
            }
            _item.setCommodityTypeId(_tmpCommodityTypeId);
            final String _tmpCommodityTypeName;
            if (_cursor.isNull(_cursorIndexOfCommodityTypeName)) {
              _tmpCommodityTypeName = null;
            } else {
              _tmpCommodityTypeName = _cursor.getString(_cursorIndexOfCommodityTypeName);
            }
            _item.setCommodityTypeName(_tmpCommodityTypeName);
            // Each match is added in SQL order, so state and add_time ordering is kept.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor ends the call. The bound query is released by finalize once the
          // callable is collected.
          _cursor.close();
        }
      }
    });
  }
}
