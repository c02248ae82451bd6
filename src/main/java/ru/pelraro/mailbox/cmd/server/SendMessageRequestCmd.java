package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;

/**
 * Posts a message to the server; its "func_name" says whether the server sends it, keeps it as a
 * draft or redirects another message. The answer names the message on the server.
 */
@PathSegments(segments = {"api", "v1", "messages", "send"})
public class SendMessageRequestCmd extends NetworkCommand<SendMailParameters, String> {

    public SendMessageRequestCmd(Context context, SendMailParameters params) {
        super(context, params);
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            return new JSONObject(response.getBody()).getJSONObject("body").getString("id");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
