/*
 * Implements the beacon DAO on a RoomDatabase: one insertion adapter and two delete statements are
 * built once in the constructor and reused by every call. Each write is wrapped in
 * Completable.fromCallable, so its transaction runs only when the caller subscribes, on whatever
 * scheduler it chooses. The read builds a LiveData through the invalidation tracker that reruns
 * the SELECT and maps each cursor row to a DbBeacon whenever the beacons table is written.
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

import com.melmevik.Serko.data.entity.DbBeacon;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DbBeaconDao_Impl implements DbBeaconDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and binds one DbBeacon to it per row.
   */
  private final EntityInsertionAdapter<DbBeacon> __insertionAdapterOfDbBeacon;

  /**
   * SharedSQLiteStatement compiles its SQL once and hands the statement out by acquire; each user
   * must release it when done so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DbBeaconDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDbBeacon = new EntityInsertionAdapter<DbBeacon>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes the bind indexes below: 1 id, 2 key, 3 name, 4 uuid, 5 major, 6
        // minor, 7 isActive.
        return "INSERT OR REPLACE INTO `beacons`(`id`,`key`,`name`,`uuid`,`major`,`minor`,`isActive`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DbBeacon value) {
        // A null id lets SQLite assign the next AUTOINCREMENT value.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }

        // Strings are bound as NULL when absent, because bindString does not accept null.
        if (value.getKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKey());
        }

        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }

        if (value.getUuid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUuid());
        }

        stmt.bindLong(5, value.getMajor());
        stmt.bindLong(6, value.getMinor());

        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        final int _tmp;
        _tmp = value.isActive() ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM beacons WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM beacons";
        return _query;
      }
    };
  }

  @Override
  public Completable insert(final DbBeacon dbBeacon) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The transaction makes the insert atomic; setTransactionSuccessful must come before
        // endTransaction or the write is rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDbBeacon.insert(dbBeacon);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable insertBeacons(final DbBeacon... dbBeacons) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // All beacons go in one transaction, so if any row fails none are kept; an empty array
          // commits nothing.
          __insertionAdapterOfDbBeacon.insert(dbBeacons);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable deleteById(final int id) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The statement is acquired per call and the id is bound fresh each time, since the same
        // compiled statement is shared across calls.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          // Released in finally after the transaction ends, so a failed delete still returns the
          // statement for reuse.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable deleteAll() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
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

  @Override
  public LiveData<List<DbBeacon>> getAllItems() {
    final String _sql = "SELECT * from beacons ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list tells the invalidation tracker which writes trigger a rerun; false means the
    // callable does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"beacons"}, false, new Callable<List<DbBeacon>>() {
      @Override
      public List<DbBeacon> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are looked up by name once per run, and a missing column throws
          // instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
          final int _cursorIndexOfMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "minor");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final List<DbBeacon> _result = new ArrayList<DbBeacon>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DbBeacon _item;
            _item = new DbBeacon();
            final Integer _tmpId;
            // id is read as null only when the column is NULL; getInt would otherwise turn NULL
            // into 0.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            _item.setKey(_cursor.getString(_cursorIndexOfKey));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setUuid(_cursor.getString(_cursorIndexOfUuid));
            _item.setMajor(_cursor.getInt(_cursorIndexOfMajor));
            _item.setMinor(_cursor.getInt(_cursorIndexOfMinor));
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            // Any nonzero value reads as active, matching the 1 or 0 written by bind.
            _tmpIsActive = _tmp != 0;
            _item.setActive(_tmpIsActive);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object lives as long as the LiveData may rerun it, so it goes back to the pool
        // only when this callable is collected.
        _statement.release();
      }
    });
  }
}
