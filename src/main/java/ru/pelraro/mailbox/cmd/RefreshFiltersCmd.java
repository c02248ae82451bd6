/*
 * Queues one filters request at construction. onExecuteCommand hands the parsed filters of an OK
 * result to the shared filters cache under the account's login, and leaves the cache alone
 * otherwise. Each JSON item becomes a Filter of the request's account e-mail.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.JsonListCommand;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Loads the account's filters from the server into the filters cache, replacing the ones there.
 */
public class RefreshFiltersCmd extends MailboxCommandBase {

    public RefreshFiltersCmd(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new FiltersRequest(context, new ServerCommandEmailParams(mailboxContext)));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Only an OK FiltersRequest reaches the cache, so a failed refresh keeps the filters
        // cached before it.
        if (command instanceof FiltersRequest && CommandStatusHelper.statusOK(result)) {
            List<Filter> filters = ((FiltersRequest) command).getOkData((CommandStatus<?>) result);
            CommonDataManager.from(mContext).getCache().getFiltersCache().putAll(getLogin(), filters);
        }
        return result;
    }

    @PathSegments(segments = {"api", "v1", "filters"})
    static class FiltersRequest extends JsonListCommand<ServerCommandEmailParams, Filter> {

        FiltersRequest(Context context, ServerCommandEmailParams params) {
            super(context, params);
        }

        @Override
        protected Filter parseItem(JSONObject item) throws JSONException {
            // "senders" must be an array, possibly empty, and each entry is read as a string.
            JSONArray sendersJson = item.getJSONArray("senders");
            List<String> senders = new ArrayList<>();
            for (int j = 0; j < sendersJson.length(); j++) {
                senders.add(sendersJson.getString(j));
            }
            // "id", "folder" and "read" are required, and a missing one throws JSONException from
            // parseItem. The folder id and read flag go into FilterParameters together with the
            // senders.
            return new Filter(item.getString("id"), getParams().getEmail(),
                    new FilterParameters(senders, item.getLong("folder"), item.getBoolean("read")));
        }
    }
}
