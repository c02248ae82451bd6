package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Params of a mailbox's server command: sends the account's login as "email"; NetworkCommand adds
 * that account's access token.
 */
public class ServerCommandEmailParams {
    @Param(method = HttpMethod.GET, name = "email")
    private final String mEmail;
    private final MailboxContext mMailboxContext;

    public ServerCommandEmailParams(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
        mEmail = mailboxContext.getProfile().getLogin();
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public String getEmail() {
        return mEmail;
    }
}
