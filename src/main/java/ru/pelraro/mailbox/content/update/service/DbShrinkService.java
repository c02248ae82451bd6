/*
 * Shrinks the mail database when an intent arrives. It builds a shrink command over the content
 * provider's SQLite helper and runs it, then posts an invalidation for the mailbox profile content
 * URI and finally completes the wakeful intent. These steps run in that order on the thread that
 * calls onHandleIntent.
 */
package ru.pelraro.mailbox.content.update.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ShrinkCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseShrinkCommands;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.SafeInitIntentService;

@LogConfig(logTag = "DbShrinkService", logLevel = Level.D)
public class DbShrinkService extends SafeInitIntentService {

    public DbShrinkService(){
        super("DbShrinkService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent skips all work, including completing the wakeful intent.
        if (intent != null){
            Command<?,?> cmd = createShrinkCommand(getApplication().getBaseContext());
            // execute() is called directly, so the invalidation and the wake release below happen
            // only after it returns.
            cmd.execute();
            CommonDataManager manager = CommonDataManager.from(getApplicationContext());
            manager.postResourceInvalidated(MailboxProfile.getContentUri());
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Wires the command to the provider's SQLite helper and to a TransferImpl built from the
     * helper's entity list.
     */
    private Command<?, ?> createShrinkCommand(Context context) {

        SqliteHelper helper = (SqliteHelper) MailContentProvider
                .getDataBaseHelper(context, "com.my.mailbox.content");
        TransferImpl transfer = new TransferImpl(SqliteHelper.getEntities());
        DatabaseShrinkCommands.DatabaseShrinkOptions options =
                new DatabaseShrinkCommands.DatabaseShrinkOptions(helper, transfer);
        return new ShrinkCommand(context, options);
    }
}
