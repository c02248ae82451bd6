/*
 * Inserts one row per URL inside a single transaction and reports how many were inserted. An empty
 * collection inserts nothing and answers 0.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores statistic URLs for the advertising sync to send; the count is the number stored.
 */
public class InsertAdvertisingUrlCommand extends DbStatusHelper<Collection<AdvertisingUrl>, AdvertisingUrl, Long> {

    public InsertAdvertisingUrlCommand(Context context, Collection<AdvertisingUrl> urls) {
        super(context, urls);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AdvertisingUrl, Long> request(SQLiteDatabase db) {
        int count = 0;
        db.beginTransaction();
        try {
            for (AdvertisingUrl url : getParams()) {
                ContentValues values = new ContentValues();
                values.put(AdvertisingUrl.COL_URL, url.getUrl());
                // insertOrThrow throws SQLException when an insert fails; the transaction then
                // ends without success, every row of this batch is rolled back, and DbStatusHelper
                // turns the exception into a failed response.
                db.insertOrThrow(AdvertisingUrl.TABLE_NAME, null, values);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only after the commit, so three URLs give a count of 3; on failure this line is
        // never reached.
        return AsyncDbHandler.CommonResponse.count(count);
    }
}
