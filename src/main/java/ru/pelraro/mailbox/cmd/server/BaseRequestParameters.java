package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Base of the params objects built by the send-parameter builders.
 */
public class BaseRequestParameters extends ServerCommandEmailParams {

    public BaseRequestParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
