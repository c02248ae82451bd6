/*
 * Network command for the path listed in PathSegments; it sends only the account parameters of
 * ServerCommandEmailParams and turns any response that reaches it into an empty CommandResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Ends every session of the account on the server, this one included.
 */
@PathSegments(segments = {"api", "v1", "sessions", "terminate"})
public class TerminateSessionsCommand extends NetworkCommand<TerminateSessionsCommand.Params, CommandResult> {

    public TerminateSessionsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        // The response is never read, so a caller learns nothing from the result beyond
        // completion.
        return new CommandResult();
    }

    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }
}
