/*
 * Send parameters for a forward: besides the base fields, they post the id of the forwarded
 * message as forward_message, taken from the sending-mode message id.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A forward: names the message it forwards (the factory's message id).
 */
public class ForwardSendMailParameters extends SendMailParameters {
    @Param(method = HttpMethod.POST, name = "forward_message")
    private final String mSourceMessageId;

    protected ForwardSendMailParameters(SendMailParameters.Builder builder, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
        // The id is read once the parent constructor has run and stays fixed for the object's
        // life.
        mSourceMessageId = getSendingModeMessageId();
    }

    public static class Builder<T> extends SendMailParameters.Builder<T> {
        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new ForwardSendMailParameters(this, mailboxContext);
        }
    }
}
