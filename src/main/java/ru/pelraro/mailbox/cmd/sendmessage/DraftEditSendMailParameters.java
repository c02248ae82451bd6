package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A saved draft edited again: saved into the same draft (the factory's message id).
 */
public class DraftEditSendMailParameters extends DraftNewEditSendMailParameters {
    protected DraftEditSendMailParameters(SendMailParameters.Builder builder, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
    }

    public static class Builder<T> extends DraftNewEditSendMailParameters.Builder<T> {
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
            return new DraftEditSendMailParameters(this, mailboxContext);
        }
    }
}
