package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A saved draft being sent: the transport runs only the second stage, sending the draft (the
 * factory's message id) as it lies on the server.
 */
public class DraftSendMailParameters extends SendMailParameters {
    protected DraftSendMailParameters(SendMailParameters.Builder builder, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
    }

    public static class Builder<T> extends SendMailParameters.Builder<T> {
        /**
         * The draft itself is the bundle the message is saved into and sent from.
         */
        @Override
        public SendMailParameters.Builder setSendingModeMessageId(String id) {
            super.setSendingModeMessageId(id);
            return setBundleMessageId(id);
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftSendMailParameters(this, mailboxContext);
        }
    }
}
