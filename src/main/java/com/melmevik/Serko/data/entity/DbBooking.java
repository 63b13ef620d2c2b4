package com.melmevik.Serko.data.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity for the bookings table, which holds only the booking id.
 */
@Entity(tableName = "bookings")
public class DbBooking {

    @PrimaryKey
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
