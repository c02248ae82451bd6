/*
 * Writes the configuration with CONFLICT_REPLACE, so a row with the same key is replaced rather
 * than duplicated. The same object is then put into CommonDataManager's original cache under
 * ConfigurationContent.ID, where SelectConfigurationCommand also puts what it reads, and is
 * answered as the item.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Stores the configuration in its one row, replacing the one before, and keeps it in the data
 * manager's cache.
 */
public class UpdateConfigurationCommand extends DbStatusHelper<ConfigurationContent, ConfigurationContent, Integer> {

    public UpdateConfigurationCommand(Context context, ConfigurationContent content) {
        super(context, content);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<ConfigurationContent, Integer> request(SQLiteDatabase db) {
        db.insertWithOnConflict(ConfigurationContent.TABLE_NAME, null, getParams().toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        CommonDataManager.from(getContext()).getOriginalCache().put(ConfigurationContent.class, ConfigurationContent.ID, getParams());
        return AsyncDbHandler.CommonResponse.item(getParams());
    }
}
