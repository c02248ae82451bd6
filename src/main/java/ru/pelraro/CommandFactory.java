package ru.pelraro;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadFoldersCmd;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncMailsCommand;

/**
 * Builds the commands that data manager operations append to their chains.
 */
public class CommandFactory {

    private final Context mContext;

    private CommandFactory(Context context) {
        mContext = context;
    }

    public static CommandFactory from(Context context) {
        return new CommandFactory(context.getApplicationContext());
    }

    /**
     * Loads the mailbox's folders, then the folder's page of mails into the database, so a change
     * of the folders shows in both.
     */
    public Command<?, ?> createLoadMailsCommand(LoadMailsParams<Long> params) {
        return MailboxCommandBase.createRequest(mContext, params.getMailboxContext(),
                new LoadFoldersCmd(mContext, params.getMailboxContext()),
                new SyncMailsCommand<>(mContext, params, MergeChunkToDb.KIND_FOLDER, RequestInitiator.MANUAL));
    }
}
