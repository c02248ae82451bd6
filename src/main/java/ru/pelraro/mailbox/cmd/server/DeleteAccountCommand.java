/*
 * Starts the account's deletion on the server and returns the phone that the confirmation code
 * goes to. The phone parser and the params are package-visible, so CheckPhoneCommand uses both.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Starts the deletion of the account on the server; the result is the phone the confirmation code
 * will go to.
 */
@PathSegments(segments = {"api", "v1", "account", "delete"})
public class DeleteAccountCommand extends NetworkCommand<DeleteAccountCommand.Params, String> {

    public DeleteAccountCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        return parsePhone(response);
    }

    // Reads "phone" from the "body" object of the JSON answer. A missing key or a body that is not
    // JSON becomes a PostExecuteException, which the delegate turns into a plain ERROR.
    static String parsePhone(Response response) throws PostExecuteException {
        try {
            return new JSONObject(response.getBody()).getJSONObject("body").getString("phone");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    // Adds nothing to the email and token of the superclass; CheckPhoneCommand sends these same
    // params.
    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }
}
