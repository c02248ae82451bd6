package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs server commands of one mailbox in order; the group's result is the status of the last
 * server command that ran, so a caller checks it like a single command's result.
 *
 * <p>A job of several requests extends this class, adds its first command in the constructor and
 * adds the next ones from onExecuteCommand when a result is OK (see SearchPeopleCmd). A single
 * request is run as {@code createRequest(context, mailboxContext, command)}. How one server
 * command is written: see {@link NetworkCommand}.
 */
public class MailboxCommandBase extends CommandGroup {
    protected final Context mContext;
    private final MailboxContext mMailboxContext;

    public MailboxCommandBase(Context context, MailboxContext mailboxContext) {
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    public static MailboxCommandBase createRequest(Context context, MailboxContext mailboxContext, Command<?, ?>... commands) {
        MailboxCommandBase request = new MailboxCommandBase(context, mailboxContext);
        for (Command<?, ?> command : commands) {
            request.addCommand(command);
        }
        return request;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    protected String getLogin() {
        return mMailboxContext.getProfile().getLogin();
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
