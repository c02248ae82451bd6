package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CopyableCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.Priority;

/**
 * Runs a list sync for a mailbox; its result is the sync's server status. T and ID are those of
 * the list it syncs.
 */
public class MailboxSyncCommand<T, ID> extends MailboxCommandBase {

    public MailboxSyncCommand(Context context, MailboxContext mailboxContext, CopyableCommand<?, ?, ?> syncCommand) {
        super(context, mailboxContext);
        // Through the arbitor, so that its cache controller sees the sync.
        setExecutor(RequestArbitor.from(context).createExecutor(Priority.MEDIUM));
        addCommand(syncCommand);
    }
}
