package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MessageLoginPair;
import ru.pelraro.mailbox.cmd.server.SendMessageRequestCmd;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A send that goes on, once the server took the message, to flag the source message in the
 * local database. The group's result stays the send's status.
 */
public abstract class SendMailChainCmd extends SendMailBaseCmd {

    public SendMailChainCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }

    abstract DbStatusHelper<MessageLoginPair<String>, MailMessage, String> createFlagCommand(SendMailParameters parameters);

    /**
     * Queues the one request that sends the message.
     */
    protected abstract void sendRedirect();

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SendMessageRequestCmd && CommandStatusHelper.statusOK(result)) {
            addCommand(createFlagCommand(mParameters));
        }
        return result;
    }
}
