/*
 * Requests the config path with RbParams and reads the fetch period from the JSON answer into a
 * ConfigurationContent.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.ConfigurationContent;

/**
 * Fetches the application configuration for the client the params describe.
 */
@PathSegments(segments = {"api", "v1", "config"})
public class RbRequestCommand extends NetworkCommand<RbParams, ConfigurationContent> {

    public RbRequestCommand(Context context, RbParams params) {
        super(context, params);
    }

    @Override
    protected ConfigurationContent onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // The payload sits under "body". A missing key, a non-object or a non-integer
            // "fetch_period" raises JSONException, which is rethrown as a PostExecuteException.
            JSONObject body = new JSONObject(response.getBody()).getJSONObject("body");
            return new ConfigurationContent(body.getInt("fetch_period"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
