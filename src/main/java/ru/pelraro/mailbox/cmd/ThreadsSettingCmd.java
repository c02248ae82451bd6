/*
 * One request serves both reading and writing: the params decide whether an "enabled" POST field
 * is sent, and body.enabled from the answer becomes the result either way.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The account's threads setting on the server: sets it when the params carry a value, and
 * answers the setting the server holds.
 */
@PathSegments(segments = {"api", "v1", "threads"})
public class ThreadsSettingCmd extends NetworkCommand<ThreadsSettingCmd.Params, Boolean> {

    public ThreadsSettingCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Boolean onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            // Expects an answer shaped like {"body": {"enabled": true}}; a missing key or a value
            // that can't be read as a boolean throws JSONException, which is reported as a
            // PostExecuteException.
            return new JSONObject(response.getBody()).getJSONObject("body").getBoolean("enabled");
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {
        /**
         * Kept boxed so that the read-only constructor can leave it null.
         */
        @Param(method = HttpMethod.POST, name = "enabled")
        private final Boolean mEnabled;

        public Params(MailboxContext mailboxContext, boolean enabled) {
            super(mailboxContext);
            mEnabled = enabled;
        }

        /**
         * Only reads the setting.
         */
        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
            // Null marks the read-only case: no value is supplied for the enabled field.
            mEnabled = null;
        }
    }
}
