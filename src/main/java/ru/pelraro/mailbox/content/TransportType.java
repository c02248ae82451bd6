package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.sendmessage.DraftNewEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.FirstStageSendMailCmd;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectParams;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectSendMailCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SecondStageSendMailCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailBaseCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.SearchMessagesCommand;

/**
 * How an account talks to its server; stored by name in the account's "transport_type" user data.
 * HTTP is the mail server's own API; IMAP is an outside mailbox, which lacks the server-side
 * features.
 * MailboxContext.getTransport() gives it; it builds the send and search commands of its transport.
 */
public enum TransportType {
    HTTP,
    IMAP;

    public boolean isFeatureSupported(MailFeature feature) {
        return this == HTTP;
    }

    /**
     * Picks the send command by the kind of the parameters: a redirect is one request, a draft
     * save only the first stage, a saved draft only the second, and anything else both.
     */
    public CommandGroup createSendNewMessageCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        if (params instanceof RedirectParams) {
            return new RedirectSendMailCmd(context, mailboxContext, params);
        } else if (params instanceof DraftNewEditSendMailParameters) {
            return new FirstStageSendMailCmd(context, mailboxContext, params);
        } else if (params instanceof DraftSendMailParameters) {
            return new SecondStageSendMailCmd(context, mailboxContext, params);
        }
        return new SendMailBaseCmd(context, mailboxContext, params);
    }

    /**
     * One page of the mails a search session finds; its OK status holds a SearchChunk.
     */
    public SearchMessagesCommand createSearchCommand(Context context, MailboxContext mailboxContext, int page, int limit,
                                                     int sessionId, MailboxSearch search) {
        return new SearchMessagesCommand(context, new SearchMessagesCommand.Params(mailboxContext, page, limit, sessionId, search));
    }
}
