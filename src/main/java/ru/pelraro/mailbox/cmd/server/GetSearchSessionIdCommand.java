/*
 * Asks the server for a new search session and wraps its integer id in OkData. The request carries
 * only the account's email and token.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Opens a search session on the server; the people and mail searches name it.
 */
@PathSegments(segments = {"api", "v1", "search", "session"})
public class GetSearchSessionIdCommand extends NetworkCommand<GetSearchSessionIdCommand.Params, GetSearchSessionIdCommand.OkData> {

    public GetSearchSessionIdCommand(Context context, Params params) {
        super(context, params);
    }

    // The "session" value of the answer's "body" object must be an int; if it is missing or not a
    // number, the JSONException becomes a PostExecuteException and so a plain ERROR.
    @Override
    protected OkData onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            return new OkData(new JSONObject(response.getBody()).getJSONObject("body").getInt("session"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    // The OK data of this command; only this class builds it, from a parsed answer.
    public static class OkData {
        private final int mSessionId;

        OkData(int sessionId) {
            mSessionId = sessionId;
        }

        /**
         * The id that later search requests send to name this session.
         */
        public int getSessionId() {
            return mSessionId;
        }
    }
}
