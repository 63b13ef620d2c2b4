/*
 * Implements the booking DAO on a RoomDatabase with one reusable insertion adapter; the bookings
 * table has the single id column. Both inserts wrap their transaction in Completable.fromCallable,
 * so nothing is written until subscription, and getAllItems returns a LiveData that the
 * invalidation tracker reruns whenever bookings is written.
 */
package com.melmevik.Serko.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melmevik.Serko.data.entity.DbBooking;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DbBookingDao_Impl implements DbBookingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DbBooking> __insertionAdapterOfDbBooking;

  public DbBookingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDbBooking = new EntityInsertionAdapter<DbBooking>(__db) {
      @Override
      public String createQuery() {
        // REPLACE turns a row with an existing id into a delete and reinsert rather than a
        // constraint failure.
        return "INSERT OR REPLACE INTO `bookings`(`id`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DbBooking value) {
        // A null id is bound as NULL rather than passed to bindLong, which takes a primitive long.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
  }

  @Override
  public Completable insert(final DbBooking dbBooking) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // setTransactionSuccessful is reached only when the insert does not throw; otherwise
        // endTransaction rolls the write back and the Completable errors.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDbBooking.insert(dbBooking);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable insertBookings(final DbBooking... dbBookings) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // Every booking in the array is written in the same transaction, so the batch is all or
          // nothing.
          __insertionAdapterOfDbBooking.insert(dbBookings);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public LiveData<List<DbBooking>> getAllItems() {
    final String _sql = "SELECT * from bookings ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"bookings"}, false, new Callable<List<DbBooking>>() {
      @Override
      public List<DbBooking> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<DbBooking> _result = new ArrayList<DbBooking>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DbBooking _item;
            _item = new DbBooking();
            final Integer _tmpId;
            // NULL is checked first because getInt would read it as 0.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query goes back to Room's pool only when the callable is collected, since each
        // invalidation reruns it.
        _statement.release();
      }
    });
  }
}
