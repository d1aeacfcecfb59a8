/*
 * Stores and reads bill-type rows in the bk_bill_type table through a Room database. Writes go
 * through three statements: an insertion adapter, an update adapter keyed by bill_id, and a shared
 * statement that marks a row deleted by setting operator_type to 2 with a new update_time and
 * version. Each write runs in its own transaction. Reads bind their arguments, run a query on the
 * same database and map each row's thirteen columns into a BillType in a fixed constructor order.
 * Every read except the lookup by id skips rows whose operator_type is 2. Two reads return RxJava
 * Singles that run when subscribed, and the rest run synchronously on the caller's thread.
 */
package com.belnerel.bk.db.dao;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.belnerel.bk.db.table.BillType;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements each query and write method of BillTypeDao; one instance holds one set of write
 * statements tied to the database passed to the constructor.
 */
public final class BillTypeDao_Impl extends BillTypeDao {

    /**
     * Database that every method queries and opens transactions on; the adapters and the shared
     * delete statement are built against it too.
     */
    private final RoomDatabase __db;
    /**
     * Insert adapter; its INSERT OR ABORT makes a constraint conflict fail the statement and throw
     * instead of replacing the existing row.
     */
    private final EntityInsertionAdapter<BillType> __insertionAdapterOfBillType;
    /**
     * Update adapter that selects rows by bill_id, so the entity's billId both picks the row and
     * is written back into it.
     */
    private final EntityDeletionOrUpdateAdapter<BillType> __updateAdapterOfBillType;
    /**
     * Shared statement behind deleteById, acquired and released on each call.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    /**
     * Wires the three write statements to the given database; all later write calls share them.
     */
    public BillTypeDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfBillType = new EntityInsertionAdapter<BillType>(database) {
            @Override
            public String createQuery() {
                // The thirteen columns listed here must match the placeholder order that bind uses
                // below, so adding a column means changing both.
                return "INSERT OR ABORT INTO `bk_bill_type` (`bill_id`,`name`,`icon`,`color`,`type`,`order_num`,`group_id`,`user_id`,`book_id`,`add_time`,`update_time`,`version`,`operator_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills the placeholders from the entity in the same column order as the INSERT list.
            @Override
            public void bind(SupportSQLiteStatement statement, BillType entity) {
                // Text fields are bound as NULL when null, because bindString does not accept a
                // null value.
                if (entity.getBillId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getBillId());
                }
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                if (entity.getIcon() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getIcon());
                }
                if (entity.getColor() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getColor());
                }
                // type and order_num are primitives, so they are bound directly with no null
                // check.
                statement.bindLong(5, entity.getType());
                statement.bindLong(6, entity.getOrderNum());
                if (entity.getGroupId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getGroupId());
                }
                if (entity.getUserId() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getUserId());
                }
                if (entity.getBookId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getBookId());
                }
                if (entity.getAddTime() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getAddTime());
                }
                if (entity.getUpdateTime() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getUpdateTime());
                }
                // version is bound as a long and operator_type as an int widened to long; reads
                // map them back with getLong and getInt.
                statement.bindLong(12, entity.getVersion());
                statement.bindLong(13, entity.getOperatorType());
            }
        };
        this.__updateAdapterOfBillType = new EntityDeletionOrUpdateAdapter<BillType>(database) {
            @Override
            public String createQuery() {
                // The WHERE placeholder is the fourteenth parameter, bound from the same billId as
                // the first, so the key column is rewritten to its own value.
                return "UPDATE OR ABORT `bk_bill_type` SET `bill_id` = ?,`name` = ?,`icon` = ?,`color` = ?,`type` = ?,`order_num` = ?,`group_id` = ?,`user_id` = ?,`book_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ? WHERE `bill_id` = ?";
            }

            // Binds the same thirteen values as the insert adapter, then the key once more for the
            // WHERE clause.
            @Override
            public void bind(SupportSQLiteStatement statement, BillType entity) {
                if (entity.getBillId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getBillId());
                }
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                if (entity.getIcon() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getIcon());
                }
                if (entity.getColor() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getColor());
                }
                statement.bindLong(5, entity.getType());
                statement.bindLong(6, entity.getOrderNum());
                if (entity.getGroupId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getGroupId());
                }
                if (entity.getUserId() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getUserId());
                }
                if (entity.getBookId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getBookId());
                }
                if (entity.getAddTime() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getAddTime());
                }
                if (entity.getUpdateTime() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getUpdateTime());
                }
                statement.bindLong(12, entity.getVersion());
                statement.bindLong(13, entity.getOperatorType());
                // A null billId binds NULL here, and bill_id = NULL is never true in SQL, so such
                // an entity updates no row.
                if (entity.getBillId() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getBillId());
                }
            }
        };
        // Marks a row deleted without removing it: operator_type becomes 2, which the list, max
        // and name queries in this class filter out, while queryForBtId still finds the row.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // operator_type is fixed at 2 in the SQL; only update_time, version and the key
                // come from the caller.
                return "update bk_bill_type set update_time = ?,version = ?,operator_type = 2 where bill_id = ?";
            }
        };
    }

    /**
     * Inserts one row inside its own transaction.
     */
    @Override
    public void insert(BillType type) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfBillType.insert(type);
            // Marking success before endTransaction is what commits; if insert throws, this is
            // skipped and endTransaction rolls the insert back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(BillType type) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The count of changed rows from handle is discarded, so an unmatched billId finishes
            // without error.
            this.__updateAdapterOfBillType.handle(type);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Soft delete: the row stays in the table with the given updateTime and version and
     * operator_type 2. For example, deleteById("b1", "t", 5) sets update_time 't', version 5 and
     * operator_type 2 where bill_id is 'b1'.
     */
    @Override
    public void deleteById(String billId, String updateTime, long version) {
        this.__db.assertNotSuspendingTransaction();
        // The statement is bound fresh on every call and handed back in the finally block, so it
        // can serve the next call.
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteById.acquire();
        if (updateTime == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, updateTime);
        }
        acquire.bindLong(2, version);
        if (billId == null) {
            acquire.bindNull(3);
        } else {
            acquire.bindString(3, billId);
        }
        // Binding happens before the transaction opens; only the execution runs inside it.
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Release runs after endTransaction even if the update threw, so the shared statement
            // is always returned.
            this.__preparedStmtOfDeleteById.release(acquire);
        }
    }

    /**
     * Lists live types of one type value for a group and book, ordered by order_num ascending; the
     * query runs on subscription, not when this method returns.
     */
    @Override
    public Single<List<BillType>> getBookBtList(String groupId, String bookId, int type) {
        // Three parameters are declared so the pooled query holds exactly the slots bound below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from bk_bill_type where group_id = ? and book_id = ? and type = ? and operator_type != 2 order by order_num", 3);
        // A null groupId or bookId is bound as NULL, and an = comparison with NULL matches no row,
        // so the Single then emits an empty list.
        if (groupId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, groupId);
        }
        if (bookId == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, bookId);
        }
        _statement.bindLong(3, type);
        // The callable captures the bound statement, so every subscription reruns the same query
        // with the same arguments.
        return RxRoom.createSingle(new Callable<List<BillType>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<BillType> call() {
                // Runs on whatever thread subscribes, and no transaction is opened for this read.
                Cursor cursor = DBUtil.query(BillTypeDao_Impl.this.__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name once per query; getColumnIndexOrThrow
                    // throws if a column is missing from the result.
                    int billId = CursorUtil.getColumnIndexOrThrow(cursor, "bill_id");
                    int name = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int icon = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
                    int color = CursorUtil.getColumnIndexOrThrow(cursor, "color");
                    int type = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                    int orderNum = CursorUtil.getColumnIndexOrThrow(cursor, "order_num");
                    int groupId = CursorUtil.getColumnIndexOrThrow(cursor, "group_id");
                    int userId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
                    int bookId = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
                    int addTime = CursorUtil.getColumnIndexOrThrow(cursor, "add_time");
                    int updateTime = CursorUtil.getColumnIndexOrThrow(cursor, "update_time");
                    int version = CursorUtil.getColumnIndexOrThrow(cursor, "version");
                    int operatorType = CursorUtil.getColumnIndexOrThrow(cursor, "operator_type");
                    // Presized to the row count; an empty result gives an empty list, not an
                    // error.
                    List<BillType> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Arguments follow the BillType constructor order: bill_id, name, icon,
                        // color, type, order_num, group_id, user_id, book_id, add_time,
                        // update_time, version, operator_type. Nullable text columns become null,
                        // and numeric columns are read directly.
                        arrayList.add(new BillType(cursor.isNull(billId) ? null : cursor.getString(billId), cursor.isNull(name) ? null : cursor.getString(name), cursor.isNull(icon) ? null : cursor.getString(icon), cursor.isNull(color) ? null : cursor.getString(color), cursor.getInt(type), cursor.getInt(orderNum), cursor.isNull(groupId) ? null : cursor.getString(groupId), cursor.isNull(userId) ? null : cursor.getString(userId), cursor.isNull(bookId) ? null : cursor.getString(bookId), cursor.isNull(addTime) ? null : cursor.getString(addTime), cursor.isNull(updateTime) ? null : cursor.getString(updateTime), cursor.getLong(version), cursor.getInt(operatorType)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Looks up one type by bill_id regardless of operator_type, so a soft-deleted row is still
     * returned.
     */
    @Override
    public Single<BillType> queryForBtId(String btId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from bk_bill_type where bill_id = ?", 1);
        if (btId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, btId);
        }
        return RxRoom.createSingle(new Callable<BillType>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public BillType call() {
                BillType billType;
                Cursor cursor = DBUtil.query(BillTypeDao_Impl.this.__db, _statement, false, null);
                try {
                    int billId = CursorUtil.getColumnIndexOrThrow(cursor, "bill_id");
                    int name = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int icon = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
                    int color = CursorUtil.getColumnIndexOrThrow(cursor, "color");
                    int type = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                    int orderNum = CursorUtil.getColumnIndexOrThrow(cursor, "order_num");
                    int groupId = CursorUtil.getColumnIndexOrThrow(cursor, "group_id");
                    int userId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
                    int bookId = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
                    int addTime = CursorUtil.getColumnIndexOrThrow(cursor, "add_time");
                    int updateTime = CursorUtil.getColumnIndexOrThrow(cursor, "update_time");
                    int version = CursorUtil.getColumnIndexOrThrow(cursor, "version");
                    int operatorType = CursorUtil.getColumnIndexOrThrow(cursor, "operator_type");
                    // Only the first row is used if more than one row matches.
                    if (cursor.moveToFirst()) {
                        billType = new BillType(cursor.isNull(billId) ? null : cursor.getString(billId), cursor.isNull(name) ? null : cursor.getString(name), cursor.isNull(icon) ? null : cursor.getString(icon), cursor.isNull(color) ? null : cursor.getString(color), cursor.getInt(type), cursor.getInt(orderNum), cursor.isNull(groupId) ? null : cursor.getString(groupId), cursor.isNull(userId) ? null : cursor.getString(userId), cursor.isNull(bookId) ? null : cursor.getString(bookId), cursor.isNull(addTime) ? null : cursor.getString(addTime), cursor.isNull(updateTime) ? null : cursor.getString(updateTime), cursor.getLong(version), cursor.getInt(operatorType));
                    } else {
                        billType = null;
                    }
                    if (billType != null) {
                        return billType;
                    }
                    // With no row the Single fails with EmptyResultSetException instead of
                    // emitting a value, because an RxJava Single cannot emit null; subscribers
                    // must handle this error for a missing id.
                    throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Returns the highest order_num among live types of the group and book, running synchronously.
     */
    @Override
    public int getMaxOrder(String groupId, String bookId) {
        int maxOrder = 0;
        // An aggregate query yields one row even when nothing matches, with max as NULL; the 0
        // default above only applies if the cursor has no row at all.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select max(order_num) from bk_bill_type where group_id = ? and book_id = ?  and operator_type != 2", 2);
        if (groupId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, groupId);
        }
        if (bookId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, bookId);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, statement, false, null);
        try {
            if (cursor.moveToFirst()) {
                maxOrder = cursor.getInt(0);
            }
            return maxOrder;
        } finally {
            cursor.close();
            // The pooled statement is released in finally, so it goes back even when reading
            // throws.
            statement.release();
        }
    }

    /**
     * Same filter as getBookBtList but across every type value and synchronous; returns live rows
     * only, ordered by order_num.
     */
    @Override
    public List<BillType> getBookBtIgnoreTypeList(String groupId, String bookId) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from bk_bill_type where group_id = ? and book_id = ? and operator_type != 2 order by order_num", 2);
        if (groupId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, groupId);
        }
        if (bookId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, bookId);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, statement, false, null);
        try {
            int billIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bill_id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int iconIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
            int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int orderNumIndex = CursorUtil.getColumnIndexOrThrow(cursor, "order_num");
            int groupIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "group_id");
            int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int bookIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
            int addTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "add_time");
            int updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "update_time");
            int versionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "version");
            int operatorTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "operator_type");
            // An empty result gives an empty list, never null.
            ArrayList<BillType> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                arrayList.add(new BillType(cursor.isNull(billIdIndex) ? null : cursor.getString(billIdIndex), cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex), cursor.isNull(iconIndex) ? null : cursor.getString(iconIndex), cursor.isNull(colorIndex) ? null : cursor.getString(colorIndex), cursor.getInt(typeIndex), cursor.getInt(orderNumIndex), cursor.isNull(groupIdIndex) ? null : cursor.getString(groupIdIndex), cursor.isNull(userIdIndex) ? null : cursor.getString(userIdIndex), cursor.isNull(bookIdIndex) ? null : cursor.getString(bookIdIndex), cursor.isNull(addTimeIndex) ? null : cursor.getString(addTimeIndex), cursor.isNull(updateTimeIndex) ? null : cursor.getString(updateTimeIndex), cursor.getLong(versionIndex), cursor.getInt(operatorTypeIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    /**
     * Finds a live type in the same group, book and type value with the given name, other than
     * billId itself; returns the first match or null.
     */
    @Override
    public BillType getBtByName(String groupId, String billId, String bookId, int type, String name) {
        BillType billType;
        // bill_id != ? excludes the row being edited, so a type does not clash with its own name.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from bk_bill_type where group_id = ? and bill_id != ? and book_id = ? and type = ? and name = ? and operator_type != 2", 5);
        if (groupId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, groupId);
        }
        // A null billId makes bill_id != NULL evaluate to NULL, so the query matches nothing and
        // the method returns null.
        if (billId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, billId);
        }
        if (bookId == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, bookId);
        }
        statement.bindLong(4, type);
        if (name == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, name);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, statement, false, null);
        try {
            int billIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bill_id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int iconIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
            int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int orderNumIndex = CursorUtil.getColumnIndexOrThrow(cursor, "order_num");
            int groupIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "group_id");
            int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int bookIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
            int addTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "add_time");
            int updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "update_time");
            int versionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "version");
            int operatorTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "operator_type");
            if (cursor.moveToFirst()) {
                billType = new BillType(cursor.isNull(billIdIndex) ? null : cursor.getString(billIdIndex), cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex), cursor.isNull(iconIndex) ? null : cursor.getString(iconIndex), cursor.isNull(colorIndex) ? null : cursor.getString(colorIndex), cursor.getInt(typeIndex), cursor.getInt(orderNumIndex), cursor.isNull(groupIdIndex) ? null : cursor.getString(groupIdIndex), cursor.isNull(userIdIndex) ? null : cursor.getString(userIdIndex), cursor.isNull(bookIdIndex) ? null : cursor.getString(bookIdIndex), cursor.isNull(addTimeIndex) ? null : cursor.getString(addTimeIndex), cursor.isNull(updateTimeIndex) ? null : cursor.getString(updateTimeIndex), cursor.getLong(versionIndex), cursor.getInt(operatorTypeIndex));
            } else {
                billType = null;
            }
            // Unlike queryForBtId, an empty result raises no exception; callers get null.
            return billType;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    /**
     * Collects the bill_ids of live types with the given name in any of the given books.
     */
    @Override
    public List<String> getBillIdsInBooksWithName(List<String> bookIds, String name) {
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("select bill_id from bk_bill_type where book_id in (");
        // bookIds must be non-null, since size() is called before any binding.
        int size = bookIds.size();
        // Appends one comma-separated ? per book id; with three ids the SQL becomes "... book_id
        // in (?,?,?) and name = ? and operator_type != 2".
        StringUtil.appendPlaceholders(builder, size);
        builder.append(") and name = ");
        builder.append("?");
        builder.append(" and operator_type != 2");
        String sql = builder.toString();
        int index = 1;
        // Placeholders are numbered from 1, so the name takes the slot after the last book id: 4
        // in the three-id example, which is also the parameter count passed to acquire.
        int nameIndex = size + 1;
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, nameIndex);
        // Ids are bound in list order to slots 1 to size; a null entry binds NULL, which the IN
        // test never matches.
        for (String bookId : bookIds) {
            if (bookId == null) {
                statement.bindNull(index);
            } else {
                statement.bindString(index, bookId);
            }
            index++;
        }
        if (name == null) {
            statement.bindNull(nameIndex);
        } else {
            statement.bindString(nameIndex, name);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, statement, false, null);
        try {
            ArrayList<String> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Reads column 0, the only selected column; a NULL bill_id is kept in the list as
                // null.
                arrayList.add(cursor.isNull(0) ? null : cursor.getString(0));
            }
            return arrayList;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    /**
     * Inserts every row in one transaction, so a conflict on any of them rolls back the whole
     * batch.
     */
    @Override
    public void insert(List<BillType> list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfBillType.insert(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns no converter classes: every column maps to String, int or long without a type
     * converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Updates each entity by its bill_id in one transaction; if any update throws, none of the
     * batch is kept.
     */
    @Override
    public void update(List<BillType> list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handleMultiple runs the update once per list element; elements whose billId matches
            // no row are skipped without error.
            this.__updateAdapterOfBillType.handleMultiple(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
