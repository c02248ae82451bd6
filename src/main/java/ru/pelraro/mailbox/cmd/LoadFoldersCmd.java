/*
 * Queues one folders request at construction. When onExecuteCommand sees its OK result, it hands
 * the parsed folders to the shared folders cache under the account's login. A result that is not
 * OK leaves the cache alone, and every result is returned as it came.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.JsonListCommand;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Loads the account's folders from the server into the folders cache, replacing the ones there.
 */
public class LoadFoldersCmd extends MailboxCommandBase {

    public LoadFoldersCmd(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new FoldersRequest(context, new ServerCommandEmailParams(mailboxContext)));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof FoldersRequest && CommandStatusHelper.statusOK(result)) {
            List<MailBoxFolder> folders = ((FoldersRequest) command).getOkData((CommandStatus<?>) result);
            // Only reached for an OK FoldersRequest, so a failed load never touches the cached
            // folders.
            CommonDataManager.from(mContext).getCache().getFoldersCache().putAll(getLogin(), folders);
        }
        return result;
    }

    @PathSegments(segments = {"api", "v1", "folders"})
    static class FoldersRequest extends JsonListCommand<ServerCommandEmailParams, MailBoxFolder> {

        FoldersRequest(Context context, ServerCommandEmailParams params) {
            super(context, params);
        }

        @Override
        protected MailBoxFolder parseItem(JSONObject item) throws JSONException {
            // Each item needs "id" and "name", or JSONException is thrown; the folder is tied to
            // the account e-mail of the request params.
            MailBoxFolder folder = new MailBoxFolder(getParams().getEmail(), item.getLong("id"), item.getString("name"));
            // Absent values fall back to the opt defaults: unread 0 and protected false.
            folder.setUnreadCount(item.optInt("unread"));
            folder.setAccessRestricted(item.optBoolean("protected"));
            return folder;
        }
    }
}
