/*
 * Declares writes and a read for the bookings table; writes are lazy Completables and the read is
 * a LiveData refreshed whenever the table changes.
 */
package com.melmevik.Serko.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.melmevik.Serko.data.entity.DbBooking;

import io.reactivex.Completable;

import java.util.List;

@Dao
public interface DbBookingDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insert(DbBooking dbBooking);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertBookings(DbBooking... dbBookings);

    @Query("SELECT * from bookings ORDER BY id ASC")
    LiveData<List<DbBooking>> getAllItems();
}
