/*
 * Queues a filter request when built. When that request returns an OK status, it adds a refresh of
 * the account's filters behind it. The request's params map the filter settings to a URL action
 * and POST fields: id, comma-joined senders, target folder and read flag. A null filter id selects
 * the create action, and a non-null one selects update for that id.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Creates a filter on the server, then refreshes the account's filters.
 */
public class CreateFilterCmd extends MailboxCommandBase {

    public CreateFilterCmd(Context context, MailboxContext mailboxContext, FilterParameters parameters) {
        // Passes a null id, so this constructor always creates.
        this(context, mailboxContext, parameters, null);
    }

    /**
     * With a filter id the filter of that id is changed instead.
     */
    protected CreateFilterCmd(Context context, MailboxContext mailboxContext, FilterParameters parameters, String filterId) {
        super(context, mailboxContext);
        // Queued at construction, so the request is the first command run.
        addCommand(new FilterRequest(context, new FilterRequest.Params(mailboxContext, parameters, filterId)));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Added while the group runs, the refresh comes after the request because the group also
        // runs commands added during execution. A request without an OK status adds nothing.
        if (command instanceof FilterRequest && CommandStatusHelper.statusOK(result)) {
            addCommand(new RefreshFiltersCmd(mContext, getMailboxContext()));
        }
        return result;
    }

    @PathSegments(segments = {"api", "v1", "filters", "{action}"})
    static class FilterRequest extends NetworkCommand<FilterRequest.Params, CommandResult> {

        FilterRequest(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected CommandResult onPostExecuteRequest(NetworkCommand.Response response) {
            // Ignores the response body and returns an empty CommandResult.
            return new CommandResult();
        }

        static class Params extends ServerCommandEmailParams {
            @Param(method = HttpMethod.URL, name = "action")
            private final String mAction;
            @Param(method = HttpMethod.POST, name = "id")
            private final String mId;
            // Comma-separated sender addresses.
            @Param(method = HttpMethod.POST, name = "senders")
            private final String mSenders;
            @Param(method = HttpMethod.POST, name = "folder")
            private final long mFolderId;
            @Param(method = HttpMethod.POST, name = "read")
            private final boolean mMarkAsRead;

            Params(MailboxContext mailboxContext, FilterParameters parameters, String filterId) {
                super(mailboxContext);
                // For example, a null filterId gives the action create and a null id field; "42"
                // gives update with id 42.
                mAction = filterId == null ? "create" : "update";
                mId = filterId;
                mSenders = TextUtils.join(",", parameters.getSenders());
                mFolderId = parameters.getFolderId();
                mMarkAsRead = parameters.isMarkAsRead();
            }
        }
    }
}
