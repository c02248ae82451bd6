package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.Priority;

/**
 * Syncs a page with the server, then reads it from the database. The result is the read page when
 * the sync succeeded, else the sync's status.
 */
public class SyncLoadCommand<T, ID> extends MailboxCommandBase {

    public SyncLoadCommand(Context context, MailboxContext mailboxContext, DbStatusHelper<?, T, ID> localCommand,
                           CopyableCommand<?, ?, ?> syncCommand) {
        super(context, mailboxContext);
        // Through the arbitor, so that its cache controller sees the sync.
        setExecutor(RequestArbitor.from(context).createExecutor(Priority.MEDIUM));
        addCommand(syncCommand);
        addCommand(localCommand);
    }

    @Override
    protected <V> V onExecuteCommand(Command<?, V> command) {
        V result = super.onExecuteCommand(command);
        if (command instanceof DbStatusHelper && CommandStatusHelper.statusOK(getResult())) {
            setResult(result);
        }
        return result;
    }
}
