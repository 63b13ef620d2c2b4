/*
 * Sets up the Room database behind three tables: beacons, bookings and expenses. createOpenHelper
 * hands a RoomOpenHelper delegate, which creates, drops and checks the schema, to the configured
 * SQLite open-helper factory. When the database opens, the delegate stores it and starts the
 * invalidation tracker, which watches the same three tables. The accessor methods each build their
 * DAO lazily, at most once, and every DAO shares this database instance. clearAllTables empties
 * all three tables in one transaction, then checkpoints the WAL and vacuums.
 */
package com.melmevik.Serko.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.melmevik.Serko.data.dao.DbBeaconDao;
import com.melmevik.Serko.data.dao.DbBeaconDao_Impl;
import com.melmevik.Serko.data.dao.DbBookingDao;
import com.melmevik.Serko.data.dao.DbBookingDao_Impl;
import com.melmevik.Serko.data.dao.DbExpenseDao;
import com.melmevik.Serko.data.dao.DbExpenseDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile, so a DAO built under the lock by one thread is fully visible to another thread that
   * reads the field without locking.
   */
  private volatile DbBeaconDao _dbBeaconDao;

  private volatile DbBookingDao _dbBookingDao;

  private volatile DbExpenseDao _dbExpenseDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1. RoomOpenHelper calls createAllTables on a new file and validateMigration
    // after migrations. On open it compares the stored identity hash with the first hash string
    // passed below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only id may be null here. Because it is the AUTOINCREMENT integer primary key, inserting
        // a null id makes SQLite assign the next row id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `beacons` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT NOT NULL, `name` TEXT NOT NULL, `uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `isActive` INTEGER NOT NULL)");
        // This statement lacks IF NOT EXISTS, so it relies on running only while the tables are
        // first created.
        _db.execSQL("CREATE  INDEX `index_beacons_uuid` ON `beacons` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bookings` (`id` INTEGER, PRIMARY KEY(`id`))");
        // offline_id is the single INTEGER primary key, so SQLite treats it as the rowid and fills
        // it in when null is inserted. Only is_corporate and is_synced are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `expenses` (`offline_id` INTEGER, `online_id` INTEGER, `gross_amount` TEXT, `tax_amount` TEXT, `notes` TEXT, `merchant` TEXT, `is_corporate` INTEGER NOT NULL, `currency_code` TEXT, `created_date` TEXT, `is_synced` INTEGER NOT NULL, `x_request_id` TEXT, `status` TEXT, `status_reason` TEXT, `comments` TEXT, `approver_comments` TEXT, `finance_comments` TEXT, `year` INTEGER, `month` INTEGER, `day` INTEGER, `id` INTEGER, `userName` TEXT, `valueId` INTEGER, `description` TEXT, `canSubmit` INTEGER, PRIMARY KEY(`offline_id`))");
        _db.execSQL("CREATE  INDEX `index_expenses_id` ON `expenses` (`id`)");
        // The row with fixed id 42 holds the schema identity hash. INSERT OR REPLACE keeps exactly
        // one such row, and its value must equal the first hash argument given to RoomOpenHelper.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4eedadb4083ecf8a3a2a62def269cf30\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room uses this during destructive migration and follows it with createAllTables.
        // room_master_table is not dropped; its row is simply replaced on re-creation.
        _db.execSQL("DROP TABLE IF EXISTS `beacons`");
        _db.execSQL("DROP TABLE IF EXISTS `bookings`");
        _db.execSQL("DROP TABLE IF EXISTS `expenses`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered; otherwise each is notified in list
        // order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker initialised before user callbacks run, so
        // callbacks can already query and observe tables.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS content-sync triggers Room created earlier, so a migration can alter
        // tables without those triggers firing.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // For each table, an expected TableInfo is built, the actual one is read from the file,
        // and any mismatch throws with both shown. In each Column, the third argument is NOT NULL
        // and the fourth is the column's position in the primary key (0 if not part of it). For
        // example, beacons.id is nullable and first in the key.
        final HashMap<String, TableInfo.Column> _columnsBeacons = new HashMap<String, TableInfo.Column>(7);
        _columnsBeacons.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsBeacons.put("key", new TableInfo.Column("key", "TEXT", true, 0));
        _columnsBeacons.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsBeacons.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0));
        _columnsBeacons.put("major", new TableInfo.Column("major", "INTEGER", true, 0));
        _columnsBeacons.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0));
        _columnsBeacons.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeacons = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeacons = new HashSet<TableInfo.Index>(1);
        _indicesBeacons.add(new TableInfo.Index("index_beacons_uuid", false, Arrays.asList("uuid")));
        final TableInfo _infoBeacons = new TableInfo("beacons", _columnsBeacons, _foreignKeysBeacons, _indicesBeacons);
        final TableInfo _existingBeacons = TableInfo.read(_db, "beacons");
        // Equality covers columns, foreign keys and indices, so a migration that forgets
        // index_beacons_uuid fails here even when every column matches.
        if (!_infoBeacons.equals(_existingBeacons)) {
          throw new IllegalStateException("Migration didn't properly handle beacons(com.melmevik.Serko.data.entity.DbBeacon).\n"
                  + " Expected:\n" + _infoBeacons + "\n"
                  + " Found:\n" + _existingBeacons);
        }
        final HashMap<String, TableInfo.Column> _columnsBookings = new HashMap<String, TableInfo.Column>(1);
        _columnsBookings.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookings = new TableInfo("bookings", _columnsBookings, _foreignKeysBookings, _indicesBookings);
        final TableInfo _existingBookings = TableInfo.read(_db, "bookings");
        if (!_infoBookings.equals(_existingBookings)) {
          throw new IllegalStateException("Migration didn't properly handle bookings(com.melmevik.Serko.data.entity.DbBooking).\n"
                  + " Expected:\n" + _infoBookings + "\n"
                  + " Found:\n" + _existingBookings);
        }
        final HashMap<String, TableInfo.Column> _columnsExpenses = new HashMap<String, TableInfo.Column>(24);
        // offline_id is the only expenses column with key position 1. id is a plain column with
        // its own non-unique index, not the key.
        _columnsExpenses.put("offline_id", new TableInfo.Column("offline_id", "INTEGER", false, 1));
        _columnsExpenses.put("online_id", new TableInfo.Column("online_id", "INTEGER", false, 0));
        _columnsExpenses.put("gross_amount", new TableInfo.Column("gross_amount", "TEXT", false, 0));
        _columnsExpenses.put("tax_amount", new TableInfo.Column("tax_amount", "TEXT", false, 0));
        _columnsExpenses.put("notes", new TableInfo.Column("notes", "TEXT", false, 0));
        _columnsExpenses.put("merchant", new TableInfo.Column("merchant", "TEXT", false, 0));
        _columnsExpenses.put("is_corporate", new TableInfo.Column("is_corporate", "INTEGER", true, 0));
        _columnsExpenses.put("currency_code", new TableInfo.Column("currency_code", "TEXT", false, 0));
        _columnsExpenses.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0));
        _columnsExpenses.put("is_synced", new TableInfo.Column("is_synced", "INTEGER", true, 0));
        _columnsExpenses.put("x_request_id", new TableInfo.Column("x_request_id", "TEXT", false, 0));
        _columnsExpenses.put("status", new TableInfo.Column("status", "TEXT", false, 0));
        _columnsExpenses.put("status_reason", new TableInfo.Column("status_reason", "TEXT", false, 0));
        _columnsExpenses.put("comments", new TableInfo.Column("comments", "TEXT", false, 0));
        _columnsExpenses.put("approver_comments", new TableInfo.Column("approver_comments", "TEXT", false, 0));
        _columnsExpenses.put("finance_comments", new TableInfo.Column("finance_comments", "TEXT", false, 0));
        _columnsExpenses.put("year", new TableInfo.Column("year", "INTEGER", false, 0));
        _columnsExpenses.put("month", new TableInfo.Column("month", "INTEGER", false, 0));
        _columnsExpenses.put("day", new TableInfo.Column("day", "INTEGER", false, 0));
        _columnsExpenses.put("id", new TableInfo.Column("id", "INTEGER", false, 0));
        _columnsExpenses.put("userName", new TableInfo.Column("userName", "TEXT", false, 0));
        _columnsExpenses.put("valueId", new TableInfo.Column("valueId", "INTEGER", false, 0));
        _columnsExpenses.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsExpenses.put("canSubmit", new TableInfo.Column("canSubmit", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExpenses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExpenses = new HashSet<TableInfo.Index>(1);
        _indicesExpenses.add(new TableInfo.Index("index_expenses_id", false, Arrays.asList("id")));
        final TableInfo _infoExpenses = new TableInfo("expenses", _columnsExpenses, _foreignKeysExpenses, _indicesExpenses);
        final TableInfo _existingExpenses = TableInfo.read(_db, "expenses");
        if (!_infoExpenses.equals(_existingExpenses)) {
          throw new IllegalStateException("Migration didn't properly handle expenses(com.melmevik.Serko.data.entity.DbExpense).\n"
                  + " Expected:\n" + _infoExpenses + "\n"
                  + " Found:\n" + _existingExpenses);
        }
      }
    }, "4eedadb4083ecf8a3a2a62def269cf30", "3204cb7a6545b7161596cb516f86f881");
    // The name comes from the Room configuration. SupportSQLiteOpenHelper treats a null name as an
    // in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory is whatever the Room builder was configured with, so the type of helper returned
    // depends on the caller's setup.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps are empty, and the tracker observes only
    // the three named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "beacons","bookings","expenses");
  }

  @Override
  public void clearAllTables() {
    // Room throws here on the main thread unless main-thread queries were allowed on the builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together, or none do if one fails.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `beacons`");
      _db.execSQL("DELETE FROM `bookings`");
      _db.execSQL("DELETE FROM `expenses`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it also happens after a failed delete. The checkpoint moves WAL
      // content into the main file, and the cursor is closed at once because its rows are unused.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If this call was nested in an outer transaction,
      // endTransaction leaves that transaction open and the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DbBeaconDao beaconDao() {
    // The fast path skips locking once the DAO exists. Re-checking inside the lock ensures two
    // racing threads still create only one instance.
    if (_dbBeaconDao != null) {
      return _dbBeaconDao;
    } else {
      synchronized(this) {
        if(_dbBeaconDao == null) {
          _dbBeaconDao = new DbBeaconDao_Impl(this);
        }
        return _dbBeaconDao;
      }
    }
  }

  @Override
  public DbBookingDao bookingDao() {
    // Same lazy, lock-guarded creation as beaconDao, using this database as the shared lock.
    if (_dbBookingDao != null) {
      return _dbBookingDao;
    } else {
      synchronized(this) {
        if(_dbBookingDao == null) {
          _dbBookingDao = new DbBookingDao_Impl(this);
        }
        return _dbBookingDao;
      }
    }
  }

  @Override
  public DbExpenseDao expenseDao() {
    // Same lazy, lock-guarded creation as beaconDao, yielding one expense DAO per database
    // instance.
    if (_dbExpenseDao != null) {
      return _dbExpenseDao;
    } else {
      synchronized(this) {
        if(_dbExpenseDao == null) {
          _dbExpenseDao = new DbExpenseDao_Impl(this);
        }
        return _dbExpenseDao;
      }
    }
  }
}
