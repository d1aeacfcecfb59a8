/*
 * Implements TradeDao over Room for bk_trade: a few writes, each in its own transaction, and many
 * reads. Every read builds its SQL text and hands it with its arguments to __acquire, which
 * expands list arguments into runs of placeholders and binds each value. The pooled statement then
 * goes to a runner: __queryList, __queryRow and __queryDouble block and release it at once, while
 * __singleList and __singleRow wrap the read in an RxJava Single. Public overload families differ
 * only in the project and trader filters they pass to shared private builders, which grow SQL and
 * arguments side by side through __whereProjectTrader.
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
import com.belnerel.bk.bean.db.BarViewListData;
import com.belnerel.bk.bean.db.CurvePoint;
import com.belnerel.bk.bean.db.PieViewListData;
import com.belnerel.bk.bean.db.ProjectTotalData;
import com.belnerel.bk.bean.db.TotalData;
import com.belnerel.bk.bean.db.TotalOutInMoney;
import com.belnerel.bk.bean.db.TotalTypeMoney;
import com.belnerel.bk.bean.db.TradeExportData;
import com.belnerel.bk.bean.db.TradeItemData;
import com.belnerel.bk.bean.db.TradeMoneyData;
import com.belnerel.bk.db.table.Trade;
import io.reactivex.Single;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for bk_trade, scoped by group. Reads leave out deleted rows (operator_type 2).
 * <p>
 * A receivable/payable trade (type 1, 2, 4, 5) and the settlement trades made for it share type
 * and type_id; settlement trades carry a short bill_type_id (under 4 characters, the test the
 * detail screens and the Excel export use), the original a real bill type. Sums by trade type
 * count original trades only, as the export does.
 * <p>
 * "ProjectNull"/"TraderNull" queries take trades without a project/trader, the others the trades
 * of the given ids. Pages of a list end at lastTradeDate (exclusive) and hold whole days: the
 * trades of the latest `limit` dates before it. The analysis queries take today as an upper date.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TradeDao_Impl extends TradeDao {
  // The select list every TradeItemData query starts from. The bill type, account and trader
  // tables all have a name column, so the account and trader names are aliased and the bare "name"
  // is the bill type's, which __tradeItemDataConverter reads by that name. project_id and
  // member_id come from the joined rows, not from t, so a trade whose project row is missing reads
  // as having no project. tr is not joined here: each query appends TRADER_JOIN or
  // LOAN_TRADER_JOIN, without which tr.name has no table.
  private static final String ITEMS = "SELECT t.trade_id,t.date,t.money,t.book_id,t.type,t.type_id,t.user_id,t.group_id,t.trader_id,t.trade_type,t.pay_type_id,t.memo,t.state,t.bill_type_id,t.update_time,t.add_time,"
      + "bt.name,bt.icon,bt.color,p.project_id,p.project_name,p.project_state,a.name as account_name,m.member_id,m.member_name,tr.name as trader_name"
      + " FROM bk_trade AS t"
      + " LEFT JOIN bk_bill_type AS bt ON t.group_id = bt.group_id AND t.book_id = bt.book_id AND t.bill_type_id = bt.bill_id"
      + " LEFT JOIN bk_project as p ON t.project_id = p.project_id AND t.group_id = p.group_id"
      + " LEFT JOIN bk_account as a ON t.pay_type_id = a.account_id AND t.group_id = a.group_id"
      + " LEFT JOIN bk_group_member_new as m ON t.user_id = m.member_id AND t.group_id = m.group_id";

  // Joins the trader named by the trade's own trader_id; through the LEFT JOIN a trade without a
  // trader row still appears, with a null trader_name.
  private static final String TRADER_JOIN = " LEFT JOIN bk_trader AS tr ON t.trader_id = tr.trader_id AND t.group_id = tr.group_id";

  /** A loan trade's trader is the loan's. */
  private static final String LOAN_TRADER_JOIN = " LEFT JOIN bk_loan AS lo ON t.type_id = lo.loan_id LEFT JOIN bk_trader AS tr ON lo.trader_id = tr.trader_id";

  // Base of the list queries: one group's live trades. Each further condition is appended with a
  // leading AND, and the group_id placeholder is always the first argument bound.
  private static final String ITEMS_IN_GROUP = ITEMS + TRADER_JOIN + " WHERE t.group_id = ? AND t.operator_type != 2";

  // Newest first; add_time breaks ties between trades of the same date, so a day's trades keep one
  // order from page to page.
  private static final String ORDER = " ORDER BY t.date DESC,t.add_time DESC";

  // The original-trade test as an appendable clause. length() of a NULL bill_type_id is NULL, so
  // such a trade fails both this test and the settlement test length(...) < 4, while an empty
  // bill_type_id has length 0 and passes the settlement test.
  private static final String ORIGINAL = " AND length(t.bill_type_id) >= 4";

  /** Trades that need no approval (0) or were approved (2). */
  private static final String APPROVED = " AND (t.verify_state = 0 or t.verify_state = 2)";

  /** The dates of one page: `limit` latest dates before lastTradeDate, of the trades matched by the given condition. */
  private static final String PAGE_DATES = " AND t.date in (SELECT DISTINCT t.date FROM bk_trade AS t WHERE t.group_id = ? AND t.operator_type != 2%s AND t.date < ? ORDER BY t.date DESC LIMIT ?)";

  /** Stands for "any project" / "any trader" where a query filters on neither. */
  private static final List<String> ANY = new ArrayList<String>(0);

  // Bound as a list, so a query's "type in (?)" becomes "type in (?,?,?,?)" with these four
  // values.
  private static final List<Integer> RP_TYPES = Arrays.asList(1, 2, 4, 5);

  // The database every statement runs against and whose transactions wrap each write.
  private final RoomDatabase __db;

  // Binds one Trade into the INSERT; the same adapter serves single and batch inserts.
  private final EntityInsertionAdapter<Trade> __insertionAdapterOfTrade;

  // Binds one Trade into the UPDATE keyed by trade_id; the changed-row count it returns is not
  // passed on by update().
  private final EntityDeletionOrUpdateAdapter<Trade> __updateAdapterOfTrade;

  // The soft-delete and restore statements share one bind order, update_time, version, group_id,
  // then the id, which __execute depends on.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBookTrade;

  private final SharedSQLiteStatement __preparedStmtOfDeleteProjectTrade;

  private final SharedSQLiteStatement __preparedStmtOfRestore;

  // Turns the cursor's current row into one result; __readList calls it once per row after
  // moveToNext, so it must read the row without moving the cursor.
  private interface RowConverter<T> {
    T convert(Cursor _cursor);
  }

  // Builds the adapters and shared statements once; each compiles its SQL on first use and reuses
  // the compiled statement after that.
  public TradeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrade = new EntityInsertionAdapter<Trade>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a constraint conflict fails the statement, the exception skips
        // setTransactionSuccessful in insert(), and endTransaction rolls the whole transaction
        // back, a batch included.
        return "INSERT OR ABORT INTO `bk_trade` (`trade_id`,`money`,`trade_type`,`pay_type_id`,`date`,`memo`,`book_id`,`group_id`,`user_id`,`type`,`type_id`,`bill_type_id`,`trader_id`,`state`,`project_id`,`add_time`,`update_time`,`version`,`operator_type`,`verify_state`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Trade value) {
        if (value.getTradeId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTradeId());
        }
        stmt.bindDouble(2, value.getMoney());
        stmt.bindLong(3, value.getTradeType());
        if (value.getPayTypeId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPayTypeId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDate());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMemo());
        }
        if (value.getBookId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBookId());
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
        stmt.bindLong(10, value.getType());
        if (value.getTypeId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTypeId());
        }
        if (value.getBillTypeId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBillTypeId());
        }
        if (value.getTraderId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getTraderId());
        }
        stmt.bindLong(14, value.getState());
        if (value.getProjectId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getProjectId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getUpdateTime());
        }
        // version, operator_type and verify_state are written as the caller set them on the Trade;
        // nothing here fills them in.
        stmt.bindLong(18, value.getVersion());
        stmt.bindLong(19, value.getOperatorType());
        stmt.bindLong(20, value.getVerifyState());
      }
    };
    this.__updateAdapterOfTrade = new EntityDeletionOrUpdateAdapter<Trade>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column of the row whose trade_id matches, trade_id itself included; a
        // Trade with no matching row changes nothing and raises no error.
        return "UPDATE OR ABORT `bk_trade` SET `trade_id` = ?,`money` = ?,`trade_type` = ?,`pay_type_id` = ?,`date` = ?,`memo` = ?,`book_id` = ?,`group_id` = ?,`user_id` = ?,`type` = ?,`type_id` = ?,`bill_type_id` = ?,`trader_id` = ?,`state` = ?,`project_id` = ?,`add_time` = ?,`update_time` = ?,`version` = ?,`operator_type` = ?,`verify_state` = ? WHERE `trade_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Trade value) {
        if (value.getTradeId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTradeId());
        }
        stmt.bindDouble(2, value.getMoney());
        stmt.bindLong(3, value.getTradeType());
        if (value.getPayTypeId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPayTypeId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDate());
        }
        if (value.getMemo() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMemo());
        }
        if (value.getBookId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBookId());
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
        stmt.bindLong(10, value.getType());
        if (value.getTypeId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTypeId());
        }
        if (value.getBillTypeId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBillTypeId());
        }
        if (value.getTraderId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getTraderId());
        }
        stmt.bindLong(14, value.getState());
        if (value.getProjectId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getProjectId());
        }
        if (value.getAddTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAddTime());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getUpdateTime());
        }
        stmt.bindLong(18, value.getVersion());
        stmt.bindLong(19, value.getOperatorType());
        stmt.bindLong(20, value.getVerifyState());
        // Placeholder 21 is the WHERE trade_id, bound from the same getter as placeholder 1, so
        // the SET never gives the row a different id.
        if (value.getTradeId() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getTradeId());
        }
      }
    };
    this.__preparedStmtOfDeleteBookTrade = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Soft delete of a book's trades: rows stay and are marked operator_type 2 with the
        // caller's update_time and version. The operator_type != 2 guard leaves already deleted
        // rows and their stamps untouched, so the returned count holds only the rows deleted by
        // this call.
        return "update bk_trade set operator_type = 2,update_time = ?,version = ? where group_id = ? and book_id = ? and operator_type != 2";
      }
    };
    this.__preparedStmtOfDeleteProjectTrade = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The same soft delete applied to one project's trades.
        return "update bk_trade set operator_type = 2,update_time = ?,version = ? where group_id = ? and project_id = ? and operator_type != 2";
      }
    };
    this.__preparedStmtOfRestore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No operator_type guard here: the row is set to 1 and restamped whether it was deleted or
        // live.
        return "update bk_trade set operator_type = 1,update_time = ?,version = ? where group_id = ? and trade_id = ?";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Trade trade) {
    // Room's check that this blocking write is not called from inside a suspending transaction;
    // the insert then runs in its own transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrade.insert(trade);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<Trade> trades) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so one failing row undoes every row inserted
      // before it.
      __insertionAdapterOfTrade.insert(trades);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Trade trade) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTrade.handle(trade);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<Trade> trades) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All updates of the list commit together or not at all.
      __updateAdapterOfTrade.handleMultiple(trades);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteBookTrade(final String groupId, final String bookId, final String updateTime, final long version) {
    // __execute takes updateTime before version, the order of the statement's placeholders.
    return __execute(__preparedStmtOfDeleteBookTrade, updateTime, version, groupId, bookId);
  }

  @Override
  public int deleteProjectTrade(final String groupId, final String projectId, final String updateTime, final long version) {
    return __execute(__preparedStmtOfDeleteProjectTrade, updateTime, version, groupId, projectId);
  }

  @Override
  public void restore(final String groupId, final long version, final String updateTime, final String tradeId) {
    // The interface passes version before updateTime; the call puts them into the statement's
    // order, and the changed-row count is dropped.
    __execute(__preparedStmtOfRestore, updateTime, version, groupId, tradeId);
  }

  @Override
  public Single<List<Trade>> getTradesByTypeId(final String groupId, final String typeId) {
    // Every live trade sharing typeId, the original and its settlement trades alike, ordered by
    // trade_type.
    return __singleList(__acquire("select * from bk_trade where group_id = ? and type_id = ? and operator_type != 2 order by trade_type", groupId, typeId), TradeDao_Impl::__entityCursorConverterTrade);
  }

  /**
   * The original trade of typeId: the one with a real bill type, else the first added.
   */
  @Override
  public Single<Trade> getTradeByTypeId(final String groupId, final String typeId) {
    // length(bill_type_id) < 4 is 0 for a trade with a real bill type and 1 for a settlement, so
    // ascending order puts the original first and add_time then picks the earliest. Example: an
    // original added after a settlement still comes back, since 0 sorts before 1. No row fails the
    // Single with EmptyResultSetException.
    return __singleRow(__acquire("select * from bk_trade where group_id = ? and type_id = ? and operator_type != 2 order by length(bill_type_id) < 4,add_time limit 1", groupId, typeId), TradeDao_Impl::__entityCursorConverterTrade);
  }

  @Override
  public Single<Trade> getTradeByTradeId(final String tradeId) {
    // A deleted trade counts as missing and fails the Single.
    return __singleRow(__acquire("select * from bk_trade where trade_id = ? and operator_type != 2", tradeId), TradeDao_Impl::__entityCursorConverterTrade);
  }

  @Override
  public Trade getTradeByTradeIdIgnoreDelete(final String tradeId) {
    // Blocking; deleted rows are found too, and null comes back when no row has the id.
    return __queryRow(__acquire("select * from bk_trade where trade_id = ?", tradeId), TradeDao_Impl::__entityCursorConverterTrade);
  }

  @Override
  public List<Trade> getTradesByTradeIds(final List<String> tradeIds) {
    // tradeIds expands to one placeholder per id; an empty list leaves "in ()", which SQLite
    // matches against no row, so the result is empty.
    return __queryList(__acquire("select * from bk_trade where trade_id in (?) and operator_type != 2", tradeIds), TradeDao_Impl::__entityCursorConverterTrade);
  }

  @Override
  public List<Trade> getTradeInBook(final String groupId, final String bookId) {
    // Blocking read of a book's live trades, newest first.
    return __queryList(__acquire("select * from bk_trade where group_id = ? and book_id = ? and operator_type != 2 order by date desc,add_time desc", groupId, bookId), TradeDao_Impl::__entityCursorConverterTrade);
  }

  @Override
  public Single<List<Trade>> getErrorTradeWithBillIdIsNull(final String groupId) {
    // ifnull(...,'') = '' catches NULL and empty bill_type_id alike, the trades that carry no bill
    // type at all.
    return __singleList(__acquire("select * from bk_trade where group_id = ? and ifnull(bill_type_id,'') = '' and operator_type != 2", groupId), TradeDao_Impl::__entityCursorConverterTrade);
  }

  /**
   * The other trades of the same type and type_id: for an original trade, its settlement trades.
   */
  @Override
  public Single<List<Trade>> getRelatedTradeList(final int type, final String typeId, final String tradeId) {
    // Matched on type and type_id only; tradeId itself is left out, and the rest come oldest first
    // by date, then add_time.
    return __singleList(__acquire("select * from bk_trade where type = ? and type_id = ? and trade_id != ? and operator_type != 2 order by date,add_time", type, typeId, tradeId), TradeDao_Impl::__entityCursorConverterTrade);
  }

  @Override
  public Single<List<Trade>> getTradeEarnestTrade(final int type, final String typeId, final String tradeId) {
    // Returns exactly the rows of getRelatedTradeList.
    return getRelatedTradeList(type, typeId, tradeId);
  }

  @Override
  public Single<List<TradeItemData>> getTradeRelatedList(final int type, final String typeId, final String tradeId) {
    // The same related trades as TradeItemData with names joined in, but newest first, the reverse
    // of getRelatedTradeList.
    return __singleList(__acquire(ITEMS + TRADER_JOIN + " WHERE t.type = ? AND t.type_id = ? AND t.trade_id != ? AND t.operator_type != 2" + ORDER, type, typeId, tradeId), this::__tradeItemDataConverter);
  }

  /**
   * The settlement trades of typeId other than tradeId.
   */
  @Override
  public Single<List<Trade>> getSettlementTradeList(final String groupId, final String tradeId, final String typeId) {
    // Unlike getTradeTotalBackMoney, this matches on typeId without the type column; oldest first.
    return __singleList(__acquire("select * from bk_trade where group_id = ? and trade_id != ? and type_id = ? and length(bill_type_id) < 4 and operator_type != 2 order by date,add_time", groupId, tradeId, typeId), TradeDao_Impl::__entityCursorConverterTrade);
  }

  /**
   * What has been settled of a trade: the money of the other settlement trades of its type and
   * type_id.
   */
  @Override
  public double getTradeTotalBackMoney(final String groupId, final String tradeId, final int type, final String typeId) {
    // TOTAL, unlike SUM, gives 0.0 over no rows, so a trade with nothing settled yields 0.0 rather
    // than NULL. Example: an original of 100 with settlements of 30 and 20, asked with the
    // original's tradeId, gives 50.0; asked with the id of the 30 settlement, gives 20.0.
    return __queryDouble(__acquire("select TOTAL(money) from bk_trade where group_id = ? and trade_id != ? and type = ? and type_id = ? and length(bill_type_id) < 4 and operator_type != 2", groupId, tradeId, type, typeId));
  }

  @Override
  public List<Trade> getRPTradeFinish(final String groupId, final List<Integer> types) {
    // Settled (state 1) originals of the given types, blocking.
    return __queryList(__acquire("select * from bk_trade as t where t.group_id = ? and t.type in (?) and t.state = 1 and t.operator_type != 2" + ORIGINAL, groupId, types), TradeDao_Impl::__entityCursorConverterTrade);
  }

  @Override
  public Single<String> getTradeMinDate(final String groupId) {
    // min() over no rows still yields one row holding NULL; the converter turns it into null,
    // which __singleRow treats as empty, so a group without trades fails the Single with
    // EmptyResultSetException.
    return __singleRow(__acquire("select min(date) from bk_trade where group_id = ? and operator_type != 2", groupId), _cursor -> _cursor.isNull(0) ? null : _cursor.getString(0));
  }

  @Override
  public Single<List<String>> getMonthTradeDate(final String groupId, final List<String> bookIds, final String startDate, final String endDate) {
    // Dates compare as text, so startDate and endDate must be in the stored date format; each
    // matching date is listed once, newest first.
    return __singleList(__acquire("select distinct date from bk_trade where group_id = ? and book_id in (?) and date >= ? and date <= ? and operator_type != 2 order by date desc", groupId, bookIds, startDate, endDate), _cursor -> _cursor.getString(0));
  }

  @Override
  public List<String> queryTraderIdInTradeWithGroupBookSet(final String groupId, final List<String> bookIds) {
    // The ifnull test drops NULL and empty trader ids alike, so each returned id is non-empty and
    // listed once.
    return __queryList(__acquire("select distinct trader_id from bk_trade where group_id = ? and book_id in (?) and ifnull(trader_id,'') != '' and operator_type != 2", groupId, bookIds), _cursor -> _cursor.getString(0));
  }

  @Override
  public int getTradeCountInBook(final String groupId, final String bookId) {
    // count(*) always yields exactly one row, so __queryDouble's get(0) has a value; the double is
    // cut back to an int.
    return (int) __queryDouble(__acquire("select count(*) from bk_trade where group_id = ? and book_id = ? and operator_type != 2", groupId, bookId));
  }

  @Override
  public int getTradeCountInProject(final String groupId, final String projectId) {
    return (int) __queryDouble(__acquire("select count(*) from bk_trade where group_id = ? and project_id = ? and operator_type != 2", groupId, projectId));
  }

  @Override
  public TradeItemData getDeleteTradeByTradeId(final String tradeId) {
    // Only deleted rows (operator_type 2); null when the trade is missing or still live.
    return __queryRow(__acquire(ITEMS + TRADER_JOIN + " WHERE t.trade_id = ? AND t.operator_type = 2", tradeId), this::__tradeItemDataConverter);
  }

  @Override
  public Single<TradeItemData> getTradeDataByTradeId(final String tradeId) {
    // A missing or deleted trade fails the Single with EmptyResultSetException.
    return __singleRow(__acquire(ITEMS + TRADER_JOIN + " WHERE t.trade_id = ? AND t.operator_type != 2", tradeId), this::__tradeItemDataConverter);
  }

  @Override
  public Single<TradeItemData> getLoanTradeDataByTradeId(final String tradeId) {
    // The trader comes through the loan that the trade's type_id names, not from the trade's own
    // trader_id.
    return __singleRow(__acquire(ITEMS + LOAN_TRADER_JOIN + " WHERE t.trade_id = ? AND t.operator_type != 2", tradeId), this::__tradeItemDataConverter);
  }

  /**
   * The latest unsettled receivable/payable trades.
   */
  @Override
  public Single<List<TradeItemData>> getRpTradeList(final String groupId, final int limit) {
    // Arguments follow the placeholders: groupId, RP_TYPES expanded to four placeholders, then
    // limit bound as a long. ORIGINAL keeps settlement trades out, so each open receivable or
    // payable appears once.
    return __singleList(__acquire(ITEMS_IN_GROUP + " AND t.type in (?) AND t.state = 0" + ORIGINAL + ORDER + " LIMIT ?", groupId, RP_TYPES, limit), this::__tradeItemDataConverter);
  }

  @Override
  public Single<List<TradeItemData>> getTradeDataByVerifyState(final String groupId, final int verifyState) {
    // Neither ORIGINAL nor a type filter applies, so settlement trades with this verify_state are
    // listed too.
    return __singleList(__acquire(ITEMS_IN_GROUP + " AND t.verify_state = ?" + ORDER, groupId, verifyState), this::__tradeItemDataConverter);
  }

  @Override
  public Single<List<TradeItemData>> getTradeInTrader(final String groupId, final String traderId) {
    // All of a trader's live trades, settlements included, newest first.
    return __singleList(__acquire(ITEMS_IN_GROUP + " AND t.trader_id = ?" + ORDER, groupId, traderId), this::__tradeItemDataConverter);
  }

  @Override
  public Single<List<TradeItemData>> getTradesInDate(final String groupId, final List<String> bookIds, final String date) {
    // One day's trades over several books; an empty bookIds gives an empty list.
    return __singleList(__acquire(ITEMS_IN_GROUP + " AND t.book_id in (?) AND t.date = ?" + ORDER, groupId, bookIds, date), this::__tradeItemDataConverter);
  }

  /**
   * key is a number: trades of that money.
   */
  @Override
  public Single<List<TradeItemData>> searchTradeByEqual(final String groupId, final String key) {
    // The key is bound as text and compared with the money column as it stands.
    return __singleList(__acquire(ITEMS_IN_GROUP + " AND t.money = ?" + ORDER, groupId, key), this::__tradeItemDataConverter);
  }

  /**
   * key is a LIKE pattern, matched against the memo and the bill type's name.
   */
  @Override
  public Single<List<TradeItemData>> searchTradeByLike(final String groupId, final String key) {
    // The pattern is bound twice, once per LIKE. bt.name is NULL for a trade without a bill type
    // row, and then only the memo can match. SQLite's LIKE ignores case for ASCII letters only.
    return __singleList(__acquire(ITEMS_IN_GROUP + " AND (t.memo like ? OR bt.name like ?)" + ORDER, groupId, key, key), this::__tradeItemDataConverter);
  }

  @Override
  public Single<List<TradeItemData>> getProjectTradeData(final String groupId, final String projectId, final String lastTradeDate, final int limit) {
    // Placeholders run through the outer query and then the PAGE_DATES subquery, so groupId and
    // projectId are passed twice. Example: live dates D1 > D2 > D3 before lastTradeDate with limit
    // 2 give every trade of D1 and D2; passing D2 as lastTradeDate then gives D3.
    return __singleList(__acquire(ITEMS_IN_GROUP + " AND t.project_id = ?" + String.format(PAGE_DATES, " AND t.project_id = ?") + ORDER,
        groupId, projectId, groupId, projectId, lastTradeDate, limit), this::__tradeItemDataConverter);
  }

  @Override
  public List<TradeItemData> getTradeListInProject(final String groupId, final String projectId, final List<String> bookIds, final String lastTradeDate, final int limit) {
    // The same paging over a project within some books; bookIds is passed twice and expands once
    // in the outer and once in the inner "in (?)".
    return __queryList(__acquire(ITEMS_IN_GROUP + " AND t.project_id = ? AND t.book_id in (?)" + String.format(PAGE_DATES, " AND t.project_id = ? AND t.book_id in (?)") + ORDER,
        groupId, projectId, bookIds, groupId, projectId, bookIds, lastTradeDate, limit), this::__tradeItemDataConverter);
  }

  /**
   * A page of a book's trades of one type (typeId is the trade's type) from startDate on.
   */
  @Override
  public List<TradeItemData> getTypeTradeList(final String groupId, final String bookId, final String startDate, final String lastTradeDate, final int limit, final int typeId) {
    // startDate is applied in the subquery only; the outer query keeps just the trades on the
    // chosen dates, and those are all on or after startDate.
    return __queryList(__acquire(ITEMS_IN_GROUP + " AND t.book_id = ? AND t.type = ?" + String.format(PAGE_DATES, " AND t.book_id = ? AND t.type = ? AND t.date >= ?") + ORDER,
        groupId, bookId, typeId, groupId, bookId, typeId, startDate, lastTradeDate, limit), this::__tradeItemDataConverter);
  }

  /**
   * A page of a book's trades of the given trade types (0 income, 1 expense) from startDate on.
   */
  @Override
  public List<TradeItemData> getAllTradeList(final String groupId, final String bookId, final String startDate, final String lastTradeDate, final int limit, final List<Integer> tradeTypes) {
    // tradeTypes expands twice, once per "in (?)". Example: [0, 1] pages through income and
    // expense together, [1] through expense alone.
    return __queryList(__acquire(ITEMS_IN_GROUP + " AND t.book_id = ? AND t.trade_type in (?)" + String.format(PAGE_DATES, " AND t.book_id = ? AND t.trade_type in (?) AND t.date >= ?") + ORDER,
        groupId, bookId, tradeTypes, groupId, bookId, tradeTypes, startDate, lastTradeDate, limit), this::__tradeItemDataConverter);
  }

  // Unsettled (state 0) trades of one receivable/payable type.

  @Override
  public List<TradeItemData> getTypeTradeUnFinishList(final String groupId, final List<String> bookIds, final String startDate, final String endDate, final int type) {
    // ANY for both: no project or trader filter over the given books.
    return __unFinish(groupId, bookIds, ANY, ANY, startDate, endDate, type);
  }

  @Override
  public List<TradeItemData> getTypeTradeUnFinishListInBook(final String groupId, final String bookId, final String startDate, final String endDate, final int type) {
    // The single book is wrapped as a list to fill the "book_id in (?)" clause.
    return __unFinish(groupId, Collections.singletonList(bookId), ANY, ANY, startDate, endDate, type);
  }

  @Override
  public List<TradeItemData> getTypeTradeUnFinishListInProject(final String groupId, final String projectId, final int type) {
    // No book or date filter: every unsettled trade of that type in the project.
    return __queryList(__acquire(ITEMS_IN_GROUP + " AND t.project_id = ? AND t.type = ? AND t.state = 0" + ORDER, groupId, projectId, type), this::__tradeItemDataConverter);
  }

  @Override
  public List<TradeItemData> getTypeTradeUnFinishListInTrader(final String groupId, final String traderId, final int type) {
    return __queryList(__acquire(ITEMS_IN_GROUP + " AND t.trader_id = ? AND t.type = ? AND t.state = 0" + ORDER, groupId, traderId, type), this::__tradeItemDataConverter);
  }

  @Override
  public List<TradeItemData> getTypeTradeUnFinishListProjectNotNullTraderNotNull(final String groupId, final List<String> bookIds, final List<String> projectIds, final String traderId, final String startDate, final String endDate, final int type) {
    // traderId is wrapped in a one-item list; a null traderId binds NULL, and "in (NULL)" matches
    // no row.
    return __unFinish(groupId, bookIds, projectIds, Collections.singletonList(traderId), startDate, endDate, type);
  }

  @Override
  public List<TradeItemData> getTypeTradeUnFinishListProjectNotNullTraderNull(final String groupId, final List<String> bookIds, final List<String> projectIds, final String startDate, final String endDate, final int type) {
    // A null traderIds takes only the trades without a trader.
    return __unFinish(groupId, bookIds, projectIds, null, startDate, endDate, type);
  }

  @Override
  public List<TradeItemData> getTypeTradeUnFinishListProjectNullTraderNotNull(final String groupId, final List<String> bookIds, final String traderId, final String startDate, final String endDate, final int type) {
    return __unFinish(groupId, bookIds, null, Collections.singletonList(traderId), startDate, endDate, type);
  }

  @Override
  public List<TradeItemData> getTypeTradeUnFinishListProjectNullTraderNull(final String groupId, final List<String> bookIds, final String startDate, final String endDate, final int type) {
    // Both null: trades with neither a project nor a trader.
    return __unFinish(groupId, bookIds, null, null, startDate, endDate, type);
  }

  // _args must grow in the order the placeholders appear: group and books first, then whatever
  // __whereProjectTrader adds, then the dates and type. Both date bounds are inclusive here.
  private List<TradeItemData> __unFinish(String groupId, List<String> bookIds, List<String> projectIds, List<String> traderIds, String startDate, String endDate, int type) {
    final List<Object> _args = new ArrayList<Object>(Arrays.asList(groupId, bookIds));
    final StringBuilder _sql = new StringBuilder(ITEMS_IN_GROUP + " AND t.book_id in (?)");
    __whereProjectTrader(_sql, _args, projectIds, traderIds);
    _sql.append(" AND t.date >= ? AND t.date <= ? AND t.type = ? AND t.state = 0").append(ORDER);
    _args.addAll(Arrays.asList(startDate, endDate, type));
    // toArray spreads the collected values into __acquire's varargs, where list values among them
    // still expand.
    return __queryList(__acquire(_sql.toString(), _args.toArray()), this::__tradeItemDataConverter);
  }

  // The trades behind a pie slice (Pvd), a bar (Bvd) and a curve (Cvd) of the analysis page. The
  // pie and bar screens pass the transfer type (7) to leave out and the trade type to show.

  @Override
  public Single<List<TradeItemData>> getPvdTradeTotalData(final String groupId, final List<String> bookIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    // ANY skips the project and trader filters, and a null billTypeIds skips the bill type filter.
    return __viewDetail(groupId, bookIds, ANY, ANY, null, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getPvdTradeTotalData(final String groupId, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    return __viewDetail(groupId, bookIds, projectIds, traderIds, null, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getPvdTradeTotalDataWithProjectNotNullTraderNull(final String groupId, final List<String> bookIds, final List<String> projectIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    return __viewDetail(groupId, bookIds, projectIds, null, null, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getPvdTradeTotalDataWithProjectNullTraderNotNull(final String groupId, final List<String> bookIds, final List<String> traderIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    return __viewDetail(groupId, bookIds, null, traderIds, null, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getPvdTradeBillTypeData(final String groupId, final List<String> bookIds, final List<String> typeIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    // The trades behind chosen bill type slices: typeIds fills "t.bill_type_id in (?)".
    return __viewDetail(groupId, bookIds, ANY, ANY, typeIds, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getPvdTradeBillTypeData(final String groupId, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final List<String> typeIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    return __viewDetail(groupId, bookIds, projectIds, traderIds, typeIds, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getPvdTradeBillTypeDataWithProjectNotNullTraderNull(final String groupId, final List<String> bookIds, final List<String> projectIds, final List<String> typeIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    return __viewDetail(groupId, bookIds, projectIds, null, typeIds, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getPvdTradeBillTypeDataWithProjectNullTraderNotNull(final String groupId, final List<String> bookIds, final List<String> traderIds, final List<String> typeIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    return __viewDetail(groupId, bookIds, null, traderIds, typeIds, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getBvdTradeData(final String groupId, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    // Bar trades of the chosen projects and traders.
    return __viewDetail(groupId, bookIds, projectIds, traderIds, null, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getBvdTradeDataWithProjectNotNullTraderNull(final String groupId, final List<String> bookIds, final List<String> projectIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    return __viewDetail(groupId, bookIds, projectIds, null, null, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getBvdTradeDataWithProjectNullTraderNotNull(final String groupId, final List<String> bookIds, final List<String> traderIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    return __viewDetail(groupId, bookIds, null, traderIds, null, startDate, endDate, exceptType, tradeType);
  }

  @Override
  public Single<List<TradeItemData>> getBvdTradeDataWithProjectNullTraderNull(final String groupId, final List<String> bookIds, final String startDate, final String endDate, final int exceptType, final int tradeType) {
    return __viewDetail(groupId, bookIds, null, null, null, startDate, endDate, exceptType, tradeType);
  }

  // Unlike projectIds and traderIds, a null billTypeIds means no bill type filter, not trades
  // without a bill type.
  private Single<List<TradeItemData>> __viewDetail(String groupId, List<String> bookIds, List<String> projectIds, List<String> traderIds, List<String> billTypeIds, String startDate, String endDate, int exceptType, int tradeType) {
    final List<Object> _args = new ArrayList<Object>(Arrays.asList(groupId, bookIds));
    final StringBuilder _sql = new StringBuilder(ITEMS_IN_GROUP + " AND t.book_id in (?)");
    __whereProjectTrader(_sql, _args, projectIds, traderIds);
    if (billTypeIds != null) {
      _sql.append(" AND t.bill_type_id in (?)");
      _args.add(billTypeIds);
    }
    // The end bound is exclusive: callers pass the day after the range, then the oldest date shown.
    _sql.append(" AND t.date >= ? AND t.date < ? AND t.type != ? AND t.trade_type = ?").append(ORIGINAL).append(ORDER);
    // exceptType drops one type, tradeType keeps one trade type. Example: exceptType 7 with
    // tradeType 1 lists expense trades other than transfers, from startDate up to the day before
    // endDate.
    _args.addAll(Arrays.asList(startDate, endDate, exceptType, tradeType));
    return __singleList(__acquire(_sql.toString(), _args.toArray()), this::__tradeItemDataConverter);
  }

  @Override
  public Single<List<TradeItemData>> getCvdTradeData(final String groupId, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final String startDate, final String endDate, final List<Integer> types) {
    return __curveDetail(groupId, bookIds, projectIds, traderIds, startDate, endDate, types);
  }

  @Override
  public Single<List<TradeItemData>> getCvdTradeDataWithProjectNullTraderNull(final String groupId, final List<String> bookIds, final String startDate, final String endDate, final List<Integer> types) {
    return __curveDetail(groupId, bookIds, null, null, startDate, endDate, types);
  }

  @Override
  public Single<List<TradeItemData>> getCvdTradeDataProjectNotNullTraderNull(final String groupId, final List<String> bookIds, final List<String> projectIds, final String startDate, final String endDate, final List<Integer> types) {
    return __curveDetail(groupId, bookIds, projectIds, null, startDate, endDate, types);
  }

  @Override
  public Single<List<TradeItemData>> getCvdTradeDataWithProjectNullTraderNotNull(final String groupId, final List<String> bookIds, final List<String> traderIds, final String startDate, final String endDate, final List<Integer> types) {
    return __curveDetail(groupId, bookIds, null, traderIds, startDate, endDate, types);
  }

  // Unlike __viewDetail, the end date is inclusive and no type is excluded; tradeTypes is a list,
  // so one call can cover income and expense.
  private Single<List<TradeItemData>> __curveDetail(String groupId, List<String> bookIds, List<String> projectIds, List<String> traderIds, String startDate, String endDate, List<Integer> tradeTypes) {
    final List<Object> _args = new ArrayList<Object>(Arrays.asList(groupId, bookIds));
    final StringBuilder _sql = new StringBuilder(ITEMS_IN_GROUP + " AND t.book_id in (?)");
    __whereProjectTrader(_sql, _args, projectIds, traderIds);
    _sql.append(" AND t.date >= ? AND t.date <= ? AND t.trade_type in (?)").append(ORIGINAL).append(ORDER);
    _args.addAll(Arrays.asList(startDate, endDate, tradeTypes));
    return __singleList(__acquire(_sql.toString(), _args.toArray()), this::__tradeItemDataConverter);
  }

  // Receivable/payable trades of the analysis page; the screen passes the type (1, 2, 4 or 5) and
  // the state (0 unsettled).

  @Override
  public Single<List<TradeItemData>> getRPDataWithProjectNullTraderNotNull(final String groupId, final String startDate, final String endDate, final List<String> bookIds, final List<String> traderIds, final int type, final int state) {
    return __rpData(groupId, startDate, endDate, bookIds, null, traderIds, type, state);
  }

  @Override
  public Single<List<TradeItemData>> getRPDataWithProjectNullTraderNull(final String groupId, final String startDate, final String endDate, final List<String> bookIds, final int type, final int state) {
    return __rpData(groupId, startDate, endDate, bookIds, null, null, type, state);
  }

  @Override
  public Single<List<TradeItemData>> getRPDataProjectNotNullTraderNull(final String groupId, final String startDate, final String endDate, final List<String> bookIds, final List<String> projectIds, final int type, final int state) {
    return __rpData(groupId, startDate, endDate, bookIds, projectIds, null, type, state);
  }

  @Override
  public Single<List<TradeItemData>> getRPDataProjectTrader(final String groupId, final String startDate, final String endDate, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final int type, final int state) {
    return __rpData(groupId, startDate, endDate, bookIds, projectIds, traderIds, type, state);
  }

  // Here the dates come before the books in the SQL text, so _args starts with them; project and
  // trader arguments follow the books, then type and state.
  private Single<List<TradeItemData>> __rpData(String groupId, String startDate, String endDate, List<String> bookIds, List<String> projectIds, List<String> traderIds, int type, int state) {
    final List<Object> _args = new ArrayList<Object>(Arrays.asList(groupId, startDate, endDate, bookIds));
    final StringBuilder _sql = new StringBuilder(ITEMS_IN_GROUP + " AND t.date >= ? AND t.date <= ? AND t.book_id in (?)");
    __whereProjectTrader(_sql, _args, projectIds, traderIds);
    _sql.append(" AND t.type = ? AND t.state = ?").append(ORIGINAL).append(ORDER);
    _args.addAll(Arrays.asList(type, state));
    return __singleList(__acquire(_sql.toString(), _args.toArray()), this::__tradeItemDataConverter);
  }

  // Sums by trade type (0 income, 1 expense), over original trades.

  @Override
  public List<TotalOutInMoney> getAllTradeMoneyInProject(final String groupId, final String projectId, final List<String> bookIds) {
    // TOTAL sums per trade_type; a trade type with no trades has no row at all rather than a row
    // of 0.0, so callers get one row per trade type present.
    return __queryList(__acquire("SELECT TOTAL(t.money),t.trade_type FROM bk_trade AS t WHERE t.group_id = ? AND t.project_id = ? AND t.book_id in (?) AND t.operator_type != 2" + APPROVED + ORIGINAL + " GROUP BY t.trade_type", groupId, projectId, bookIds), this::__totalOutInMoneyConverter);
  }

  @Override
  public List<TotalOutInMoney> getTotalMoneyInTrader(final String groupId, final String traderId) {
    return __queryList(__acquire("SELECT TOTAL(t.money),t.trade_type FROM bk_trade AS t WHERE t.group_id = ? AND t.trader_id = ? AND t.operator_type != 2" + APPROVED + ORIGINAL + " GROUP BY t.trade_type", groupId, traderId), this::__totalOutInMoneyConverter);
  }

  @Override
  public List<TotalOutInMoney> getAllTradeMoney(final String groupId, final String bookId, final String startDate, final String endDate) {
    // Both date bounds are inclusive; only approved originals count.
    return __queryList(__acquire("SELECT TOTAL(t.money),t.trade_type FROM bk_trade AS t WHERE t.group_id = ? AND t.book_id = ? AND t.date >= ? AND t.date <= ? AND t.operator_type != 2" + APPROVED + ORIGINAL + " GROUP BY t.trade_type", groupId, bookId, startDate, endDate), this::__totalOutInMoneyConverter);
  }

  @Override
  public List<TotalOutInMoney> getTypeTradeMoney(final String groupId, final String bookId, final String startDate, final String endDate, final int typeId) {
    // typeId is matched against the type column, not type_id.
    return __queryList(__acquire("SELECT TOTAL(t.money),t.trade_type FROM bk_trade AS t WHERE t.group_id = ? AND t.book_id = ? AND t.date >= ? AND t.date <= ? AND t.type = ? AND t.operator_type != 2" + APPROVED + ORIGINAL + " GROUP BY t.trade_type", groupId, bookId, startDate, endDate, typeId), this::__totalOutInMoneyConverter);
  }

  /**
   * A project's money by trade type over the books of a book set.
   */
  @Override
  public Single<List<ProjectTotalData>> getProjectTotalMoney(final String groupId, final String projectId, final String bookSetId) {
    // The inner join keeps only trades whose book is live and in bookSetId, matching the book by
    // book_id alone. APPROVED is not applied here, so trades awaiting approval count.
    return __singleList(__acquire("SELECT TOTAL(t.money),t.trade_type FROM bk_trade AS t INNER JOIN bk_book AS b ON t.book_id = b.book_id AND b.operator_type != 2 WHERE t.group_id = ? AND t.project_id = ? AND b.book_set_id = ? AND t.operator_type != 2" + ORIGINAL + " GROUP BY t.trade_type", groupId, projectId, bookSetId),
        _cursor -> new ProjectTotalData(_cursor.getDouble(0), _cursor.getInt(1)));
  }

  /**
   * Settled receivable/payable trades of a project, by type; being settled, all their money is back.
   */
  @Override
  public List<TotalTypeMoney> getAllTypeTradeMoneyFinishInProject(final String groupId, final String projectId, final List<String> bookIds, final int tradeType) {
    // Both the total and the back money read column 0. Example: settled trades of type 1 worth 40
    // and 60 give one row holding 100.0 twice.
    return __queryList(__acquire("SELECT TOTAL(t.money),t.type FROM bk_trade AS t WHERE t.group_id = ? AND t.project_id = ? AND t.book_id in (?) AND t.trade_type = ? AND t.type in (?) AND t.state = 1 AND t.operator_type != 2" + ORIGINAL + " GROUP BY t.type", groupId, projectId, bookIds, tradeType, RP_TYPES),
        _cursor -> new TotalTypeMoney(_cursor.getDouble(0), _cursor.getInt(1), _cursor.getDouble(0)));
  }

  // Original trades of the given types, one row each; TradeDao adds what is settled of them.

  @Override
  public List<TradeMoneyData> getTypeTradeMoneyInBook(final String groupId, final String bookId, final List<Integer> types, final String startDate, final String endDate) {
    // ifnull turns a NULL type_id into '' so the converter reads a non-null string; both date
    // bounds are inclusive.
    return __queryList(__acquire("SELECT t.type,ifnull(t.type_id,''),t.trade_id,t.money FROM bk_trade AS t WHERE t.group_id = ? AND t.book_id = ? AND t.type in (?) AND t.date >= ? AND t.date <= ? AND t.operator_type != 2" + APPROVED + ORIGINAL, groupId, bookId, types, startDate, endDate), this::__tradeMoneyDataConverter);
  }

  @Override
  public List<TradeMoneyData> getTypeTradeMoneyInProject(final String groupId, final String projectId, final List<Integer> types) {
    return __queryList(__acquire("SELECT t.type,ifnull(t.type_id,''),t.trade_id,t.money FROM bk_trade AS t WHERE t.group_id = ? AND t.project_id = ? AND t.type in (?) AND t.operator_type != 2" + APPROVED + ORIGINAL, groupId, projectId, types), this::__tradeMoneyDataConverter);
  }

  @Override
  public List<TradeMoneyData> getTypeTradeMoneyInTrader(final String groupId, final String traderId, final List<Integer> types) {
    return __queryList(__acquire("SELECT t.type,ifnull(t.type_id,''),t.trade_id,t.money FROM bk_trade AS t WHERE t.group_id = ? AND t.trader_id = ? AND t.type in (?) AND t.operator_type != 2" + APPROVED + ORIGINAL, groupId, traderId, types), this::__tradeMoneyDataConverter);
  }

  /**
   * The money of the settlement trades of type typeId booked in a book between the dates.
   */
  @Override
  public double getBookYearMonthTradeTotalBackMoneyReal(final String groupId, final String bookId, final String startDate, final String endDate, final int typeId) {
    // Settlement trades are picked by their own date, not by the date of the trade they settle.
    return __queryDouble(__acquire("SELECT TOTAL(t.money) FROM bk_trade AS t WHERE t.group_id = ? AND t.book_id = ? AND t.date >= ? AND t.date <= ? AND t.type = ? AND length(t.bill_type_id) < 4 AND t.operator_type != 2", groupId, bookId, startDate, endDate, typeId));
  }

  @Override
  public double getProjectYearMonthTradeTotalBackMoneyReal(final String groupId, final String projectId, final int typeId) {
    // No date bound: every settlement trade of that type in the project.
    return __queryDouble(__acquire("SELECT TOTAL(t.money) FROM bk_trade AS t WHERE t.group_id = ? AND t.project_id = ? AND t.type = ? AND length(t.bill_type_id) < 4 AND t.operator_type != 2", groupId, projectId, typeId));
  }

  // The analysis page: totals, bars by trader, pie slices by bill type (trades with a bill type
  // row, as in the export: the page parses each slice's color) and curve points, of the original
  // trades in the chosen books up to today. A bar's expense is negative: the page sorts expense
  // bars ascending, largest first.

  @Override
  public Single<List<TotalData>> getTotalDataWithProjectTrader(final String groupId, final String today, final String startDate, final String endDate, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds) {
    return __totalData(groupId, today, startDate, endDate, bookIds, projectIds, traderIds);
  }

  @Override
  public Single<List<TotalData>> getTotalDataWithProjectNotNullTraderNull(final String groupId, final String today, final String startDate, final String endDate, final List<String> bookIds, final List<String> projectIds) {
    return __totalData(groupId, today, startDate, endDate, bookIds, projectIds, null);
  }

  @Override
  public Single<List<TotalData>> getTotalDataWithProjectNullTraderNotNull(final String groupId, final String today, final String startDate, final String endDate, final List<String> bookIds, final List<String> traderIds) {
    return __totalData(groupId, today, startDate, endDate, bookIds, null, traderIds);
  }

  @Override
  public Single<List<TotalData>> getTotalDataWithProjectNullTraderNull(final String groupId, final String today, final String startDate, final String endDate, final List<String> bookIds) {
    return __totalData(groupId, today, startDate, endDate, bookIds, null, null);
  }

  // t.date <= today and t.date <= endDate together cap the range at the earlier of the two.
  // Example: a month range ending after today stops at today. _args follows the SQL: group, today,
  // start, end, books, then the project and trader arguments.
  private Single<List<TotalData>> __totalData(String groupId, String today, String startDate, String endDate, List<String> bookIds, List<String> projectIds, List<String> traderIds) {
    final List<Object> _args = new ArrayList<Object>(Arrays.asList(groupId, today, startDate, endDate, bookIds));
    final StringBuilder _sql = new StringBuilder("SELECT TOTAL(t.money),t.trade_type FROM bk_trade AS t WHERE t.group_id = ? AND t.operator_type != 2" + APPROVED + " AND t.date <= ? AND t.date >= ? AND t.date <= ? AND t.book_id in (?)");
    __whereProjectTrader(_sql, _args, projectIds, traderIds);
    _sql.append(ORIGINAL).append(" GROUP BY t.trade_type");
    // One TotalData per trade type present, read by position: total, then trade type.
    return __singleList(__acquire(_sql.toString(), _args.toArray()), _cursor -> new TotalData(_cursor.getDouble(0), _cursor.getInt(1)));
  }

  @Override
  public Single<List<BarViewListData>> getFormBarDataWithProjectTrader(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final String startDate, final String endDate, final int tradeType) {
    return __formBarData(groupId, today, bookIds, projectIds, traderIds, startDate, endDate, tradeType);
  }

  @Override
  public Single<List<BarViewListData>> getFormBarDataWithProjectNotNullTraderNull(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final String startDate, final String endDate, final int tradeType) {
    return __formBarData(groupId, today, bookIds, projectIds, null, startDate, endDate, tradeType);
  }

  @Override
  public Single<List<BarViewListData>> getFormBarDataWithProjectNullTraderNotNull(final String groupId, final String today, final List<String> bookIds, final List<String> traderIds, final String startDate, final String endDate, final int tradeType) {
    return __formBarData(groupId, today, bookIds, null, traderIds, startDate, endDate, tradeType);
  }

  @Override
  public Single<List<BarViewListData>> getFormBarDataWithProjectNullTraderNull(final String groupId, final String today, final List<String> bookIds, final String startDate, final String endDate, final int tradeType) {
    return __formBarData(groupId, today, bookIds, null, null, startDate, endDate, tradeType);
  }

  // Groups by trader; the CASE adds income (trade_type 0) as positive and any other trade type as
  // negative, so with tradeType 1 every bar total is zero or below. Example: expenses of 30 and 20
  // for one trader give -50.0.
  private Single<List<BarViewListData>> __formBarData(String groupId, String today, List<String> bookIds, List<String> projectIds, List<String> traderIds, String startDate, String endDate, int tradeType) {
    final List<Object> _args = new ArrayList<Object>(Arrays.asList(groupId, today, bookIds));
    final StringBuilder _sql = new StringBuilder("SELECT tr.name,TOTAL(case t.trade_type when 0 then t.money else -t.money end),t.trader_id,t.trade_type FROM bk_trade AS t" + TRADER_JOIN + " WHERE t.group_id = ? AND t.operator_type != 2" + APPROVED + " AND t.date <= ? AND t.book_id in (?)");
    __whereProjectTrader(_sql, _args, projectIds, traderIds);
    _sql.append(" AND t.date >= ? AND t.date <= ? AND t.trade_type = ?").append(ORIGINAL).append(" GROUP BY t.trader_id");
    _args.addAll(Arrays.asList(startDate, endDate, tradeType));
    // Trades without a trader share the NULL trader_id group and get the fixed label and the
    // "_noTrader" id. A trader_id with no trader row keeps its id but also gets the label, and an
    // empty trader_id forms its own group whose id is "".
    return __singleList(__acquire(_sql.toString(), _args.toArray()), _cursor -> new BarViewListData(_cursor.isNull(0) ? "不记名" : _cursor.getString(0), _cursor.getDouble(1), 0.0, null, _cursor.getInt(3), _cursor.isNull(2) ? "_noTrader" : _cursor.getString(2), 0, null));
  }

  @Override
  public Single<List<PieViewListData>> getFormPieDataWithProjectTrader(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final String startDate, final String endDate, final int tradeType) {
    return __formPieData(groupId, today, bookIds, projectIds, traderIds, startDate, endDate, tradeType);
  }

  @Override
  public Single<List<PieViewListData>> getFormPieDataWithProjectNotNullTraderNull(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final String startDate, final String endDate, final int tradeType) {
    return __formPieData(groupId, today, bookIds, projectIds, null, startDate, endDate, tradeType);
  }

  @Override
  public Single<List<PieViewListData>> getFormPieDataWithProjectNullTraderNotNull(final String groupId, final String today, final List<String> bookIds, final List<String> traderIds, final String startDate, final String endDate, final int tradeType) {
    return __formPieData(groupId, today, bookIds, null, traderIds, startDate, endDate, tradeType);
  }

  @Override
  public Single<List<PieViewListData>> getFormPieDataWithProjectNullTraderNull(final String groupId, final String today, final List<String> bookIds, final String startDate, final String endDate, final int tradeType) {
    return __formPieData(groupId, today, bookIds, null, null, startDate, endDate, tradeType);
  }

  // The inner join drops trades whose bill type has no row in their book, and since NULL never
  // equals anything, every row's bill_type_id is non-null, which lets column 0 be read without a
  // null check.
  private Single<List<PieViewListData>> __formPieData(String groupId, String today, List<String> bookIds, List<String> projectIds, List<String> traderIds, String startDate, String endDate, int tradeType) {
    final List<Object> _args = new ArrayList<Object>(Arrays.asList(groupId, today, bookIds));
    final StringBuilder _sql = new StringBuilder("SELECT t.bill_type_id,bt.name,TOTAL(t.money),bt.icon,bt.color,t.trade_type FROM bk_trade AS t"
        + " INNER JOIN bk_bill_type AS bt ON t.group_id = bt.group_id AND t.book_id = bt.book_id AND t.bill_type_id = bt.bill_id"
        + " WHERE t.group_id = ? AND t.operator_type != 2" + APPROVED + " AND t.date <= ? AND t.book_id in (?)");
    __whereProjectTrader(_sql, _args, projectIds, traderIds);
    // One slice per bill_type_id, its money summed over the matching original trades.
    _sql.append(" AND t.date >= ? AND t.date <= ? AND t.trade_type = ?").append(ORIGINAL).append(" GROUP BY t.bill_type_id");
    _args.addAll(Arrays.asList(startDate, endDate, tradeType));
    // Columns are read by position, and the constructor takes color (column 4) after the trade
    // type (column 5).
    return __singleList(__acquire(_sql.toString(), _args.toArray()), _cursor -> new PieViewListData(_cursor.getString(0), _cursor.isNull(1) ? null : _cursor.getString(1), _cursor.getDouble(2),
        _cursor.isNull(3) ? null : _cursor.getString(3), 0, _cursor.getInt(5), _cursor.isNull(4) ? null : _cursor.getString(4), 0f));
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByDayProjectNotNullTraderNotNull(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    // Time type 3: one point per day.
    return __curveListData(3, groupId, today, bookIds, projectIds, traderIds, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByDayProjectNotNullTraderNull(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    return __curveListData(3, groupId, today, bookIds, projectIds, null, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByDayWithProjectNullTraderNotNull(final String groupId, final String today, final List<String> bookIds, final List<String> traderIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    return __curveListData(3, groupId, today, bookIds, null, traderIds, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByDayWithProjectNullTraderNull(final String groupId, final String today, final List<String> bookIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    return __curveListData(3, groupId, today, bookIds, null, null, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByMonthProjectNotNullTraderNotNull(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    // Time type 2: one point per month.
    return __curveListData(2, groupId, today, bookIds, projectIds, traderIds, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByMonthProjectNotNullTraderNull(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    return __curveListData(2, groupId, today, bookIds, projectIds, null, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByMonthWithProjectNullTraderNotNull(final String groupId, final String today, final List<String> bookIds, final List<String> traderIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    return __curveListData(2, groupId, today, bookIds, null, traderIds, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByMonthWithProjectNullTraderNull(final String groupId, final String today, final List<String> bookIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    return __curveListData(2, groupId, today, bookIds, null, null, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByYearProjectNotNullTraderNotNull(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final List<String> traderIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    // Time type 1: one point per year.
    return __curveListData(1, groupId, today, bookIds, projectIds, traderIds, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByYearProjectNotNullTraderNull(final String groupId, final String today, final List<String> bookIds, final List<String> projectIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    return __curveListData(1, groupId, today, bookIds, projectIds, null, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByYearWithProjectNullTraderNotNull(final String groupId, final String today, final List<String> bookIds, final List<String> traderIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    return __curveListData(1, groupId, today, bookIds, null, traderIds, startDate, endDate, tradeTypes);
  }

  @Override
  public Single<List<CurvePoint>> getCurveListDataByYearWithProjectNullTraderNull(final String groupId, final String today, final List<String> bookIds, final String startDate, final String endDate, final List<Integer> tradeTypes) {
    return __curveListData(1, groupId, today, bookIds, null, null, startDate, endDate, tradeTypes);
  }

  /**
   * One point per day (timeType 3), month (2, dated on its 1st) or year (1, dated 1 January), the
   * time types of the analysis page.
   */
  private Single<List<CurvePoint>> __curveListData(final int timeType, String groupId, String today, List<String> bookIds, List<String> projectIds, List<String> traderIds, String startDate, String endDate, List<Integer> tradeTypes) {
    // _point is one of three fixed SQL expressions chosen by timeType; any value other than 3 or 2
    // falls to the yearly one. Example with timeType 2: a trade dated yyyy-MM-dd lands on the
    // point yyyy-MM-01, so all of a month's trades share one point.
    final String _point = timeType == 3 ? "substr(t.date,1,10)" : timeType == 2 ? "substr(t.date,1,7) || '-01'" : "substr(t.date,1,4) || '-01-01'";
    final List<Object> _args = new ArrayList<Object>(Arrays.asList(groupId, today, bookIds));
    final StringBuilder _sql = new StringBuilder("SELECT " + _point + " AS point,TOTAL(t.money) FROM bk_trade AS t WHERE t.group_id = ? AND t.operator_type != 2" + APPROVED + " AND t.date <= ? AND t.book_id in (?)");
    __whereProjectTrader(_sql, _args, projectIds, traderIds);
    // Points are grouped and ordered as text, oldest first; a period without trades yields no
    // point.
    _sql.append(" AND t.date >= ? AND t.date <= ? AND t.trade_type in (?)").append(ORIGINAL).append(" GROUP BY point ORDER BY point");
    _args.addAll(Arrays.asList(startDate, endDate, tradeTypes));
    return __singleList(__acquire(_sql.toString(), _args.toArray()), _cursor -> new CurvePoint(_cursor.getString(0), _cursor.getDouble(1), timeType));
  }

  // Trades for the Excel export, with the same filters as the export of DataExportActivity;
  // bpName is the book's (by book) or the project's (by project) name, imageList the trade's
  // image names joined by commas. commodityInfo is left to the caller.

  @Override
  public Single<List<TradeExportData>> exportDataByBook(final String groupId, final List<String> bookIds, final String startDate, final String endDate) {
    // The book is joined by group and book_id with deleted books left out of the join, so a trade
    // whose book row is deleted exports with an empty name.
    return __exportData("bk.name", " LEFT JOIN bk_book AS bk ON t.group_id = bk.group_id AND t.book_id = bk.book_id AND bk.operator_type != 2", "t.book_id", groupId, bookIds, startDate, endDate);
  }

  @Override
  public Single<List<TradeExportData>> exportDataByProject(final String groupId, final List<String> projectIds, final String startDate, final String endDate) {
    // The project join has no operator_type condition, so a deleted project's name is still
    // exported.
    return __exportData("p.project_name", " LEFT JOIN bk_project AS p ON t.group_id = p.group_id AND t.project_id = p.project_id", "t.project_id", groupId, projectIds, startDate, endDate);
  }

  // bpName, bpJoin and bpColumn are SQL fragments spliced into the text, fixed by the two callers;
  // ids fills "bpColumn in (?)". Rows come grouped by book or project, then oldest first.
  private Single<List<TradeExportData>> __exportData(String bpName, String bpJoin, String bpColumn, String groupId, List<String> ids, String startDate, String endDate) {
    // trade_type 0 maps to the first label and every other value to the second. The correlated
    // subquery joins each trade's live image names with group_concat's default comma, and ifnull
    // turns no images into ''.
    final String _sql = "SELECT t.trade_id," + bpName + ",(case t.trade_type when 0 then '收入' else '支出' end),bt.name,t.money,t.date,ac.name,tr.name,t.memo,"
        + "ifnull((SELECT group_concat(i.image_name) FROM bk_image AS i WHERE i.foreign_id = t.trade_id AND i.operator_type != 2),'')"
        + " FROM bk_trade AS t INNER JOIN bk_bill_type AS bt ON t.group_id = bt.group_id AND t.book_id = bt.book_id AND t.bill_type_id = bt.bill_id" + bpJoin
        + " LEFT JOIN bk_account AS ac ON t.group_id = ac.group_id AND t.pay_type_id = ac.account_id"
        + " LEFT JOIN bk_trader AS tr ON t.group_id = tr.group_id AND t.trader_id = tr.trader_id"
        + " WHERE t.group_id = ? AND " + bpColumn + " in (?) AND t.date <= ? AND t.date >= ?" + ORIGINAL
        + " AND t.operator_type != 2" + APPROVED + " ORDER BY " + bpColumn + " ASC,t.date ASC,t.add_time ASC";
    // The SQL lists "date <= ?" before "date >= ?", so endDate is bound before startDate; binding
    // them in the parameter order would select nothing unless both dates were equal.
    return __singleList(__acquire(_sql, groupId, ids, endDate, startDate), _cursor -> new TradeExportData(_cursor.getString(0), _cursor.isNull(1) ? "" : _cursor.getString(1),
        _cursor.getString(2), _cursor.getString(3), _cursor.getDouble(4), _cursor.getString(5), _cursor.isNull(6) ? null : _cursor.getString(6),
        _cursor.isNull(7) ? null : _cursor.getString(7), "", _cursor.isNull(8) ? null : _cursor.getString(8), _cursor.getString(9)));
  }

  /**
   * projectIds/traderIds: null takes the trades without a project/trader, ANY does not filter,
   * any other list takes the trades of its ids.
   */
  private static void __whereProjectTrader(StringBuilder _sql, List<Object> _args, List<String> projectIds, List<String> traderIds) {
    // Project then trader clauses are appended with their list arguments in that order, after
    // whatever _args already holds, so each caller must call this right where these placeholders
    // fall in its SQL. ANY is compared by reference: a separately built empty list is a list of no
    // ids and matches no row.
    if (projectIds == null) {
      _sql.append(" AND ifnull(t.project_id,'') = ''");
    } else if (projectIds != ANY) {
      _sql.append(" AND t.project_id in (?)");
      _args.add(projectIds);
    }
    if (traderIds == null) {
      _sql.append(" AND ifnull(t.trader_id,'') = ''");
    } else if (traderIds != ANY) {
      _sql.append(" AND t.trader_id in (?)");
      _args.add(traderIds);
    }
  }

  /**
   * Binds args in order; a List argument fills its "(?)" with one placeholder per item.
   */
  private static RoomSQLiteQuery __acquire(final String sql, final Object... args) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    final List<Object> _values = new ArrayList<Object>();
    int _arg = 0;
    // Every ? in sql is a placeholder, so no SQL passed here may hold a ? inside a string literal;
    // args must supply one value per ?, or args[_arg] throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < sql.length(); i++) {
      final char c = sql.charAt(i);
      if (c != '?') {
        _stringBuilder.append(c);
      } else if (args[_arg] instanceof List) {
        final List<?> _list = (List<?>) args[_arg++];
        StringUtil.appendPlaceholders(_stringBuilder, _list.size());
        _values.addAll(_list);
      } else {
        _stringBuilder.append('?');
        _values.add(args[_arg++]);
      }
    }
    // Sized by the expanded values, not by args; a list longer than SQLite's host-parameter limit
    // makes the query fail when it is compiled.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _values.size());
    int _argIndex = 1;
    for (Object _value : _values) {
      // null binds NULL, a String binds text, a Double binds real, and any other Number, such as
      // the Integer types and limits passed here, binds its long value; a value of another type
      // fails the Number cast with ClassCastException.
      if (_value == null) {
        _statement.bindNull(_argIndex);
      } else if (_value instanceof String) {
        _statement.bindString(_argIndex, (String) _value);
      } else if (_value instanceof Double) {
        _statement.bindDouble(_argIndex, (Double) _value);
      } else {
        _statement.bindLong(_argIndex, ((Number) _value).longValue());
      }
      _argIndex++;
    }
    return _statement;
  }

  // Binds updateTime, version, groupId and id to placeholders 1 to 4, runs the statement in its
  // own transaction and returns the changed-row count.
  private int __execute(final SharedSQLiteStatement _preparedStmt, final String updateTime, final long version, final String groupId, final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = _preparedStmt.acquire();
    int _argIndex = 1;
    // The null in slot 2 only keeps the index in step: that slot is bound with version as a long.
    // A null updateTime, groupId or id binds NULL, and a NULL groupId or id then matches no row.
    for (String _value : new String[] {updateTime, null, groupId, id}) {
      if (_argIndex == 2) {
        _stmt.bindLong(_argIndex, version);
      } else if (_value == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _value);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after endTransaction whether the update succeeded or threw, so the shared
      // statement is free for the next call.
      _preparedStmt.release(_stmt);
    }
  }

  // Runs the query and converts every row; it closes the cursor but leaves releasing the statement
  // to its caller, since the Single runners keep it for later runs.
  private <T> List<T> __readList(final RoomSQLiteQuery _statement, final RowConverter<T> _converter) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<T> _result = new ArrayList<T>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(_converter.convert(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // Blocking run on the calling thread; the statement goes back to Room's pool in finally and must
  // not be used afterwards.
  private <T> List<T> __queryList(final RoomSQLiteQuery _statement, final RowConverter<T> _converter) {
    __db.assertNotSuspendingTransaction();
    try {
      return __readList(_statement, _converter);
    } finally {
      _statement.release();
    }
  }

  /**
   * The first row, or null when there is none.
   */
  private <T> T __queryRow(final RoomSQLiteQuery _statement, final RowConverter<T> _converter) {
    final List<T> _result = __queryList(_statement, _converter);
    return _result.isEmpty() ? null : _result.get(0);
  }

  // Meant for aggregate queries, which return exactly one row even when nothing matches, so get(0)
  // always has a value.
  private double __queryDouble(final RoomSQLiteQuery _statement) {
    return __queryList(_statement, _cursor -> _cursor.getDouble(0)).get(0);
  }

  // The query runs on every subscription, on whatever scheduler the caller subscribes on; the
  // statement is released only when the callable is finalized, so it stays bound for repeated
  // subscriptions.
  private <T> Single<List<T>> __singleList(final RoomSQLiteQuery _statement, final RowConverter<T> _converter) {
    return RxRoom.createSingle(new Callable<List<T>>() {
      @Override
      public List<T> call() {
        return __readList(_statement, _converter);
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back only once the callable is garbage collected, after no
        // Single holds it.
        _statement.release();
      }
    });
  }

  /**
   * The first row; no row (or a null value) fails the Single with EmptyResultSetException.
   */
  private <T> Single<T> __singleRow(final RoomSQLiteQuery _statement, final RowConverter<T> _converter) {
    return RxRoom.createSingle(new Callable<T>() {
      @Override
      public T call() {
        final List<T> _result = __readList(_statement, _converter);
        // A null first value counts as empty too, which is how an aggregate's NULL, as in
        // getTradeMinDate, becomes an error.
        if (_result.isEmpty() || _result.get(0) == null) {
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        }
        return _result.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Column 0 is the TOTAL and column 1 the trade_type, the SELECT order of the sum queries.
  private TotalOutInMoney __totalOutInMoneyConverter(Cursor _cursor) {
    return new TotalOutInMoney(_cursor.getDouble(0), _cursor.getInt(1));
  }

  // Columns by position: type, type_id (never NULL because of ifnull), trade_id, money; the last
  // value starts at 0.0.
  private TradeMoneyData __tradeMoneyDataConverter(Cursor _cursor) {
    return new TradeMoneyData(_cursor.getInt(0), _cursor.getString(1), _cursor.getString(2), _cursor.getDouble(3), 0.0);
  }

  // Columns are found by name on every row, so the select list must keep these names unique;
  // getColumnIndexOrThrow throws IllegalArgumentException when one is missing, as "account_name"
  // and "trader_name" would be without their aliases in ITEMS.
  private TradeItemData __tradeItemDataConverter(Cursor _cursor) {
    final TradeItemData _item = new TradeItemData();
    _item.setTradeId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id")));
    _item.setDate(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "date")));
    _item.setMoney(_cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "money")));
    _item.setBookId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "book_id")));
    _item.setType(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "type")));
    _item.setTypeId(__nullableString(_cursor, "type_id"));
    _item.setUserId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "user_id")));
    _item.setGroupId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "group_id")));
    _item.setTraderId(__nullableString(_cursor, "trader_id"));
    _item.setTradeType(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "trade_type")));
    _item.setPayTypeId(__nullableString(_cursor, "pay_type_id"));
    _item.setMemo(__nullableString(_cursor, "memo"));
    _item.setState(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "state")));
    _item.setBillId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "bill_type_id")));
    _item.setUpdateTime(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "update_time")));
    _item.setAddTime(__nullableString(_cursor, "add_time"));
    _item.setName(__nullableString(_cursor, "name"));
    _item.setIcon(__nullableString(_cursor, "icon"));
    _item.setColor(__nullableString(_cursor, "color"));
    _item.setProjectId(__nullableString(_cursor, "project_id"));
    _item.setProjectName(__nullableString(_cursor, "project_name"));
    _item.setProjectState(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "project_state")));
    _item.setAccountName(__nullableString(_cursor, "account_name"));
    _item.setMemberId(__nullableString(_cursor, "member_id"));
    _item.setMemberName(__nullableString(_cursor, "member_name"));
    _item.setTraderName(__nullableString(_cursor, "trader_name"));
    return _item;
  }

  // A NULL column comes back as null instead of going through getString.
  private static String __nullableString(Cursor _cursor, String _column) {
    final int _index = CursorUtil.getColumnIndexOrThrow(_cursor, _column);
    return _cursor.isNull(_index) ? null : _cursor.getString(_index);
  }

  // Static so the select * queries can share it by method reference; indices are found per row by
  // name, so the column order of bk_trade does not matter.
  static Trade __entityCursorConverterTrade(Cursor _cursor) {
    final int _cursorIndexOfTradeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_id");
    final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
    final int _cursorIndexOfTradeType = CursorUtil.getColumnIndexOrThrow(_cursor, "trade_type");
    final int _cursorIndexOfPayTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_id");
    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
    final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
    final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
    final int _cursorIndexOfBillTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "bill_type_id");
    final int _cursorIndexOfTraderId = CursorUtil.getColumnIndexOrThrow(_cursor, "trader_id");
    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
    final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "add_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfOperatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_type");
    final int _cursorIndexOfVerifyState = CursorUtil.getColumnIndexOrThrow(_cursor, "verify_state");
    final String _tmpTradeId = _cursor.isNull(_cursorIndexOfTradeId) ? null : _cursor.getString(_cursorIndexOfTradeId);
    final double _tmpMoney = _cursor.getDouble(_cursorIndexOfMoney);
    final int _tmpTradeType = _cursor.getInt(_cursorIndexOfTradeType);
    final String _tmpPayTypeId = _cursor.isNull(_cursorIndexOfPayTypeId) ? null : _cursor.getString(_cursorIndexOfPayTypeId);
    final String _tmpDate = _cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getString(_cursorIndexOfDate);
    final String _tmpMemo = _cursor.isNull(_cursorIndexOfMemo) ? null : _cursor.getString(_cursorIndexOfMemo);
    final String _tmpBookId = _cursor.isNull(_cursorIndexOfBookId) ? null : _cursor.getString(_cursorIndexOfBookId);
    final String _tmpGroupId = _cursor.isNull(_cursorIndexOfGroupId) ? null : _cursor.getString(_cursorIndexOfGroupId);
    final String _tmpUserId = _cursor.isNull(_cursorIndexOfUserId) ? null : _cursor.getString(_cursorIndexOfUserId);
    final int _tmpType = _cursor.getInt(_cursorIndexOfType);
    final String _tmpTypeId = _cursor.isNull(_cursorIndexOfTypeId) ? null : _cursor.getString(_cursorIndexOfTypeId);
    final String _tmpBillTypeId = _cursor.isNull(_cursorIndexOfBillTypeId) ? null : _cursor.getString(_cursorIndexOfBillTypeId);
    final String _tmpTraderId = _cursor.isNull(_cursorIndexOfTraderId) ? null : _cursor.getString(_cursorIndexOfTraderId);
    final int _tmpState = _cursor.getInt(_cursorIndexOfState);
    final String _tmpProjectId = _cursor.isNull(_cursorIndexOfProjectId) ? null : _cursor.getString(_cursorIndexOfProjectId);
    final String _tmpAddTime = _cursor.isNull(_cursorIndexOfAddTime) ? null : _cursor.getString(_cursorIndexOfAddTime);
    final String _tmpUpdateTime = _cursor.isNull(_cursorIndexOfUpdateTime) ? null : _cursor.getString(_cursorIndexOfUpdateTime);
    final long _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
    final int _tmpOperatorType = _cursor.getInt(_cursorIndexOfOperatorType);
    final int _tmpVerifyState = _cursor.getInt(_cursorIndexOfVerifyState);
    // The twentieth constructor argument has no column among those read and is always null;
    // verify_state follows it.
    return new Trade(_tmpTradeId,_tmpMoney,_tmpTradeType,_tmpPayTypeId,_tmpDate,_tmpMemo,_tmpBookId,_tmpGroupId,_tmpUserId,_tmpType,_tmpTypeId,_tmpBillTypeId,_tmpTraderId,_tmpState,_tmpProjectId,_tmpAddTime,_tmpUpdateTime,_tmpVersion,_tmpOperatorType,null,_tmpVerifyState);
  }
}
