package com.veldevan.ibeacons.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link row between a UserActivity and a ScpBeacon (columns id, activity_id, beacon_id).
 */
@DatabaseTable(tableName = "ActivityBeacons")
public class ActivityBeacon {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public UserActivity activity;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public ScpBeacon beacon;

    public ActivityBeacon() {
    }
}
