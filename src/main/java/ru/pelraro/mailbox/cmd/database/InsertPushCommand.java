package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.serverapi.request.CacheControllerClass;
import ru.pelraro.mailbox.serverapi.request.SyncCacheController;

/**
 * Stores the mails a push brought. Its controller cancels the list syncs pending meanwhile, which
 * would write over them, and replays their copies when it has finished.
 */
@CacheControllerClass(controller = SyncCacheController.class)
public class InsertPushCommand extends DbStatusHelper<List<MailMessage>, MailMessage, Integer> {

    public InsertPushCommand(Context context, List<MailMessage> mails) {
        super(context, mails);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailMessage, Integer> request(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            for (MailMessage mail : getParams()) {
                db.insertWithOnConflict(MailMessage.TABLE_NAME, null, mail.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(MailMessage.getContentUri(), null);
        return AsyncDbHandler.CommonResponse.count(getParams().size());
    }
}
