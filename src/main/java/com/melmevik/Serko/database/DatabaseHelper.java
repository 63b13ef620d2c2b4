/*
 * Opens the OrmLite-managed SQLite database "SerkoAndroid.db" at schema version 4, with tables for
 * pending expenses, user details and beacons. When the stored version is lower, onUpgrade drops
 * the pending-expense and beacon tables and rebuilds them through onCreate. The user-details table
 * and its rows are kept. DAOs are created lazily and cached on the helper until close() discards
 * them.
 */
package com.melmevik.Serko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.melmevik.Serko.database.model.DbBeacons;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.database.model.DbUserDetails;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "SerkoAndroid.db";
    private static final int DATABASE_VERSION = 4;
    private Dao<DbPendingExpense, Object> pendingExpenseDao = null;
    private Dao<DbUserDetails, Object> userDao = null;
    private Dao<DbBeacons, Object> beaconDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            // onCreate also runs from onUpgrade, where the user-details table survives. Using the
            // if-not-exists form keeps that call from failing, while the pending-expense table has
            // just been dropped, so a plain create succeeds.
            TableUtils.createTable(connectionSource, DbPendingExpense.class);
            TableUtils.createTableIfNotExists(connectionSource, DbUserDetails.class);
            TableUtils.createTableIfNotExists(connectionSource, DbBeacons.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // The true flag makes OrmLite ignore errors, so a table that does not exist yet does
            // not abort the upgrade.
            TableUtils.dropTable(connectionSource, DbPendingExpense.class, true);
            TableUtils.dropTable(connectionSource, DbBeacons.class, true);

            // after we drop the old databases, we create the new ones
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for our PendingExpense class. It will create it or just give the cached
     * value.
     */
    public Dao<DbPendingExpense, Object> getPendingExpenseDao() throws SQLException {
        if (pendingExpenseDao == null) {
            pendingExpenseDao = DaoManager.createDao(getConnectionSource(), DbPendingExpense.class);
        }
        return pendingExpenseDao;
    }

    /**
     * Follows the same pattern: the first call creates the DAO through DaoManager, and later calls
     * return that instance until close().
     */
    public Dao<DbUserDetails, Object> getUserDetailsDao() throws SQLException {
        if (userDao == null) {
            userDao = DaoManager.createDao(getConnectionSource(), DbUserDetails.class);
        }
        return userDao;
    }

    public Dao<DbBeacons, Object> getBeaconsDao() throws SQLException {
        if (beaconDao == null) {
            beaconDao = DaoManager.createDao(getConnectionSource(), DbBeacons.class);
        }
        return beaconDao;
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        // The cached DAOs are cleared after the connection closes, so the next getter call builds
        // a new DAO rather than returning one tied to the closed connection source.
        super.close();
        pendingExpenseDao = null;
        userDao = null;
        beaconDao = null;
    }
}
