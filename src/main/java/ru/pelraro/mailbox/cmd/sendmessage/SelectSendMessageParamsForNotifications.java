/*
 * Lists every queued or sending row with its attach infos. It calls the shared select with the
 * first-row command's selection but no limit, so the list is in id order and empty when nothing
 * waits.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * Every message waiting to be sent, in queue order: each of them gets a notification.
 */
public class SelectSendMessageParamsForNotifications extends DbStatusHelper<Void, SendMessagePersistParams, Long> {

    public SelectSendMessageParamsForNotifications(Context context) {
        super(context, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> request(SQLiteDatabase db) {
        return AsyncDbHandler.CommonResponse.list(SelectFirstSendMessagePersistParamsCmd.select(db,
                SelectFirstSendMessagePersistParamsCmd.SELECTION_TO_SEND, SelectFirstSendMessagePersistParamsCmd.toSendArgs(), null));
    }
}
