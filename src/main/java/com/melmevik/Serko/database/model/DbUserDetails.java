package com.melmevik.Serko.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite row for an Incharge user who signed in on this device; pending expenses refer to it
 * through their "user" column.
 */
@DatabaseTable(tableName = "UserDetails")
public class DbUserDetails {

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "user_name")
    private String userName;

    public DbUserDetails() {
    }

    public int getId() {
        return id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
