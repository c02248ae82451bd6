package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The attachments of a mail's link group, each with its current download link as its uri.
 */
@PathSegments(segments = {"api", "v1", "attaches", "links"})
public class AttachLinkLoadCommand extends NetworkCommand<AttachLinkLoadCommand.Params, List<Attach>> {

    public AttachLinkLoadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected List<Attach> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray links = new JSONObject(response.getBody()).getJSONArray("body");
            List<Attach> attaches = new ArrayList<>();
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                Attach attach = new Attach(link.getString("id"), link.getString("name"), link.getLong("size"),
                        link.getString("content_type"));
                attach.setUri(link.getString("url"));
                attaches.add(attach);
            }
            return attaches;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.GET, name = "group")
        private final String mGroupId;

        public Params(MailboxContext mailboxContext, String groupId) {
            super(mailboxContext);
            mGroupId = groupId;
        }
    }
}
