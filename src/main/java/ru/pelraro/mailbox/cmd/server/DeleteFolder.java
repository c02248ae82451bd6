/*
 * Deletes one folder, named by its id, on the server with a POST; a successful answer gives an
 * empty CommandResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Deletes a folder on the server.
 */
@PathSegments(segments = {"api", "v1", "folders", "delete"})
public class DeleteFolder extends NetworkCommand<DeleteFolder.Params, CommandResult> {

    public DeleteFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends ServerCommandEmailParams {
        /**
         * The long id is turned into decimal text for the form body, so folder 42 goes out as
         * id=42.
         */
        @Param(method = HttpMethod.POST, name = "id")
        private final long mFolderId;

        public Params(MailboxContext mailboxContext, long folderId) {
            super(mailboxContext);
            mFolderId = folderId;
        }
    }
}
