/*
 * Opens the app's SQLite database and creates both cache tables on first use. On a version bump it
 * migrates only the InsuredVehicles table, choosing the steps by the old version number.
 */
package com.veldevan.aftermarket.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter extends SQLiteOpenHelper {
    public static final String DEFAULT_DATABASE_NAME = "BKI.db";

    /**
     * Raising this number makes onUpgrade run on existing installs.
     */
    private static final int DATABASE_VERSION = 8;

    DBAdapter(Context context) {
        super(context, DEFAULT_DATABASE_NAME, null, DATABASE_VERSION);
    }

    DBAdapter(String databaseName, Context context) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ApiResponseTable.CREATE_TABLE);
        db.execSQL(InsuredVehicleTable.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the first branch whose bound covers oldVersion runs. For example, from version 5
        // the table is dropped and recreated, losing its rows; from version 7 only the serial
        // number column is added. The ApiResponse table is never migrated.
        if (oldVersion <= 2) {
            db.execSQL(InsuredVehicleTable.DROP_TABLE);
            db.execSQL(InsuredVehicleTable.CREATE_TABLE);
        } else if (oldVersion <= 4) {
            db.execSQL(InsuredVehicleTable.ALTER_UNIT_TYPE);
        } else if (oldVersion <= 5) {
            db.execSQL(InsuredVehicleTable.DROP_TABLE);
            db.execSQL(InsuredVehicleTable.CREATE_TABLE);
        } else if (oldVersion <= 6) {
            db.execSQL(InsuredVehicleTable.DROP_TABLE);
            db.execSQL(InsuredVehicleTable.CREATE_TABLE);
        } else if (oldVersion <= 8) {
            db.execSQL(InsuredVehicleTable.ALTER_UNIT_SERIAL_NUMBER);
        }
    }
}
