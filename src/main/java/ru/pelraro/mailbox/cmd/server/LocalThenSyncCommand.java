package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;

/**
 * Reads the stored list first, so its listeners have it at once, then syncs it with the server.
 * The result is the sync's server status.
 */
public class LocalThenSyncCommand extends CommandBatch {

    public LocalThenSyncCommand(DbStatusHelper<?, ?, ?> localCommand, MailboxSyncCommand<?, ?> syncCommand) {
        super(localCommand, syncCommand);
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (result instanceof CommandStatus) {
            setResult(result);
        }
        return result;
    }
}
