/*
 * Calls the ad redirect endpoint with the banner id as a GET parameter and returns the body field
 * of the JSON reply.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;

/**
 * Asks the server where a banner's tracking redirect leads; OK carries that link as a String.
 */
@PathSegments(segments = {"api", "v1", "ads", "redirect"})
public class BannerRedirectCommand extends NetworkCommand<BannerRedirectCommand.Params, String> {

    public BannerRedirectCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // The reply must be a JSON object with a field named body. Malformed text or a missing
            // field raises JSONException, which is rethrown as PostExecuteException.
            return new JSONObject(response.getBody()).getString("body");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params {
        /**
         * Sent as the GET parameter banner_id.
         */
        @Param(method = HttpMethod.GET, name = "banner_id")
        private final long mBannerId;

        public Params(long bannerId) {
            mBannerId = bannerId;
        }
    }
}
