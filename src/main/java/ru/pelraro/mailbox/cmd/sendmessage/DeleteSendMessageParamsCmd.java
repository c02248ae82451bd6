/*
 * Deletes a queued message by row id through delete, the helper the by-login and by-state commands
 * also use. delete takes any selection over the queue table and removes the matched rows and their
 * attach infos in one transaction.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * Deletes one queued message and its attach infos; the count is the number of messages deleted.
 */
public class DeleteSendMessageParamsCmd extends DbStatusHelper<Long, SendMessagePersistParams, Long> {

    public DeleteSendMessageParamsCmd(Context context, long paramsId) {
        super(context, paramsId);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> request(SQLiteDatabase db) {
        return AsyncDbHandler.CommonResponse.count(delete(db, SendMessagePersistParams.COL_ID + " = ?",
                new String[]{String.valueOf(getParams())}));
    }

    /**
     * Deletes the matching rows together with the attach infos of their messages.
     */
    static int delete(SQLiteDatabase db, String selection, String[] args) {
        // If any query or delete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls everything back, so messages and their attach infos go together or not at all.
        db.beginTransaction();
        try {
            // The unique message ids are read before the rows are deleted: afterwards the
            // selection matches nothing, and the attach infos keyed by those ids could no longer
            // be found.
            Cursor cursor = db.query(SendMessagePersistParams.TABLE_NAME,
                    new String[]{SendMessagePersistParams.COL_UNIQUE_MESSAGE_ID}, selection, args, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    db.delete(AttachInformation.TABLE_NAME, AttachInformation.COL_MESSAGE_ID + " = ?",
                            new String[]{cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
            // Only queue rows are counted, so deleting one message with three attach infos returns
            // 1.
            int count = db.delete(SendMessagePersistParams.TABLE_NAME, selection, args);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }
}
