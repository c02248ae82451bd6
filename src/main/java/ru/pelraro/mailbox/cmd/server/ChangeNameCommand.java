/*
 * Posts a new first and last name, both required params, to the api/v1/user/name path. An empty
 * CommandResult stands for success.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Changes the first and last name of the account on the server.
 */
@PathSegments(segments = {"api", "v1", "user", "name"})
public class ChangeNameCommand extends NetworkCommand<ChangeNameCommand.Params, CommandResult> {

    public ChangeNameCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        // Nothing is read from the reply, and no local profile is changed here.
        return new CommandResult();
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.POST, name = "first_name", required = true)
        private final String mFirstName;
        @Param(method = HttpMethod.POST, name = "last_name", required = true)
        private final String mLastName;

        public Params(MailboxContext mailboxContext, String firstName, String lastName) {
            super(mailboxContext);
            mFirstName = firstName;
            mLastName = lastName;
        }
    }
}
