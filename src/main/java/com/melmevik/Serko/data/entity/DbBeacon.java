/*
 * Describes one row of the beacons table; Room maps each private field to a column of the same
 * name through its getter and setter pair.
 */
package com.melmevik.Serko.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Room entity for the beacons table: a registered bag beacon, identified by uuid, major and minor.
 */
@Entity(tableName = "beacons", indices = @Index(value = "uuid"))
public class DbBeacon {

    /**
     * Integer rather than int, so a new beacon can leave it null and have the database assign it
     * on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private Integer id;

    @NonNull
    private String key;

    @NonNull
    private String name;

    /**
     * Indexed by the entity annotation for lookups by uuid; the index is not unique, so several
     * rows may share a uuid.
     */
    @NonNull
    private String uuid;

    private int major;

    private int minor;

    /**
     * Written as 1 or 0 and read back as true for any nonzero value.
     */
    private boolean isActive;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public void setKey(@NonNull String key) {
        this.key = key;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getUuid() {
        return uuid;
    }

    public void setUuid(@NonNull String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }
}
