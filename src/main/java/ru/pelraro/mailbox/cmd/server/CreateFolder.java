/*
 * Creates a folder on the server: the name goes out in the form body, and the id in the answer's
 * "body" object becomes the command's OK data.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Creates a folder on the server; the result is the new folder's id.
 */
@PathSegments(segments = {"api", "v1", "folders", "create"})
public class CreateFolder extends NetworkCommand<CreateFolder.Params, Long> {

    public CreateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Long onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A body that is not JSON or has no long "id" throws JSONException; it is wrapped so
            // that the response delegate reports a plain ERROR instead of OK.
            return new JSONObject(response.getBody()).getJSONObject("body").getLong("id");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {
        /**
         * Being a POST param, the name makes this request a POST; the account's email and token
         * come from the superclass params.
         */
        @Param(method = HttpMethod.POST, name = "name")
        private final String mName;

        public Params(MailboxContext mailboxContext, String name) {
            super(mailboxContext);
            mName = name;
        }
    }
}
