/*
 * Sends a redirect. The runStages override adds only a SendMessageRequestCmd built from the stored
 * parameters, and the flag command marks the redirected message with the forward flag command.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.server.MessageLoginPair;
import ru.pelraro.mailbox.cmd.server.SendMessageRequestCmd;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class RedirectSendMailCmd extends SendMailChainCmd {

    public RedirectSendMailCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }

    @Override
    DbStatusHelper<MessageLoginPair<String>, MailMessage, String> createFlagCommand(SendMailParameters parameters) {
        MessageLoginPair<String> params = buildRedirectRequest((RedirectParams) parameters);
        return new ForwardSendMessageCmd.SetForwardFlag(mContext, params);
    }

    @NonNull
    private MessageLoginPair<String> buildRedirectRequest(RedirectParams parameters) {
        return new MessageLoginPair<String>(parameters.getRedirectMsg(), getMailboxContext().getProfile().getLogin());
    }

    @Override
    protected void runStages() {
        sendRedirect();
    }

    @Override
    protected void sendRedirect() {
        addCommand(new SendMessageRequestCmd(mContext, mParameters));
    }

}
