/*
 * Runs one count query on the send-queue table with the ERROR state excluded and wraps the number
 * as a count response. It needs no params, hence the null.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * Counts the queued messages that are still wanted: every state but ERROR.
 */
public class GetValidSendMessageParamsCountCmd extends DbStatusHelper<Void, SendMessagePersistParams, Long> {

    public GetValidSendMessageParamsCountCmd(Context context) {
        super(context, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> request(SQLiteDatabase db) {
        // States are stored by enum name, so ERROR is compared as the text of its name;
        // queryNumEntries returns a long, which is narrowed to int for the count response.
        return AsyncDbHandler.CommonResponse.count((int) DatabaseUtils.queryNumEntries(db, SendMessagePersistParams.TABLE_NAME,
                SendMessagePersistParams.COL_STATE + " != ?", new String[]{SendMessageState.ERROR.name()}));
    }
}
