/*
 * Network command that posts a folder id and a new name with the account parameters; any response
 * that reaches it yields an empty CommandResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Renames a folder on the server.
 */
@PathSegments(segments = {"api", "v1", "folders", "update"})
public class UpdateFolder extends NetworkCommand<UpdateFolder.Params, CommandResult> {

    public UpdateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        // The response body is not inspected.
        return new CommandResult();
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.POST, name = "id")
        private final long mFolderId;
        @Param(method = HttpMethod.POST, name = "name")
        private final String mName;

        /**
         * The id and name are sent as given; nothing here checks that the folder exists or that
         * the name is non-empty.
         */
        public Params(MailboxContext mailboxContext, long folderId, String name) {
            super(mailboxContext);
            mFolderId = folderId;
            mName = name;
        }
    }
}
