/*
 * Reply send parameters: the base parameters built from the builder, plus the sending-mode message
 * id copied into a form field of the request.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A reply: names the message it answers (the factory's message id).
 */
public class ReplySendMailParameters extends SendMailParameters {
    /**
     * NetworkCommand.collectParams walks every class up the hierarchy, so this POST field is sent
     * along with the base class's params.
     */
    @Param(method = HttpMethod.POST, name = "reply_message")
    private final String mSourceMessageId;

    protected ReplySendMailParameters(SendMailParameters.Builder builder, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
        // Read after super(...), so the id comes from the parameters already built.
        mSourceMessageId = getSendingModeMessageId();
    }

    public static class Builder<T> extends SendMailParameters.Builder<T> {
        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new ReplySendMailParameters(this, mailboxContext);
        }
    }
}
