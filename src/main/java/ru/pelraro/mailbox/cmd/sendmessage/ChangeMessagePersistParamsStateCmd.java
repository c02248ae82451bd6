/*
 * Changes the state column of one row in the send queue, picked by its row id. StateChangeParams
 * carries the id and the target state into request, which reports how many rows the update
 * touched.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * Moves one queued message to another state; the count is the number of rows changed.
 */
public class ChangeMessagePersistParamsStateCmd extends DbStatusHelper<ChangeMessagePersistParamsStateCmd.StateChangeParams, SendMessagePersistParams, Long> {

    public ChangeMessagePersistParamsStateCmd(Context context, StateChangeParams params) {
        super(context, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> request(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        // The enum's name is stored, the same text the queue selects compare against; for example,
        // SENDING is written as "SENDING".
        values.put(SendMessagePersistParams.COL_STATE, getParams().mState.name());
        // The count is 0 when no row has the id, so a caller can tell a vanished row from a
        // changed one.
        return AsyncDbHandler.CommonResponse.count(db.update(SendMessagePersistParams.TABLE_NAME, values,
                SendMessagePersistParams.COL_ID + " = ?", new String[]{String.valueOf(getParams().mParamsId)}));
    }

    public static class StateChangeParams {
        private final long mParamsId;
        private final SendMessageState mState;

        public StateChangeParams(long paramsId, SendMessageState state) {
            mParamsId = paramsId;
            mState = state;
        }
    }
}
