/*
 * Writes the banner's id and close time into the banner table and returns that same banner as the
 * single item.
 */
package ru.pelraro.mailbox.cmd;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores the close time the banner carries.
 */
public class CloseBannerCommand extends DbStatusHelper<AdvertisingBanner, AdvertisingBanner, Long> {

    public CloseBannerCommand(Context context, AdvertisingBanner banner) {
        super(context, banner);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AdvertisingBanner, Long> request(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("_id", getParams().getId());
        values.put(AdvertisingBanner.COL_CLOSE_TIMESTAMP, getParams().getCloseTimestamp());
        // CONFLICT_REPLACE deletes any row with the same _id before inserting this one, so the
        // other columns of an existing row return to their defaults.
        db.insertWithOnConflict(AdvertisingBanner.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The item is the params object itself, not a row read back.
        return AsyncDbHandler.CommonResponse.item(getParams());
    }
}
