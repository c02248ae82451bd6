/*
 * Sends a protected folder's id and password to the server. On OK it clears the restriction flag
 * of that folder in the shared folders cache, so code that reads the cache sees the folder as
 * open. A failed login leaves the cache unchanged.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.FolderLoginData;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Opens a password-protected folder on the server; a wrong password fails. Once open, the loaded
 * folder is no longer restricted.
 */
@PathSegments(segments = {"api", "v1", "folders", "login"})
public class FolderLoginCommand extends NetworkCommand<FolderLoginCommand.Params, CommandResult> {

    public FolderLoginCommand(Context context, Params params) {
        super(context, params);
    }

    // Called only for an OK answer, so the restriction is cleared only after the server accepted
    // the password.
    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        // The folder is looked up by id together with the account's email, since folder ids are
        // only unique within one account.
        MailBoxFolder folder = CommonDataManager.from(getContext()).getCache().getFoldersCache()
                .get(getParams().getFolderId(), getParams().getEmail());
        // A folder that is not cached is left alone; the command still succeeds.
        if (folder != null) {
            folder.setAccessRestricted(false);
        }
        return new CommandResult();
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.POST, name = "id")
        private final long mFolderId;
        /**
         * The password goes in the form body, which also makes the request a POST.
         */
        @Param(method = HttpMethod.POST, name = "password")
        private final String mPassword;

        public Params(MailboxContext mailboxContext, FolderLoginData loginData) {
            super(mailboxContext);
            mFolderId = loginData.getFolderId();
            mPassword = loginData.getPassword();
        }

        /**
         * Used by onPostExecuteRequest to find the cached folder.
         */
        public long getFolderId() {
            return mFolderId;
        }
    }
}
