/*
 * Clears all queue rows in one state through the shared delete in DeleteSendMessageParamsCmd, so
 * the attach infos of those messages go too. The count covers queue rows only.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * Deletes every queued message in one state, with their attach infos.
 */
public class DeleteAllSendMessageParamsCmdByState extends DbStatusHelper<SendMessageState, SendMessagePersistParams, Long> {

    public DeleteAllSendMessageParamsCmdByState(Context context, SendMessageState state) {
        super(context, state);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> request(SQLiteDatabase db) {
        // States are stored by enum name, so ERROR is matched as the text "ERROR".
        return AsyncDbHandler.CommonResponse.count(DeleteSendMessageParamsCmd.delete(db,
                SendMessagePersistParams.COL_STATE + " = ?", new String[]{getParams().name()}));
    }
}
