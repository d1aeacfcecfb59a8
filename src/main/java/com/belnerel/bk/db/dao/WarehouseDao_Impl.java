/*
 * Implements WarehouseDao on top of a RoomDatabase, reading and writing the bk_warehouse table and
 * summing stock value from bk_commodity and bk_inventory_record. Plain reads such as
 * getAllWarehouses and queryForId bind their arguments, query at once on the calling thread, map
 * each cursor row into a Warehouse, then close the cursor and release the pooled statement. The
 * two money queries bind their arguments right away but run only when the returned Single is
 * subscribed. Writes go through two statement adapters built in the constructor, and each write
 * runs inside its own transaction so that a failure rolls it back.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import com.belnerel.bk.bean.db.WarehouseItemTempData;
import com.belnerel.bk.bean.db.WarehouseTempData;
import com.belnerel.bk.db.table.Warehouse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WarehouseDao_Impl extends WarehouseDao {
  // The database every query, adapter and transaction in this class runs against.
  private final RoomDatabase __db;

  // Holds the INSERT statement for Warehouse rows; insert() uses it, and bind() sets columns 1 to
  // 9 in the same order as the SQL column list.
  private final EntityInsertionAdapter<Warehouse> __insertionAdapterOfWarehouse;

  // Holds the UPDATE statement that matches a row by warehouse_id; both update() overloads use it.
  private final EntityDeletionOrUpdateAdapter<Warehouse> __updateAdapterOfWarehouse;

  // Builds both adapters with their SQL and binding code; the adapters fetch the statements from
  // __db only when a write actually runs.
  public WarehouseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWarehouse = new EntityInsertionAdapter<Warehouse>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a conflict, such as a warehouse_id that already exists, fail the
        // statement with an exception instead of replacing the row.
        return "INSERT OR ABORT INTO `bk_warehouse` (`warehouse_id`,`name`,`order_num`,`group_id`,`user_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Warehouse value) {
        // Each nullable String field is bound as SQL NULL when it is null, because bindString does
        // not accept null; the ? indices must stay in step with the column list above.
        if (value.getWarehouseId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getWarehouseId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // orderNum, version and operatorType are primitives, so they are always bound as integers
        // and never as NULL.
        stmt.bindLong(3, value.getOrderNum());
        if (value.getGroupId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGroupId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserId());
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
    this.__updateAdapterOfWarehouse = new EntityDeletionOrUpdateAdapter<Warehouse>(__db) {
      @Override
      public String createQuery() {
        // The SET clause rewrites every column, warehouse_id included, so a caller must pass a
        // complete Warehouse, because any field left at its default overwrites the stored value.
        return "UPDATE OR ABORT `bk_warehouse` SET `warehouse_id` = ?,`name` = ?,`order_num` = ?,`group_id` = ?,`user_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `warehouse_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Warehouse value) {
        if (value.getWarehouseId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getWarehouseId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getOrderNum());
        if (value.getGroupId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGroupId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserId());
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
        // Parameter 10 feeds the WHERE clause and takes the same id as parameter 1, so the row is
        // found by its current id and that id is written back unchanged.
        if (value.getWarehouseId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getWarehouseId());
        }
      }
    };
  }

  // Returns an empty list because no column here needs a type converter; Strings and numbers map
  // straight to SQLite types.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<Warehouse> getAllWarehouses(String groupId) {
    // Rows whose operator_type is 2 are left out, and the rest come back sorted ascending by
    // order_num.
    final String _sql = "select * from bk_warehouse where group_id = ? and operator_type != 2 order by order_num";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null groupId is bound as NULL, and since "group_id = NULL" is never true in SQL, the
    // result is then an empty list rather than every row.
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // Room checks here that the call is not made inside a suspending transaction, where a blocking
    // query could deadlock.
    __db.assertNotSuspendingTransaction();
    // The query runs synchronously on the caller's thread, so it should not be called from the
    // main thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop; if a column is missing,
      // getColumnIndexOrThrow throws instead of reading the wrong column.
      final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "order_num");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      // The list is sized from the row count, so an empty result gives an empty list and never
      // null.
      final List<Warehouse> _result = new ArrayList<Warehouse>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Warehouse _item;
        final String _tmpWarehouseId;
        // Nullable text columns are checked with isNull first so that a NULL in SQL becomes a null
        // in Java.
        if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
          _tmpWarehouseId = null;
        } else {
          _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpOrderNum;
        _tmpOrderNum = _cursor.getInt(_cursorIndexOfOrderNum);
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
        // The constructor arguments follow the Warehouse constructor order, which differs from how
        // the columns were read only in naming, so keep both in step when fields change.
        _item = new Warehouse(_tmpWarehouseId,_tmpName,_tmpOrderNum,_tmpGroupId,_tmpUserId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Warehouse> getAllWarehousesIgnoreDelete(String groupId) {
    // Unlike getAllWarehouses, this keeps rows with operator_type 2 and sets no ORDER BY, so the
    // row order is whatever SQLite returns.
    final String _sql = "select * from bk_warehouse where group_id = ?";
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
      final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "order_num");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final List<Warehouse> _result = new ArrayList<Warehouse>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Warehouse _item;
        final String _tmpWarehouseId;
        if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
          _tmpWarehouseId = null;
        } else {
          _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpOrderNum;
        _tmpOrderNum = _cursor.getInt(_cursorIndexOfOrderNum);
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
        _item = new Warehouse(_tmpWarehouseId,_tmpName,_tmpOrderNum,_tmpGroupId,_tmpUserId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<List<WarehouseItemTempData>> getWarehouseListMoney(String groupId,
      List<String> warehouseId) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The query lists one row per commodity in the chosen warehouses, with its net stock amount,
    // its price_in and the warehouse it belongs to.
    _stringBuilder.append("select ifnull(tf.amount,0) as amount,w.warehouse_id,w.name,c.price_in");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    from bk_warehouse as w ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    inner join");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    bk_commodity c on w.warehouse_id = c.warehouse_id");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    inner join ");
    _stringBuilder.append("\n");
    // The subquery nets inventory records per commodity: type 0 is subtracted and any other type
    // is added. For example, records of type 1 with amount 10 and type 0 with amount 3 give 7.0.
    // TOTAL always yields a floating-point value.
    _stringBuilder.append("                    (select TOTAL(CASE i.type WHEN 0 THEN -amount ELSE amount END) as amount,i.commodity_id as commodity_id");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    from bk_inventory_record as i ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    where i.group_id =");
    _stringBuilder.append("?");
    _stringBuilder.append(" ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        and i.warehouse_id in(");
    // The same list fills three IN clauses, so all three sizes are equal; the offset arithmetic
    // further down relies on this by reusing _inputSize.
    final int _inputSize = warehouseId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        and i.operator_type != 2 ");
    _stringBuilder.append("\n");
    // Only records with verify_state 0 or 2 and operator_type other than 2 count towards the
    // amount.
    _stringBuilder.append("                        and (i.verify_state = 0 or i.verify_state = 2)");
    _stringBuilder.append("\n");
    _stringBuilder.append("                        group by commodity_id) tf ");
    _stringBuilder.append("\n");
    // Because this is an inner join, a commodity with no qualifying inventory record produces no
    // row at all rather than a row with amount 0.
    _stringBuilder.append("                    on c.commodity_id = tf.commodity_id ");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    where w.group_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    and w.warehouse_id in (");
    final int _inputSize_1 = warehouseId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    and w.operator_type != 2");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    and c.group_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    and c.warehouse_id in (");
    final int _inputSize_2 = warehouseId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_2);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    and c.operator_type != 2");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    order by w.order_num");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // groupId and the warehouse ids are bound once for each of the three filters
    final int _argCount = 1 + _inputSize + 1 + _inputSize_1 + 1 + _inputSize_2;
    // With two warehouse ids, _argCount is 1+2+1+2+1+2 = 9.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    // Parameters are laid out in the order they appear in the SQL. With two ids: groupId goes at 1
    // and the ids at 2 and 3 for the inventory subquery, then groupId at 4 and the ids at 5 and 6
    // for the warehouse filter, then groupId at 7 and the ids at 8 and 9 for the commodity filter.
    _argIndex = 2;
    for (String _item : warehouseId) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Skips the first groupId and the first block of ids: with two ids this is 1+2+1 = 4.
    _argIndex = 1 + _inputSize + 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 1 + _inputSize + 1 + 1;
    for (String _item_1 : warehouseId) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex++;
    }
    // With two ids this is 1+2+1+1+2 = 7, the groupId slot for the commodity filter.
    _argIndex = 1 + _inputSize + 1 + 1 + _inputSize;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 1 + _inputSize + 1 + 1 + _inputSize + 1;
    for (String _item_2 : warehouseId) {
      if (_item_2 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_2);
      }
      _argIndex++;
    }
    // Binding is already done, but the query itself runs only when the Single is subscribed, on
    // whatever scheduler the subscriber uses, and it runs again on each new subscription.
    return RxRoom.createSingle(new Callable<List<WarehouseItemTempData>>() {
      @Override
      public List<WarehouseItemTempData> call() {
        // The cursor is opened per subscription and closed in the finally block; the statement is
        // not released here, so later subscriptions can still use it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final List<WarehouseItemTempData> _result = new ArrayList<WarehouseItemTempData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WarehouseItemTempData _item;
            final double _tmpAmount;
            // amount and price_in are read as doubles with no null check, unlike the text columns.
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            _item = new WarehouseItemTempData(_tmpWarehouseId,_tmpName,_tmpAmount,_tmpPriceIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled statement is released only when this Callable is garbage-collected, because the
      // Single can re-run the query any number of times before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<WarehouseTempData>> getWarehouseMoney(String groupId,
      String warehouseId) {
    // This is the single-warehouse form of the list query. It also skips commodities whose
    // price_in is -1, joins no warehouse table, and sorts by the net amount ascending instead of
    // by order_num.
    final String _sql = "select ifnull(tf.amount,0) as amount,c.price_in,c.warehouse_id\n                    from bk_commodity c \n                    inner join \n                    (select TOTAL(CASE i.type WHEN 0 THEN -amount ELSE amount END) as amount,i.commodity_id as commodity_id\n                    from bk_inventory_record as i \n                    where i.group_id =? \n                        and i.warehouse_id = ?\n                        and i.operator_type != 2 \n                        and (i.verify_state = 0 or i.verify_state = 2)\n                        group by commodity_id) tf \n                    on c.commodity_id = tf.commodity_id\n                    where c.group_id = ? \n                    and c.price_in != -1\n                    and c.warehouse_id = ?\n                    and c.operator_type != 2\n                    order by amount\n    ";
    // Four parameters in SQL order: groupId and warehouseId for the inventory subquery, then
    // groupId and warehouseId for the commodity filter.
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
    // As with getWarehouseListMoney, the Single runs the query on each subscription and always
    // emits a list, possibly an empty one.
    return RxRoom.createSingle(new Callable<List<WarehouseTempData>>() {
      @Override
      public List<WarehouseTempData> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPriceIn = CursorUtil.getColumnIndexOrThrow(_cursor, "price_in");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
          final List<WarehouseTempData> _result = new ArrayList<WarehouseTempData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WarehouseTempData _item;
            final double _tmpAmount;
            // Each row carries the net amount and the unit price_in separately; any total value is
            // left for the caller to compute.
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final double _tmpPriceIn;
            _tmpPriceIn = _cursor.getDouble(_cursorIndexOfPriceIn);
            final String _tmpWarehouseId;
            if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
              _tmpWarehouseId = null;
            } else {
              _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            }
            _item = new WarehouseTempData(_tmpWarehouseId,_tmpAmount,_tmpPriceIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the statement only at garbage collection, so it stays usable for repeated
      // subscriptions.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void insert(Warehouse warehouse) {
    __db.assertNotSuspendingTransaction();
    // Wrapping the single insert in a transaction means a failure inside the adapter leaves
    // nothing written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWarehouse.insert(warehouse);
      // The transaction is marked successful only if insert returned normally; an OR ABORT
      // conflict throws first, so endTransaction rolls back and the exception reaches the caller.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Warehouse queryForId(String warehouseId) {
    // warehouse_id is the key the update statement matches on; if more than one row matched here,
    // only the first row the cursor returns would be used.
    final String _sql = "select * from bk_warehouse where warehouse_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (warehouseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, warehouseId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouse_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "order_num");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
      final Warehouse _result;
      // moveToFirst is false when no row matches, and the method then returns null, so callers
      // must check for null.
      if (_cursor.moveToFirst()) {
        final String _tmpWarehouseId;
        if (_cursor.isNull(_cursorIndexOfWarehouseId)) {
          _tmpWarehouseId = null;
        } else {
          _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpOrderNum;
        _tmpOrderNum = _cursor.getInt(_cursorIndexOfOrderNum);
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
        _result = new Warehouse(_tmpWarehouseId,_tmpName,_tmpOrderNum,_tmpGroupId,_tmpUserId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType);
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
  public void update(Warehouse warehouse) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this one warehouse; if no row has that warehouse_id, nothing
      // changes and no error is raised.
      __updateAdapterOfWarehouse.handle(warehouse);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<Warehouse> warehouse) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All updates in the list share one transaction, so an exception on any element rolls back
      // the ones that came before it; an empty list commits nothing.
      __updateAdapterOfWarehouse.handleMultiple(warehouse);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
