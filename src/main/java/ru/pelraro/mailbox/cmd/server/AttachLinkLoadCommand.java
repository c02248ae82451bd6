/*
 * Asks the server for the attachment links of one group, sending the group id as a GET parameter
 * on the api/v1/attaches/links path. Each JSON object of the list becomes an Attach whose uri is
 * the link.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The attachments of a mail's link group, each with its current download link as its uri.
 */
@PathSegments(segments = {"api", "v1", "attaches", "links"})
public class AttachLinkLoadCommand extends JsonListCommand<AttachLinkLoadCommand.Params, Attach> {

    public AttachLinkLoadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Attach parseItem(JSONObject link) throws JSONException {
        // getString and getLong throw JSONException when a key is missing, so an object without
        // id, name, size, content_type or url fails parsing rather than giving a partial Attach.
        Attach attach = new Attach(link.getString("id"), link.getString("name"), link.getLong("size"),
                link.getString("content_type"));
        attach.setUri(link.getString("url"));
        return attach;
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
