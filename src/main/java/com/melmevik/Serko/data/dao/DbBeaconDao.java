/*
 * Declares the beacon table operations: writes return Completables that do nothing until
 * subscribed, and the read is a LiveData that re-queries whenever the beacons table changes.
 */
package com.melmevik.Serko.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.melmevik.Serko.data.entity.DbBeacon;

import io.reactivex.Completable;

import java.util.List;

@Dao
public interface DbBeaconDao {

    /**
     * REPLACE means a beacon whose id already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insert(DbBeacon dbBeacon);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertBeacons(DbBeacon... dbBeacons);

    @Query("DELETE FROM beacons WHERE id = :id")
    Completable deleteById(int id);

    @Query("DELETE FROM beacons")
    Completable deleteAll();

    @Query("SELECT * from beacons ORDER BY id ASC")
    LiveData<List<DbBeacon>> getAllItems();
}
