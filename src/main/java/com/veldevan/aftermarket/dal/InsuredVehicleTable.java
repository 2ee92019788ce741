/*
 * Stores the user's insured vehicle list in SQLite as text columns. saveInsuredVehicles replaces
 * every row with the given list. While doing so, it pushes a vehicle into MyApplication when it is
 * the selected one and its unit type differs from the stored type. getAll maps every row back to
 * InsuredVehicle objects, and get returns the first row with a given id. DBAdapter uses the schema
 * strings here for creation and upgrade.
 */
package com.veldevan.aftermarket.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.List;

import timber.log.Timber;

public class InsuredVehicleTable {
    private static final String TABLE_NAME = "InsuredVehicles";
    private static final String COLUMN_ID = "Id";
    private static final String COLUMN_DESCRIPTION = "Description";
    private static final String COLUMN_UNIT_TYPE = "UnitType";
    private static final String COLUMN_POLICY_START_DATE = "PolicyStartDate";
    private static final String COLUMN_POLICY_END_DATE = "PolicyTerminationDate";
    private static final String COLUMN_POLICY_NUMBER = "PolicyNumber";
    private static final String COLUMN_UNIT_ACTIVATION_DATE = "UnitActivationDate";
    private static final String COLUMN_PERMISSIONS = "Permissions";
    private static final String COLUMN_UNIT_SERIAL_NUMBER = "UnitSerialNumber";

    /**
     * Includes every column, so a table recreated during an upgrade needs none of the ALTER
     * statements.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " TEXT, "
            + COLUMN_DESCRIPTION + " TEXT, "
            + COLUMN_UNIT_TYPE + " TEXT, "
            + COLUMN_POLICY_START_DATE + " TEXT, "
            + COLUMN_POLICY_END_DATE + " TEXT, "
            + COLUMN_POLICY_NUMBER + " TEXT, "
            + COLUMN_UNIT_ACTIVATION_DATE + " TEXT, "
            + COLUMN_PERMISSIONS + " TEXT, "
            + COLUMN_UNIT_SERIAL_NUMBER + " TEXT );";

    /**
     * Used by DBAdapter when upgrading from version 3 or 4.
     */
    public static final String ALTER_UNIT_TYPE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_UNIT_TYPE + " TEXT;";
    /**
     * Used by DBAdapter when upgrading from version 7.
     */
    public static final String ALTER_UNIT_SERIAL_NUMBER = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_UNIT_SERIAL_NUMBER + " TEXT;";
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private DBAdapter dbAdapter;

    public InsuredVehicleTable(Context context) {
        dbAdapter = new DBAdapter(context);
    }

    public void dispose() {
        if (dbAdapter != null) {
            dbAdapter.close();
        }
    }

    /**
     * The array is sized from the row count up front, so each slot is filled in the loop; an empty
     * table gives an empty array.
     */
    public InsuredVehicle[] getAll() {
        SQLiteDatabase db = dbAdapter.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        InsuredVehicle[] result = new InsuredVehicle[cursor.getCount()];

        if (cursor.moveToFirst()) {
            int index = 0;
            do {
                result[index] = new InsuredVehicle();
                // The id is written as an int into a TEXT column and read back as an int.
                result[index].setPolicyVehicleUnitId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                result[index].setPolicyNumber(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_POLICY_NUMBER)));
                result[index].setFullFriendlyName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION)));
                result[index].setPolicyStartDate(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_POLICY_START_DATE)));
                result[index].setPolicyTerminationDate(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_POLICY_END_DATE)));
                result[index].setUnitActivationDate(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_ACTIVATION_DATE)));
                result[index].setUnitType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE)));
                // Permissions is stored as the decimal string written by saveInsuredVehicles and
                // parsed back here.
                result[index].setPermissions(Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PERMISSIONS))));
                result[index].setUnitSerialNumber(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_SERIAL_NUMBER)));
                index++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return result;
    }

    public void saveInsuredVehicles(List<InsuredVehicle> insuredVehicles) {
        // A SQLiteException is logged and the rest of the list is skipped; no transaction wraps
        // the delete and the inserts.
        try {
            // The selection is read once before the loop, so setInsuredVehicle calls inside the
            // loop do not change the comparison.
            int insuredVehicleId = MyApplication.getInstance().getInsuredVehicleId();
            String insuredVehicleType = MyApplication.getInstance().getInsuredVehicleType();

            SQLiteDatabase db = dbAdapter.getWritableDatabase();
            // A full replace: all existing rows are deleted before the new list is inserted.
            db.delete(TABLE_NAME, null, null);

            // One ContentValues object is reused, but all nine columns are put on each pass, so no
            // value carries over from the previous item.
            ContentValues values = new ContentValues();
            for (InsuredVehicle item : insuredVehicles) {
                values.put(COLUMN_ID, item.getPolicyVehicleUnitId());
                values.put(COLUMN_POLICY_NUMBER, item.getPolicyNumber());
                values.put(COLUMN_DESCRIPTION, item.getFullFriendlyName());
                // Null dates stay null, and the rest are stored through toString.
                values.put(COLUMN_POLICY_START_DATE, item.getPolicyStartDate() == null ? null : item.getPolicyStartDate().toString());
                values.put(COLUMN_POLICY_END_DATE, item.getPolicyTerminationDate() == null ? null : item.getPolicyTerminationDate().toString());
                values.put(COLUMN_UNIT_ACTIVATION_DATE, item.getUnitActivationDate() == null ? null : item.getUnitActivationDate().toString());
                values.put(COLUMN_UNIT_TYPE, item.getUnitType());
                values.put(COLUMN_PERMISSIONS, String.valueOf(item.getPermissions()));
                values.put(COLUMN_UNIT_SERIAL_NUMBER, item.getUnitSerialNumber());

                db.insert(TABLE_NAME, null, values);

                // If we have change unit type of current selected vehicle, then update it
                if (insuredVehicleId == item.getPolicyVehicleUnitId() &&
                        (insuredVehicleType == null || !insuredVehicleType.equalsIgnoreCase(item.getUnitType()))) {
                    MyApplication.getInstance().setInsuredVehicle(item);
                }
            }

            db.close();
        } catch (SQLiteException ex) {
            Timber.e(ex.getMessage());
        }
    }

    /**
     * Matches on the id text; returns null when no row has it, and reads only the first row if
     * several do.
     */
    public InsuredVehicle get(int idToGet) {
        SQLiteDatabase db = dbAdapter.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_ID + "=?", new String[]{String.valueOf(idToGet)}, null, null, null);

        InsuredVehicle result = null;
        if (cursor.moveToFirst()) {
            result = new InsuredVehicle();
            result.setPolicyVehicleUnitId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
            result.setPolicyNumber(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_POLICY_NUMBER)));
            result.setFullFriendlyName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION)));
            result.setUnitType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE)));
            result.setUnitActivationDate(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_ACTIVATION_DATE)));
            result.setPermissions(Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PERMISSIONS))));
            result.setUnitSerialNumber(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_SERIAL_NUMBER)));
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Removes every vehicle row.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbAdapter.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }
}
