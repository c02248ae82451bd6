/*
 * Reads the configuration row whose _id is the fixed ConfigurationContent.ID passed in as params.
 * When the row exists, it is stored in CommonDataManager's original cache under that id and then
 * answered. UpdateConfigurationCommand writes the same row and the same cache slot.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Reads the stored configuration into the data manager's cache; the item is null while none was
 * stored.
 */
public class SelectConfigurationCommand extends DbStatusHelper<Long, ConfigurationContent, Integer> {

    public SelectConfigurationCommand(Context context) {
        super(context, ConfigurationContent.ID);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<ConfigurationContent, Integer> request(SQLiteDatabase db) {
        Cursor cursor = db.query(ConfigurationContent.TABLE_NAME, null, "_id = ?",
                new String[]{String.valueOf(getParams())}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                // With no row, the cache keeps whatever it held before.
                return AsyncDbHandler.CommonResponse.item(null);
            }
            ConfigurationContent content = ConfigurationContent.fromCursor(cursor);
            CommonDataManager.from(getContext()).getOriginalCache().put(ConfigurationContent.class, ConfigurationContent.ID, content);
            return AsyncDbHandler.CommonResponse.item(content);
        } finally {
            cursor.close();
        }
    }
}
