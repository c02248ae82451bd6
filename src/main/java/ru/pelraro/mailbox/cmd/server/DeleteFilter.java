/*
 * Deletes one or more of the account's filters on the server with a single POST; a successful
 * answer carries no data to parse.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Deletes filters of the account on the server.
 */
@PathSegments(segments = {"api", "v1", "filters", "delete"})
public class DeleteFilter extends NetworkCommand<DeleteFilter.Params, CommandResult> {

    public DeleteFilter(Context context, Params params) {
        super(context, params);
    }

    // Runs only on an OK status; an empty CommandResult is the OK data.
    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends ServerCommandEmailParams {
        // Comma-separated filter ids.
        @Param(method = HttpMethod.POST, name = "ids")
        private final String mIds;

        public Params(MailboxContext mailboxContext, String... filterIds) {
            super(mailboxContext);
            // The varargs ids are sent as one comma-joined value, so ids "3" and "7" go out as
            // ids=3,7.
            mIds = TextUtils.join(",", filterIds);
        }
    }
}
