/*
 * Loads one page of a folder's threads with the same params and path as a mail page; each item
 * gets the shared list fields plus its message count.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * One page of the threads of a folder on the server (the list "threads").
 */
@PathSegments(segments = {"api", "v1", "list", "{list}"})
public class LoadThreadsCommand extends NetworkCommand<LoadMailsCommand.Params, List<MailThreadRepresentation>> {

    // The params' list name should be "threads" so that the path becomes /api/v1/list/threads.
    public LoadThreadsCommand(Context context, LoadMailsCommand.Params params) {
        super(context, params);
    }

    @Override
    protected List<MailThreadRepresentation> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray items = new JSONObject(response.getBody()).getJSONObject("body").getJSONArray("items");
            List<MailThreadRepresentation> threads = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Shared fields come from LoadMailsCommand, so threads and mails parse them by the
                // same rules.
                MailThreadRepresentation thread = LoadMailsCommand.readListItem(
                        new MailThreadRepresentation(item.getString("id"), getParams().getEmail()), item);
                // "messages" is required; an item without it fails the whole page.
                thread.setMessagesCount(item.getInt("messages"));
                threads.add(thread);
            }
            return threads;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
