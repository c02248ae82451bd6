/*
 * A database command whose request inserts the params' content values into their table and answers
 * one item: the same params object, with the row id from the insert set on it.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * Queues a message: inserts its row and answers the params with their new id.
 */
public class InsertSendMessageParamsCmd extends DbStatusHelper<SendMessagePersistParams, SendMessagePersistParams, Long> {

    public InsertSendMessageParamsCmd(Context context, SendMessagePersistParams params) {
        super(context, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> request(SQLiteDatabase db) {
        // insertOrThrow throws SQLException on a failed insert instead of returning -1, so setId
        // only ever receives a real row id.
        long id = db.insertOrThrow(SendMessagePersistParams.TABLE_NAME, null, getParams().toContentValues());
        return AsyncDbHandler.CommonResponse.item(getParams().setId(id));
    }
}
