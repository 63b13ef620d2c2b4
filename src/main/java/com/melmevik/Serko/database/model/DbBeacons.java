/*
 * Maps one bag beacon to a row of the Beacons table and builds the "uuid:major:minor" text that
 * matches a seen beacon or a monitored region to a row. ORMLite reads and writes the annotated
 * fields; the beacon field is set at run time by callers.
 */
package com.melmevik.Serko.database.model;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Region;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite row for a registered bag beacon. id 0 means the row is not stored yet.
 */
@DatabaseTable(tableName = "Beacons")
public class DbBeacons {

    /**
     * The database assigns the id on insert, and there is no setter, so only ORMLite writes it.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "key")
    private String key;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "uuid")
    private String uuid;
    @DatabaseField(columnName = "major")
    private int major;
    @DatabaseField(columnName = "minor")
    private int minor;
    @DatabaseField(columnName = "is_active")
    private boolean active;

    /**
     * The beacon last seen in range for this row, or null. Not stored.
     */
    public Beacon beacon;

    /**
     * ORMLite needs this no-argument constructor to build rows it reads.
     */
    public DbBeacons() {
    }

    /**
     * "uuid:major:minor", the same for a beacon and for the region that monitors it.
     */
    public static String getBeaconKey(Beacon beacon) {
        return getBeaconKey(String.valueOf(beacon.getProximityUUID()), beacon.getMajor(), beacon.getMinor());
    }

    public static String getBeaconKey(Region region) {
        // A region's major or minor may be null, so it is written as "null" and will not equal the
        // key of any single beacon.
        return getBeaconKey(String.valueOf(region.getProximityUUID()), region.getMajor(), region.getMinor());
    }

    private static String getBeaconKey(String uuid, Integer major, Integer minor) {
        // For example, major 10 and minor 7 give "<uuid>:10:7".
        return uuid + ":" + major + ":" + minor;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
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
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
