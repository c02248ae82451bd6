/*
 * Fetches the signed-in user's email address from the v5.0/me path of the endpoint configured
 * under outlook_apis, using an access token. The request is sent without default parameters, auth
 * parameters or signing, so it carries only the access_token query parameter. The JSON reply is
 * reduced to an OutlookEmailResult that holds the emails.account value.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.ServiceEndpoint;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@PathSegments(segments = {"v5.0", "me"})
@ServiceEndpoint(key = "outlook_apis", defaultScheme = "string/outlook_default_scheme", defaultHost = "string/outlook_default_host", addDefaultParams = false, addAuthParams = false, signRequest = false)
@LogConfig(logLevel = Level.V, logTag = "OutlookGetEmailRequest")
public class OutlookGetEmailRequest extends OutlookBaseRequest {
    private static final Log log = Log.getLog(OutlookGetEmailRequest.class);


    public OutlookGetEmailRequest(Context context, String accessToken) {
        super(context, new OutlookEmailParams(accessToken));
    }

    @Override
    @NonNull
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseEmailAccount(response);
    }
    @NonNull
    protected OutlookEmailResult parseEmailAccount(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject jsonObject = new JSONObject(response.getBody());
            JSONObject emails = jsonObject.getJSONObject("emails");
            String emailAddress = emails.getString("account");
            return new OutlookEmailResult(emailAddress);
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public static class OutlookEmailParams {
        @Param(method = HttpMethod.GET, name = "access_token")
        private final String accessToken;

        public OutlookEmailParams(String accessToken) {
            this.accessToken = accessToken;
        }
    }
}
