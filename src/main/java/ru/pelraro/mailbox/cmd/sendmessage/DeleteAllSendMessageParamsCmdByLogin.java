/*
 * Removes the whole send queue of one account by handing a login filter to the shared delete in
 * DeleteSendMessageParamsCmd. That delete also drops the attach infos of each matched message, but
 * the count covers queue rows only.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * Deletes every queued message of one account, with their attach infos.
 */
public class DeleteAllSendMessageParamsCmdByLogin extends DbStatusHelper<String, SendMessagePersistParams, Long> {

    public DeleteAllSendMessageParamsCmdByLogin(Context context, String login) {
        super(context, login);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> request(SQLiteDatabase db) {
        return AsyncDbHandler.CommonResponse.count(DeleteSendMessageParamsCmd.delete(db,
                SendMessagePersistParams.COL_LOGIN + " = ?", new String[]{getParams()}));
    }
}
