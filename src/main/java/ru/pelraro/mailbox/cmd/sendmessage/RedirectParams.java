/*
 * Parameters for a redirect request: the builder presets the function field to redirect. The built
 * object posts the sending-mode message id as redirect_message, a parameter marked required.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A redirect: the server sends the named message (the factory's message id) as it is to the new
 * recipients.
 */
public class RedirectParams extends SendMailParameters {
    @Param(method = HttpMethod.POST, name = "redirect_message", required = true)
    private final String mRedirectMsg;

    protected RedirectParams(SendMailParameters.Builder builder, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
        // The id is filled from the sending-mode id after the parent constructor has run;
        // getRedirectMsg returns this same value.
        mRedirectMsg = getSendingModeMessageId();
    }

    public String getRedirectMsg() {
        return mRedirectMsg;
    }

    public static class Builder<T> extends SendMailParameters.Builder<T> {
        public Builder() {
            setFuncFieldValue("redirect");
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new RedirectParams(this, mailboxContext);
        }
    }
}
