/*
 * Draft parameters for a reply: besides what the draft base sends, they post the answered
 * message's id as reply_message, taken from the sending-mode message id.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A draft of a reply: saved, naming the message it answers.
 */
public class DraftReplySendMailParameters extends DraftNewEditSendMailParameters {
    @Param(method = HttpMethod.POST, name = "reply_message")
    private final String mSourceMessageId;

    protected DraftReplySendMailParameters(SendMailParameters.Builder builder, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
        // The id is read once the parent constructor has run and is fixed from then on; a builder
        // without that id leaves the field as the getter returns it.
        mSourceMessageId = getSendingModeMessageId();
    }

    public static class Builder<T> extends DraftNewEditSendMailParameters.Builder<T> {
        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftReplySendMailParameters(this, mailboxContext);
        }
    }
}
