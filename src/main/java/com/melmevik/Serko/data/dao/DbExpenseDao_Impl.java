/*
 * Maps DbExpense objects to and from rows of the SQLite table expenses through a RoomDatabase, for
 * inserting, bulk deleting and observing expenses. Writes go through one insertion adapter whose
 * bind method fills 24 positional parameters, and through one shared DELETE statement. Reads run a
 * SELECT over every row and rebuild each DbExpense, plus its nested date, user and ledger-value
 * objects, from cursor columns looked up by name. Amounts pass through a BigDecimalConverter as
 * strings in both directions. Write methods return Completables that do nothing until subscribed,
 * and the read method returns LiveData that reruns the query whenever the expenses table changes.
 */
package com.melmevik.Serko.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melmevik.Serko.data.converter.BigDecimalConverter;
import com.melmevik.Serko.data.entity.DbExpense;
import com.melmevik.Serko.data.model.ExpenseDate;
import com.melmevik.Serko.data.model.UserDetail;
import com.melmevik.Serko.incharge_api.GeneralLedgerFieldValue;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements DbExpenseDao on top of a RoomDatabase passed in by the caller; every write runs
 * inside its own database transaction.
 */
public final class DbExpenseDao_Impl implements DbExpenseDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for every insert; its SQL and bind order must agree
   * column for column.
   */
  private final EntityInsertionAdapter<DbExpense> __insertionAdapterOfDbExpense;

  /**
   * Reusable DELETE statement, borrowed with acquire and handed back with release in deleteAll.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * One converter instance serves both bind and the read loop, so amounts are written and parsed
   * by the same rules.
   */
  private final BigDecimalConverter __bigDecimalConverter = new BigDecimalConverter();

  public DbExpenseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDbExpense = new EntityInsertionAdapter<DbExpense>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a row that clashes on a key constraint replaces the stored row
        // rather than failing. The 24 columns listed here are the parameter positions used in
        // bind, so adding a column means changing both the list and every index after it.
        return "INSERT OR REPLACE INTO `expenses`(`offline_id`,`online_id`,`gross_amount`,`tax_amount`,`notes`,`merchant`,`is_corporate`,`currency_code`,`created_date`,`is_synced`,`x_request_id`,`status`,`status_reason`,`comments`,`approver_comments`,`finance_comments`,`year`,`month`,`day`,`id`,`userName`,`valueId`,`description`,`canSubmit`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills each placeholder by position: a null object field becomes SQL NULL, and booleans
      // become 1 or 0.
      @Override
      public void bind(SupportSQLiteStatement stmt, DbExpense value) {
        if (value.getOfflineId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getOfflineId());
        }

        // Position 2 is online_id, filled from getId; the separate id column at position 20 comes
        // from the UserDetail.
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getId());
        }

        // Amounts are stored as the converter's string form; when the converter returns null the
        // column is stored as NULL.
        String _tmp;
        _tmp = __bigDecimalConverter.fromBigDecimal(value.getGrossAmount());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }

        String _tmp_1;
        _tmp_1 = __bigDecimalConverter.fromBigDecimal(value.getTaxAmount());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }

        if (value.getNotes() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNotes());
        }

        if (value.getMerchant() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMerchant());
        }

        // isCorporate is a plain boolean, so it is always stored as 1 or 0 and never as NULL.
        final int _tmp_2;
        _tmp_2 = value.isCorporate ? 1 : 0;
        stmt.bindLong(7, _tmp_2);

        if (value.getCurrencyCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCurrencyCode());
        }

        if (value.getCreatedDate() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCreatedDate());
        }

        final int _tmp_3;
        _tmp_3 = value.isSynced() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);

        if (value.getXRequestId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getXRequestId());
        }

        if (value.getStatus() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getStatus());
        }

        if (value.getStatusReason() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getStatusReason());
        }

        if (value.getComments() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getComments());
        }

        if (value.getApproverComments() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getApproverComments());
        }

        if (value.getFinanceComments() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getFinanceComments());
        }

        // Embedded date fields: a null ExpenseDate and an ExpenseDate whose year, month and day
        // are all null both write three NULLs. The read loop turns that case back into a null
        // ExpenseDate, not an empty one.
        final ExpenseDate _tmpExpenseDate = value.getExpenseDate();
        if (_tmpExpenseDate != null) {
          if (_tmpExpenseDate.getYear() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindLong(17, _tmpExpenseDate.getYear());
          }

          if (_tmpExpenseDate.getMonth() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindLong(18, _tmpExpenseDate.getMonth());
          }

          if (_tmpExpenseDate.getDay() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindLong(19, _tmpExpenseDate.getDay());
          }
        } else {
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
        }

        // UserDetail fills columns id and userName; a null UserDetail leaves both NULL.
        final UserDetail _tmpUserDetail = value.getUserDetail();
        if (_tmpUserDetail != null) {
          if (_tmpUserDetail.getId() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindLong(20, _tmpUserDetail.getId());
          }

          if (_tmpUserDetail.getUserName() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpUserDetail.getUserName());
          }
        } else {
          stmt.bindNull(20);
          stmt.bindNull(21);
        }

        // A non-null groupValue always writes canSubmit as 0 or 1. So that column is never NULL
        // for it, and the read loop always rebuilds a non-null object, even when valueId and
        // description are NULL.
        final GeneralLedgerFieldValue _tmpGroupValue = value.groupValue;
        if (_tmpGroupValue != null) {
          if (_tmpGroupValue.valueId == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindLong(22, _tmpGroupValue.valueId);
          }

          if (_tmpGroupValue.description == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindString(23, _tmpGroupValue.description);
          }

          final int _tmp_4;
          _tmp_4 = _tmpGroupValue.canSubmit ? 1 : 0;
          stmt.bindLong(24, _tmp_4);
        } else {
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
        }
      }
    };
    // Deletes every row of expenses; the statement has no parameters.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM expenses";
        return _query;
      }
    };
  }

  /**
   * Deferred: the insert runs only when the Completable is subscribed, and again on each new
   * subscription.
   */
  @Override
  public Completable insert(final DbExpense dbExpense) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
        // write back and the error reaches the subscriber.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDbExpense.insert(dbExpense);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  /**
   * All expenses in the array are written in one transaction, so a failure on any of them rolls
   * back the whole batch.
   */
  @Override
  public Completable insertExpenses(final DbExpense... dbExpenses) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDbExpense.insert(dbExpenses);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  /**
   * Removes all rows when subscribed. The row count that executeUpdateDelete returns is dropped.
   */
  @Override
  public Completable deleteAll() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The statement is borrowed before the transaction and returned in finally after it ends,
        // so it goes back to the shared slot for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    });
  }

  /**
   * Rows come back ordered by the id column, the one bound from UserDetail.getId. In SQLite
   * ascending order, rows whose id is NULL come first.
   */
  @Override
  public LiveData<List<DbExpense>> getAllItems() {
    final String _sql = "SELECT * from expenses ORDER BY id ASC";
    // Built once per call to getAllItems and reused each time the LiveData recomputes; zero means
    // the query has no arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Registers the query against the expenses table, so any write to that table makes the
    // LiveData run the callable again and emit a fresh list. False means the query is not wrapped
    // in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"expenses"}, false, new Callable<List<DbExpense>>() {
      @Override
      public List<DbExpense> call() throws Exception {
        // The cursor is closed in finally, so an exception while mapping a row does not leak it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Indexes are looked up by column name once per query, not per row; a missing column
          // throws at once instead of returning wrong data.
          final int _cursorIndexOfOfflineId = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_id");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "online_id");
          final int _cursorIndexOfGrossAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "gross_amount");
          final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfIsCorporate = CursorUtil.getColumnIndexOrThrow(_cursor, "is_corporate");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
          final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_synced");
          final int _cursorIndexOfXRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "x_request_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfStatusReason = CursorUtil.getColumnIndexOrThrow(_cursor, "status_reason");
          final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
          final int _cursorIndexOfApproverComments = CursorUtil.getColumnIndexOrThrow(_cursor, "approver_comments");
          final int _cursorIndexOfFinanceComments = CursorUtil.getColumnIndexOrThrow(_cursor, "finance_comments");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "month");
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          // id here is the UserDetail column, separate from online_id, which maps to
          // DbExpense.setId.
          final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfValueId = CursorUtil.getColumnIndexOrThrow(_cursor, "valueId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCanSubmit = CursorUtil.getColumnIndexOrThrow(_cursor, "canSubmit");
          // Presized to the row count; an empty table yields an empty list, not null.
          final List<DbExpense> _result = new ArrayList<DbExpense>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ExpenseDate _tmpExpenseDate;
            // The date object is created when at least one of year, month or day is non-NULL. For
            // example, year 2021 with NULL month and day gives an ExpenseDate with year 2021 and
            // the other two null.
            if (_cursor.isNull(_cursorIndexOfYear) && _cursor.isNull(_cursorIndexOfMonth) && _cursor.isNull(_cursorIndexOfDay)) {
              _tmpExpenseDate = null;
            } else {
              _tmpExpenseDate = new ExpenseDate();
              final Integer _tmpYear;
              if (_cursor.isNull(_cursorIndexOfYear)) {
                _tmpYear = null;
              } else {
                _tmpYear = _cursor.getInt(_cursorIndexOfYear);
              }
              _tmpExpenseDate.setYear(_tmpYear);
              final Integer _tmpMonth;
              if (_cursor.isNull(_cursorIndexOfMonth)) {
                _tmpMonth = null;
              } else {
                _tmpMonth = _cursor.getInt(_cursorIndexOfMonth);
              }
              _tmpExpenseDate.setMonth(_tmpMonth);
              final Integer _tmpDay;
              if (_cursor.isNull(_cursorIndexOfDay)) {
                _tmpDay = null;
              } else {
                _tmpDay = _cursor.getInt(_cursorIndexOfDay);
              }
              _tmpExpenseDate.setDay(_tmpDay);
            }
            final UserDetail _tmpUserDetail;
            // As with the date, a UserDetail appears when either id or userName holds a value;
            // userName may stay null inside it.
            if (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfUserName)) {
              _tmpUserDetail = null;
            } else {
              _tmpUserDetail = new UserDetail();
              final Integer _tmpId;
              if (_cursor.isNull(_cursorIndexOfId_1)) {
                _tmpId = null;
              } else {
                _tmpId = _cursor.getInt(_cursorIndexOfId_1);
              }
              _tmpUserDetail.setId(_tmpId);
              final String _tmpUserName;
              _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
              _tmpUserDetail.setUserName(_tmpUserName);
            }
            final GeneralLedgerFieldValue _tmpGroupValue;
            // canSubmit is read with getInt, so a NULL there yields false once the object is built
            // because another column is set.
            if (_cursor.isNull(_cursorIndexOfValueId) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCanSubmit)) {
              _tmpGroupValue = null;
            } else {
              _tmpGroupValue = new GeneralLedgerFieldValue();
              if (_cursor.isNull(_cursorIndexOfValueId)) {
                _tmpGroupValue.valueId = null;
              } else {
                _tmpGroupValue.valueId = _cursor.getInt(_cursorIndexOfValueId);
              }
              _tmpGroupValue.description = _cursor.getString(_cursorIndexOfDescription);
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfCanSubmit);
              _tmpGroupValue.canSubmit = _tmp != 0;
            }
            final DbExpense _item;
            final Integer _tmpOfflineId;
            if (_cursor.isNull(_cursorIndexOfOfflineId)) {
              _tmpOfflineId = null;
            } else {
              _tmpOfflineId = _cursor.getInt(_cursorIndexOfOfflineId);
            }
            _item = new DbExpense();
            _item.setOfflineId(_tmpOfflineId);
            final Integer _tmpId_1;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId_1 = null;
            } else {
              _tmpId_1 = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId_1);
            final String _tmpGrossAmount;
            _tmpGrossAmount = _cursor.getString(_cursorIndexOfGrossAmount);
            // The stored string is parsed back through the same converter that wrote it in bind.
            _item.setGrossAmount(__bigDecimalConverter.toBigDecimal(_tmpGrossAmount));
            final String _tmpTaxAmount;
            _tmpTaxAmount = _cursor.getString(_cursorIndexOfTaxAmount);
            _item.setTaxAmount(__bigDecimalConverter.toBigDecimal(_tmpTaxAmount));
            _item.setNotes(_cursor.getString(_cursorIndexOfNotes));
            _item.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            final boolean _tmpIsCorporate;
            final int _tmp_3;
            // Any non-zero integer reads as true, matching the 1 or 0 written by bind.
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsCorporate);
            _tmpIsCorporate = _tmp_3 != 0;
            _item.isCorporate = _tmpIsCorporate;
            _item.setCurrencyCode(_cursor.getString(_cursorIndexOfCurrencyCode));
            _item.setCreatedDate(_cursor.getString(_cursorIndexOfCreatedDate));
            final boolean _tmpIsSynced;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsSynced);
            _tmpIsSynced = _tmp_4 != 0;
            _item.setSynced(_tmpIsSynced);
            _item.setXRequestId(_cursor.getString(_cursorIndexOfXRequestId));
            _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
            _item.setStatusReason(_cursor.getString(_cursorIndexOfStatusReason));
            _item.setComments(_cursor.getString(_cursorIndexOfComments));
            _item.setApproverComments(_cursor.getString(_cursorIndexOfApproverComments));
            _item.setFinanceComments(_cursor.getString(_cursorIndexOfFinanceComments));
            // The nested objects, possibly null, are attached after the flat fields.
            _item.setExpenseDate(_tmpExpenseDate);
            _item.setUserDetail(_tmpUserDetail);
            _item.groupValue = _tmpGroupValue;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The shared query is released only when this callable is finalized, so it stays usable for
      // every recompute of the LiveData.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
