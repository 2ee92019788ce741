/*
 * Stores an iBeacon record in the ORMLite table Beacons and maps it from JSON with Gson, where the
 * SerializedName keys give the server names. Identity is the UUID, major and minor triple: equals
 * matches it against another ScpBeacon or against an AltBeacon Beacon found in a scan. isMyCar
 * combines a local marker, a stored MAC address, with the eagerly loaded ActivityBeacon links,
 * asking each linked UserActivity in turn. The shared flag has no DatabaseField, so it lives only
 * in memory.
 */
package com.veldevan.ibeacons.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import org.altbeacon.beacon.Beacon;

@DatabaseTable(tableName = "Beacons")
public class ScpBeacon {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    @SerializedName("Name")
    public String name;

    @DatabaseField
    @SerializedName("UUId")
    public String UUId;

    @SerializedName("MajorId")
    @DatabaseField
    public int majorId;

    @SerializedName("MinorId")
    @DatabaseField
    public int minorId;

    @DatabaseField
    public long lastTimeUpdated;

    /**
     * Eager loading fills this collection when the beacon is queried, so isMyCar can walk it
     * without a separate query.
     */
    @ForeignCollectionField(eager = true)
    public ForeignCollection<ActivityBeacon> activityBeacons;

    /**
     * The JSON key Value is read into batteryVoltage.
     */
    @SerializedName("Value")
    @DatabaseField
    public float batteryVoltage;

    @DatabaseField
    public long lastBatteryUpdate;

    @DatabaseField
    public String lastAddress;

    @DatabaseField
    public long timeAddressUpdated;

    @DatabaseField
    public double latitude;

    @DatabaseField
    public double longitude;

    @DatabaseField(defaultValue = "false", canBeNull = false)
    public boolean isInArea;

    @SerializedName("SubscriptionUnitSerialNumber")
    @DatabaseField
    public String subscriptionUnitSerialNumber;

    @SerializedName("SubscriptionId")
    @DatabaseField
    public int subscriptionId;

    @DatabaseField(defaultValue = "false", canBeNull = false)
    public boolean paired;

    @DatabaseField
    public String macAddress;

    /**
     * The column defaults to -1.0 and cannot be null; BeaconsListComparator sorts ascending on
     * range, so -1.0 ranks ahead of any measured, non-negative range.
     */
    @DatabaseField(defaultValue = "-1.0", canBeNull = false)
    public double range;


    /**
     * Filled only from JSON; it has no DatabaseField, so it is not stored in the table.
     */
    @SerializedName("PersonalActivities")
    public List<UserActivity> personalActivities;

    private boolean mIsShared;

    public ScpBeacon() {
    }

    public ScpBeacon(String name, String UUId, int majorId, int minorId) {
        this.name = name;
        this.UUId = UUId;
        this.majorId = majorId;
        this.minorId = minorId;
        // Stamps creation with the current epoch milliseconds.
        this.lastTimeUpdated = System.currentTimeMillis();
    }

    /**
     * Any non-null macAddress is enough on its own; otherwise one linked activity named as the
     * my-car activity is needed, and links with a null activity are skipped.
     */
    public boolean isMyCar() {
        if (macAddress != null) {
            return true;
        }

        if (activityBeacons != null) {
            for (ActivityBeacon activityBeacon : activityBeacons) {
                if (activityBeacon.activity != null && activityBeacon.activity.isMyCar()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isRegisteredToSubscription() {
        // 0, the int default, and negative ids both count as not registered.
        return subscriptionId > 0;
    }

    public boolean isSharedCarBeacon() {
        return mIsShared;
    }

    public void setShared(boolean isShared) {
        mIsShared = isShared;
    }

    /**
     * Compare if UUID, major and minor are the same.
     */
    @Override
    public boolean equals(Object scpBeaconOrAltBeacon) {
        if (scpBeaconOrAltBeacon instanceof ScpBeacon) {
            ScpBeacon otherBeacon = (ScpBeacon) scpBeaconOrAltBeacon;
            // The UUID is compared ignoring case, and two null UUIDs count as equal.
            return (UUId == null ? otherBeacon.UUId == null : UUId.equalsIgnoreCase(otherBeacon.UUId)) &&
                    (majorId == otherBeacon.majorId) &&
                    (minorId == otherBeacon.minorId);
        } else if (scpBeaconOrAltBeacon instanceof Beacon) {
            // Else, check if it's an AltBeacon
            Beacon otherBeacon = (Beacon) scpBeaconOrAltBeacon;
            // A null UUId never matches a scanned Beacon; Id1 is compared as a string ignoring
            // case, and Id2 and Id3 as ints.
            return (UUId != null && UUId.equalsIgnoreCase(otherBeacon.getId1().toString())) &&
                    (majorId == otherBeacon.getId2().toInt()) &&
                    (minorId == otherBeacon.getId3().toInt());
        }

        // Unknown object type.
        return false;
    }
}
