/*
 * Sends the session id, the search's query text, the page and the limit as GET parameters,
 * together with the account email. The items are parsed with LoadMailsCommand.parseMails and
 * wrapped, with the server's total and the original search, in a MailsChunkResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.MailsChunkResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * One page of the mails a search session finds for a search, with the server's total.
 */
@PathSegments(segments = {"api", "v1", "search", "mails"})
public class SearchMessagesCommand extends NetworkCommand<SearchMessagesCommand.Params, SearchChunk<?, ?>> {

    public SearchMessagesCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected SearchChunk<?, ?> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getBody()).getJSONObject("body");
            // Mails are parsed against the account email from the params. The MailboxSearch passed
            // along is the one the params were built with, so the chunk stays tied to the search
            // it answers.
            return new MailsChunkResult(LoadMailsCommand.parseMails(body.getJSONArray("items"), getParams().getEmail()),
                    body.getInt("total"), getParams().mSearch);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.GET, name = "session")
        private final int mSessionId;
        @Param(method = HttpMethod.GET, name = "query")
        private final String mQuery;
        @Param(method = HttpMethod.GET, name = "page")
        private final int mPage;
        @Param(method = HttpMethod.GET, name = "limit")
        private final int mLimit;
        private final MailboxSearch mSearch;

        public Params(MailboxContext mailboxContext, int page, int limit, int sessionId, MailboxSearch search) {
            super(mailboxContext);
            mSessionId = sessionId;
            // The query text is taken once, when the params are built.
            mQuery = search.getQuery();
            mPage = page;
            mLimit = limit;
            mSearch = search;
        }
    }
}
