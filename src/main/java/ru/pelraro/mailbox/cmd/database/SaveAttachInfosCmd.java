/*
 * Unlike the DbStatusHelper commands, this one opens the writable database itself and runs all of
 * its inserts in its own transaction, one row per attach info. Each info gets its row id set as
 * soon as it is inserted, and on success the same list is answered.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.SqliteHelper;

/**
 * Stores the attach infos of a message being queued, all or none; answers OK with the infos, now
 * with their ids, or ERROR.
 */
public class SaveAttachInfosCmd extends Command<List<AttachInformation>, CommandStatus<?>> {
    private final Context mContext;

    public SaveAttachInfosCmd(List<AttachInformation> attachInfos, Context context) {
        super(attachInfos);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        SQLiteDatabase db = SqliteHelper.from(mContext).getWritableDatabase();
        db.beginTransaction();
        try {
            for (AttachInformation info : getParams()) {
                info.setId(db.insertOrThrow(AttachInformation.TABLE_NAME, null, info.toContentValues()));
            }
            db.setTransactionSuccessful();
            // The OK status is built first; the finally block then ends the transaction, which
            // commits because it was marked successful.
            return new CommandStatus.OK<>(getParams());
        } catch (SQLException e) {
            // The transaction is rolled back, but the infos inserted before the failing one keep
            // the ids already set on them.
            return new CommandStatus.ERROR<>(e);
        } finally {
            db.endTransaction();
        }
    }
}
