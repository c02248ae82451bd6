/*
 * Groups database commands for a forwarded message; the private constructor keeps the holder from
 * being created. SetForwardFlag runs as a DbStatusHelper with a pair of message id and login.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.server.MessageLoginPair;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Database commands for a message that was sent on.
 */
public final class ForwardSendMessageCmd {

    private ForwardSendMessageCmd() {
    }

    /**
     * Marks the account's copy of the message as forwarded; the count is the rows changed.
     */
    public static class SetForwardFlag extends DbStatusHelper<MessageLoginPair<String>, MailMessage, String> {

        public SetForwardFlag(Context context, MessageLoginPair<String> params) {
            super(context, params);
        }

        @Override
        protected AsyncDbHandler.CommonResponse<MailMessage, String> request(SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            // The boolean is written to SQLite as 1.
            values.put(MailMessage.COL_FORWARDED, true);
            // Matching on the account as well limits the change to the copy held for that login.
            // The count is 0 when that account has no row with the id.
            return AsyncDbHandler.CommonResponse.count(db.update(MailMessage.TABLE_NAME, values,
                    MailMessage.COL_ID + " = ? AND " + MailMessage.COL_ACCOUNT + " = ?",
                    new String[]{getParams().getParams(), getParams().getLogin()}));
        }
    }
}
