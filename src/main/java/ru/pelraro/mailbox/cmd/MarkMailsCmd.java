/*
 * The constructor queues the MarkCommand; onExecuteCommand then queues UpdateMarks, reusing the
 * kind, operation and ids kept in the fields.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.UpdateMarks;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.MarkCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Marks mails or threads on the server and, once it agreed, in the database. The result is the
 * server's status.
 */
public class MarkMailsCmd extends MailboxCommandBase {

    /**
     * Kept only for the database step that follows a successful server mark.
     */
    private final String mKind;
    private final MarkOperation mOperation;
    private final String[] mIds;

    public MarkMailsCmd(Context context, MailboxContext mailboxContext, String kind, MarkOperation operation, String... ids) {
        super(context, mailboxContext);
        mKind = kind;
        mOperation = operation;
        mIds = ids;
        addCommand(new MarkCommand(context, new MarkCommand.Params(mailboxContext, kind, operation, ids)));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        // On a failed server mark nothing more is queued, so the stored marks stay as they were.
        if (command instanceof MarkCommand && ((MarkCommand) command).statusOK()) {
            addCommand(new UpdateMarks(mContext, getLogin(), mKind, mOperation, mIds));
        }
        return result;
    }
}
