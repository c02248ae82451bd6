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
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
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
        if (command instanceof FiltersRequest && CommandStatusHelper.statusOK(result)) {
            List<Filter> filters = ((FiltersRequest) command).getOkData((CommandStatus<?>) result);
            CommonDataManager.from(mContext).getCache().getFiltersCache().putAll(getLogin(), filters);
        }
        return result;
    }

    @PathSegments(segments = {"api", "v1", "filters"})
    static class FiltersRequest extends NetworkCommand<ServerCommandEmailParams, List<Filter>> {

        FiltersRequest(Context context, ServerCommandEmailParams params) {
            super(context, params);
        }

        @Override
        protected List<Filter> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
            try {
                JSONArray items = new JSONObject(response.getBody()).getJSONArray("body");
                List<Filter> filters = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONArray sendersJson = item.getJSONArray("senders");
                    List<String> senders = new ArrayList<>();
                    for (int j = 0; j < sendersJson.length(); j++) {
                        senders.add(sendersJson.getString(j));
                    }
                    filters.add(new Filter(item.getString("id"), getParams().getEmail(),
                            new FilterParameters(senders, item.getLong("folder"), item.getBoolean("read"))));
                }
                return filters;
            } catch (JSONException e) {
                throw new NetworkCommand.PostExecuteException(e);
            }
        }
    }
}
