package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A draft being saved; the transport runs only the first stage (upload and save) for it and
 * its subclasses.
 */
public class DraftNewEditSendMailParameters extends SendMailParameters {
    protected DraftNewEditSendMailParameters(SendMailParameters.Builder builder, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
    }

    public static class Builder<T> extends SendMailParameters.Builder<T> {
        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftNewEditSendMailParameters(this, mailboxContext);
        }
    }
}
