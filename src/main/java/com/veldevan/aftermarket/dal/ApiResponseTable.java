/*
 * Caches API response bodies in SQLite, one row per server, username and request triple.
 * getApiResponse reads the first matching row. saveApiResponse upserts by first looking up that
 * key and then inserting or updating. The delete methods remove one key or every row. Each method
 * opens and closes its own database handle from the shared DBAdapter, and dispose closes the
 * helper when the owner is done.
 */
package com.veldevan.aftermarket.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.veldevan.aftermarket.models.ApiResponse;

import org.joda.time.DateTime;

import timber.log.Timber;

public class ApiResponseTable {
    public static final String TABLE_NAME = "ApiResponse";
    public static final String COLUMN_SERVER = "Server";
    public static final String COLUMN_USERNAME = "Username";
    public static final String COLUMN_REQUEST = "Request";
    public static final String COLUMN_DATA = "Data";
    public static final String COLUMN_LAST_UPDATED = "LastUpdated";

    // Change only when you upgrade
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_SERVER + " TEXT, "
            + COLUMN_USERNAME + " TEXT, "
            + COLUMN_REQUEST + " TEXT, "
            + COLUMN_DATA + " TEXT,"
            + COLUMN_LAST_UPDATED + " TEXT);";

    // Change only when you upgrade
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private DBAdapter dbAdapter;

    public ApiResponseTable(Context context) {
        dbAdapter = new DBAdapter(context);
    }

    public void dispose() {
        if (dbAdapter != null) {
            dbAdapter.close();
        }
    }

    /**
     * Only Server, Username and Request of the argument are used, as the lookup key; returns null
     * when no row matches or a SQLiteException occurs.
     */
    public ApiResponse getApiResponse(ApiResponse apiResponse) {
        ApiResponse result = null;

        try {
            SQLiteDatabase db = dbAdapter.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME,
                    null, COLUMN_SERVER + "=? AND " + COLUMN_USERNAME + "=? AND " + COLUMN_REQUEST + "=?",
                    new String[]{apiResponse.Server, apiResponse.Username, apiResponse.Request},
                    null, null, null);

            // If several rows share a key, only the first one returned is read.
            if (cursor.moveToFirst()) {
                result = new ApiResponse();
                result.Server = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVER));
                result.Username = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USERNAME));
                result.Request = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST));
                result.Data = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATA));
                // Parses the string written by saveApiResponse through DateTime.toString, so both
                // sides must keep the same format.
                result.LastUpdated = new DateTime(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_UPDATED)));
            }

            cursor.close();
            db.close();
        } catch (SQLiteException ex) {
            Timber.e(ex.getMessage());
            return null;
        }

        return result;
    }

    public void saveApiResponse(ApiResponse apiResponse) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SERVER, apiResponse.Server);
        values.put(COLUMN_USERNAME, apiResponse.Username);
        values.put(COLUMN_REQUEST, apiResponse.Request);
        values.put(COLUMN_DATA, apiResponse.Data);
        // LastUpdated must be non-null, since toString is called on it.
        values.put(COLUMN_LAST_UPDATED, apiResponse.LastUpdated.toString());

        // getApiResponse closes the handle it used, so a fresh writable one is fetched below.
        ApiResponse dbApiResponse = getApiResponse(apiResponse);
        try {
            SQLiteDatabase db = dbAdapter.getWritableDatabase();

            if (dbApiResponse == null) {
                db.insert(TABLE_NAME, null, values);
            } else {
                // The update uses the same three-column key as the lookup, so every matching row
                // gets the new Data and LastUpdated.
                db.update(TABLE_NAME, values, COLUMN_SERVER + "=? AND " + COLUMN_USERNAME + "=? AND " + COLUMN_REQUEST + "=?",
                        new String[]{apiResponse.Server, apiResponse.Username, apiResponse.Request});
            }

            db.close();
        } catch (SQLiteException ex) {
            Timber.e(ex.getMessage());
        }
    }

    /**
     * This method has no exception handling, unlike the read and save paths, so SQLite errors
     * reach the caller.
     */
    public void deleteApiResponse(ApiResponse apiResponse) {
        SQLiteDatabase db = dbAdapter.getWritableDatabase();
        db.delete(TABLE_NAME, COLUMN_SERVER + "=? AND " + COLUMN_USERNAME + "=? AND " + COLUMN_REQUEST + "=?",
                new String[]{apiResponse.Server, apiResponse.Username, apiResponse.Request});
        db.close();
    }

    /**
     * Clears the whole table, regardless of server or user.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbAdapter.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }
}
