/*
 * Loads one page of a mail list from the server: the list name fills the {list} path segment, and
 * the container id, offset and limit go in the query. The "items" array of the answer's "body"
 * becomes MailMessage objects. The shared reader of list-item fields is used by LoadThreadsCommand
 * too.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * One page of the mails of a list on the server: of a folder ("folder") or of a thread ("thread").
 */
@PathSegments(segments = {"api", "v1", "list", "{list}"})
public class LoadMailsCommand extends NetworkCommand<LoadMailsCommand.Params, List<MailMessage>> {

    public LoadMailsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected List<MailMessage> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // The items are parsed for the account in the params, so every mail carries that
            // account's login.
            return parseMails(new JSONObject(response.getBody()).getJSONObject("body").getJSONArray("items"),
                    getParams().getEmail());
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    // Builds mails in array order. An item without "id" or a shared required field fails the whole
    // page.
    static List<MailMessage> parseMails(JSONArray items, String login) throws JSONException {
        List<MailMessage> mails = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The fields shared with threads are read first; then come those only a mail has.
            MailMessage mail = readListItem(new MailMessage(item.getString("id"), login), item);
            // Recipients and snippet are optional and become empty strings when missing.
            mail.setTo(item.optString("to"));
            mail.setSnippet(item.optString("snippet"));
            mails.add(mail);
        }
        return mails;
    }

    /**
     * Reads what a mail and a thread share from their item of a list.
     */
    static <T extends MailListItem> T readListItem(T listItem, JSONObject item) throws JSONException {
        // "folder", "date", "unread" and "flagged" are required and throw JSONException when
        // missing; "from" and "subject" default to empty strings.
        listItem.setFolderId(item.getLong("folder"));
        listItem.setFrom(item.optString("from"));
        listItem.setSubject(item.optString("subject"));
        listItem.setDate(item.getLong("date"));
        listItem.setUnread(item.getBoolean("unread"));
        listItem.setFlagged(item.getBoolean("flagged"));
        return listItem;
    }

    /**
     * A list, its container's id and the page; a limit of 0 or below asks for the whole list.
     */
    public static class Params extends ServerCommandEmailParams {
        /**
         * Fills the {list} segment, so the list "folder" makes the path /api/v1/list/folder.
         */
        @Param(method = HttpMethod.URL, name = "list")
        private final String mList;
        @Param(method = HttpMethod.GET, name = "id")
        private final String mContainerId;
        @Param(method = HttpMethod.GET, name = "offset")
        private final int mOffset;
        @Param(method = HttpMethod.GET, name = "limit")
        private final int mLimit;

        public Params(String list, LoadMailsParams<?> params) {
            super(params.getMailboxContext());
            mList = list;
            // The container id is sent as decimal text.
            mContainerId = String.valueOf(params.getContainerId());
            mOffset = params.getOffset();
            mLimit = params.getLimit();
        }
    }
}
