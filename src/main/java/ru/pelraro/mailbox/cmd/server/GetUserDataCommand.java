/*
 * Reads the account's profile from the server and, when the request succeeds, stores it through
 * RefreshProfileCmd.store before handing back the status. Parsing builds a MailboxProfile for the
 * params' email from the "body" object.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.RefreshProfileCmd;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.TransportType;

/**
 * Reads the account's profile from the server: names, avatar and transport; on OK it stores them
 * (RefreshProfileCmd.store).
 */
@PathSegments(segments = {"api", "v1", "user"})
public class GetUserDataCommand extends NetworkCommand<ServerCommandEmailParams, MailboxProfile> {

    public GetUserDataCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    // Wraps the normal request so that storing happens inside the command's own execution, right
    // after the status is known.
    @Override
    protected CommandStatus<?> onExecute() {
        CommandStatus<?> status = super.onExecute();
        // Only an OK status is stored, so a failed or unparsable answer never overwrites the saved
        // profile.
        if (CommandStatusHelper.statusOK(status)) {
            // The OK data is the MailboxProfile built by onPostExecuteRequest.
            RefreshProfileCmd.store(getContext(), (MailboxProfile) status.getData());
        }
        return status;
    }

    @Override
    protected MailboxProfile onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getBody()).getJSONObject("body");
            MailboxProfile profile = new MailboxProfile(getParams().getEmail());
            // optString gives an empty string for a missing name, so first and last name are never
            // null.
            profile.setFirstName(body.optString("first_name"));
            profile.setLastName(body.optString("last_name"));
            // A null default keeps a missing avatar as null instead of an empty string.
            profile.setAvatar(body.optString("avatar", null));
            // A missing "transport" falls back to HTTP. An unknown name makes valueOf throw
            // IllegalArgumentException, which is caught below, so the whole read fails.
            profile.setTransportType(TransportType.valueOf(body.optString("transport", TransportType.HTTP.name())));
            return profile;
        } catch (JSONException | IllegalArgumentException e) {
            throw new PostExecuteException(e);
        }
    }
}
