/*
 * Holds the server configuration as a single row of the configuration table, read back by
 * fromCursor and written by toContentValues with the fixed id.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The application configuration the server hands out. There is one row, under id 1.
 */
public class ConfigurationContent {

    public static final long ID = 1L;
    public static final String TABLE_NAME = "configuration";
    public static final String COL_FETCH_PERIOD = "fetch_period";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
            + COL_FETCH_PERIOD + " INTEGER NOT NULL)";

    // Seconds between local-push polls; 0 turns the polling off.
    private final int mFetchPeriod;

    public ConfigurationContent(int fetchPeriod) {
        mFetchPeriod = fetchPeriod;
    }

    /**
     * Reads only the fetch period; the cursor must hold that column, or getColumnIndexOrThrow
     * throws.
     */
    public static ConfigurationContent fromCursor(Cursor cursor) {
        return new ConfigurationContent(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FETCH_PERIOD)));
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Every write names id 1, so a second insert collides with the existing row instead of
        // adding another.
        values.put("_id", ID);
        values.put(COL_FETCH_PERIOD, mFetchPeriod);
        return values;
    }

    public int getFetchPeriod() {
        return mFetchPeriod;
    }
}
