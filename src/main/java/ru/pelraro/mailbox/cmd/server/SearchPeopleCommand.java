/*
 * Sends the search session id with the account email. The JSON array under "body" becomes a list
 * of PeopleLabel entries, each with a first name, last name and email, wrapped in OkData.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.PeopleLabel;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The people the account has mail with, found in a search session.
 */
@PathSegments(segments = {"api", "v1", "search", "people"})
public class SearchPeopleCommand extends NetworkCommand<SearchPeopleCommand.Params, SearchPeopleCommand.OkData> {

    public SearchPeopleCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected OkData onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // Each element must be an object with all three string keys. Any missing key fails the
            // whole answer with PostExecuteException instead of skipping that person, and an empty
            // array gives an empty list.
            JSONArray people = new JSONObject(response.getBody()).getJSONArray("body");
            List<PeopleLabel> result = new ArrayList<>();
            for (int i = 0; i < people.length(); i++) {
                JSONObject person = people.getJSONObject(i);
                result.add(new PeopleLabel(person.getString("first_name"), person.getString("last_name"),
                        person.getString("email")));
            }
            return new OkData(result);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.GET, name = "session")
        private final int mSessionId;

        public Params(MailboxContext mailboxContext, int sessionId) {
            super(mailboxContext);
            mSessionId = sessionId;
        }
    }

    // The success payload of the command: the people in the order of the JSON array.
    public static class OkData {
        private final List<PeopleLabel> mPeople;

        /**
         * Package-private, so only code in this package creates it.
         */
        OkData(List<PeopleLabel> people) {
            mPeople = people;
        }

        public List<PeopleLabel> getPeople() {
            return mPeople;
        }
    }
}
