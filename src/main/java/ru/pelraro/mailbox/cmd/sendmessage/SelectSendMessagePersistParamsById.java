/*
 * Loads one queue row and its attach infos through the shared select, filtering on the row id
 * alone, so EDIT and ERROR rows are found as well as waiting ones.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * One queued message by its row id, in any state; no item when the row is gone.
 */
public class SelectSendMessagePersistParamsById extends DbStatusHelper<Long, SendMessagePersistParams, Long> {

    public SelectSendMessagePersistParamsById(Context context, long paramsId) {
        super(context, paramsId);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> request(SQLiteDatabase db) {
        List<SendMessagePersistParams> rows = SelectFirstSendMessagePersistParamsCmd.select(db,
                SendMessagePersistParams.COL_ID + " = ?", new String[]{String.valueOf(getParams())}, null);
        // The first row in id order is taken; no match gives a null item.
        return AsyncDbHandler.CommonResponse.item(rows.isEmpty() ? null : rows.get(0));
    }
}
