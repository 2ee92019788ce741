/*
 * Builds a version-1 Beacons.db by hand with raw SQLite, one paired beacon included, then opens it
 * through DbHelper. DbHelper must upgrade the file and still find the beacon by major and minor
 * id. Updating the beacon's MAC address and reading it back checks that the upgraded table stores
 * a field the first schema had no column for.
 */
package com.veldevan.ibeacons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldevan.ibeacons.model.ScpBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A paired beacon stored by the first database version survives the upgrade to version 6 (res/raw/migrate_to_v2..v6). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbHelperUpgradeTest {

    @Test
    public void beaconOfVersionOneIsReadAfterUpgrade() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name must match the one DbHelper opens, so the helper finds this file instead
        // of creating a new one.
        SQLiteDatabase old = context.openOrCreateDatabase("Beacons.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE `Beacons` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` VARCHAR, `UUId` VARCHAR,"
                + " `majorId` INTEGER, `minorId` INTEGER, `lastTimeUpdated` BIGINT)");
        old.execSQL("CREATE TABLE `UserActivities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` VARCHAR,"
                + " `startDate` VARCHAR, `endDate` VARCHAR, `timeBoundaries` BLOB, `repeat` BLOB)");
        old.execSQL("CREATE TABLE `ActivityBeacons` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `activity_id` INTEGER, `beacon_id` INTEGER)");
        old.execSQL("INSERT INTO `Beacons` (`name`, `UUId`, `majorId`, `minorId`, `lastTimeUpdated`) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"Car keys", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 7, 42, 0L});
        // setVersion writes SQLite's user_version, which is the version DbHelper finds on opening,
        // so the upgrade starts from 1.
        old.setVersion(1);
        // Closing releases the file before DbHelper opens it.
        old.close();

        DbHelper helper = DbHelper.getHelper(context);
        ScpBeacon beacon = helper.getBeacon(7, 42);
        assertNotNull(beacon);
        assertEquals("Car keys", beacon.name);
        // Range and in-area state are not in the version-1 row, and they come back as -1.0 and
        // false.
        assertEquals(-1.0, beacon.range, 0.0);
        assertFalse(beacon.isInArea);
        beacon.macAddress = "00:11:22:33:44:55";
        helper.updateBeacon(beacon);
        assertEquals("00:11:22:33:44:55", helper.getBeacon(7, 42).macAddress);
        helper.close();
    }
}
