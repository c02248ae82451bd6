package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs the commands of one mailbox in order while each succeeds. A failed server status ends the
 * chain and becomes its result; otherwise the result is that of the command of the given class.
 */
public class CommandChain extends MailboxCommandBase {

    private final Class<?> mResultCommandClass;
    private Object mChainResult;

    public CommandChain(Context context, MailboxContext mailboxContext, Class<?> resultCommandClass) {
        super(context, mailboxContext);
        mResultCommandClass = resultCommandClass;
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (result instanceof CommandStatus && !CommandStatusHelper.statusOK(result)) {
            removeAllCommands();
        } else {
            if (mResultCommandClass.isInstance(command)) {
                mChainResult = result;
            }
            setResult(mChainResult);
        }
        return result;
    }
}
