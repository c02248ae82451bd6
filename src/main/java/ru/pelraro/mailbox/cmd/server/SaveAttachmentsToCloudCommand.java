/*
 * Posts the part ids of the chosen attachments and a target folder, along with the account email
 * from the base params. It then parses the JSON answer into the list of saved paths, and parsing
 * errors surface as PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saves attachments of mails into a folder of the account's cloud; the result holds the paths
 * saved.
 */
@PathSegments(segments = {"api", "v1", "cloud", "save"})
public class SaveAttachmentsToCloudCommand extends NetworkCommand<SaveAttachmentsToCloudCommand.Params, List<String>> {

    public SaveAttachmentsToCloudCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected List<String> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // "body" must be a JSON array. Entries are read with getString in array order, and an
            // empty array yields an empty list.
            JSONArray saved = new JSONObject(response.getBody()).getJSONArray("body");
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < saved.length(); i++) {
                paths.add(saved.getString(i));
            }
            return paths;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.POST, name = "ids")
        private final String mIds;
        @Param(method = HttpMethod.POST, name = "folder")
        private final String mFolder;

        public Params(MailboxContext mailboxContext, Collection<Attach> attaches, String folder) {
            super(mailboxContext);
            StringBuilder ids = new StringBuilder();
            for (Attach attach : attaches) {
                // Joins the ids with commas and no leading separator: part ids "1.2" and "1.3"
                // give "1.2,1.3". An empty collection gives an empty string, which is not null and
                // so is not left out of the request.
                ids.append(ids.length() > 0 ? "," : "").append(attach.getPartId());
            }
            mIds = ids.toString();
            mFolder = folder;
        }
    }
}
