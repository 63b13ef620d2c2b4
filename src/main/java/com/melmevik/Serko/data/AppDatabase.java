/*
 * Holds one process-wide Room database over the beacon, booking and expense tables and hands out a
 * DAO for each.
 */
package com.melmevik.Serko.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.melmevik.Serko.data.dao.DbBeaconDao;
import com.melmevik.Serko.data.dao.DbBookingDao;
import com.melmevik.Serko.data.dao.DbExpenseDao;
import com.melmevik.Serko.data.entity.DbBeacon;
import com.melmevik.Serko.data.entity.DbBooking;
import com.melmevik.Serko.data.entity.DbExpense;

/**
 * Room database. The implementation is the checked-in AppDatabase_Impl, which Room finds by name
 * in this package.
 */
@Database(entities = {DbBeacon.class, DbBooking.class, DbExpense.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "app_database";

    // volatile so a thread that skips the lock still sees a fully built instance.
    private static volatile AppDatabase INSTANCE;

    public abstract DbBeaconDao beaconDao();

    public abstract DbBookingDao bookingDao();

    public abstract DbExpenseDao expenseDao();

    public static AppDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding an activity; the
                    // builder adds no migrations and no main-thread allowance, so raising the
                    // version needs a migration and DAO work must run off the main thread.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
