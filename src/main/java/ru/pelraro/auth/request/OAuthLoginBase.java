/*
 * Base for password-grant requests to oauth/token. Subclasses supply parameters extending Params,
 * the request runs through the network command machinery, and a successful body is parsed into
 * Tokens. Error responses pass through a custom delegate: a body containing invalid_grant becomes
 * an invalid-login status, and every other error is left to the default handling.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.AccountData;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.NetworkContext;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.RequestConfig;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;

/**
 * Asks oauth/token for tokens. The answer is plain OAuth: HTTP 200 with access_token,
 * refresh_token and expires_in, or an error code with {"error": ...}; "invalid_grant" (wrong
 * login or password) gives ERROR_INVALID_LOGIN.
 */
@PathSegments(segments = {"oauth", "token"})
public abstract class OAuthLoginBase<P extends OAuthLoginBase.Params> extends AuthNetworkCommand<P, OAuthLoginBase.Tokens> {

    protected OAuthLoginBase(Context context, RequestConfig config, AccountData account, P params) {
        super(context, params, config);
    }

    @NonNull
    @Override
    protected Tokens onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject json = new JSONObject(response.getBody());
            // All three keys are required. A body that is not JSON, or that lacks any of these
            // keys, raises JSONException, which is rethrown as PostExecuteException, so the
            // command fails instead of returning partial tokens.
            return new Tokens(json.getString("access_token"), json.getString("refresh_token"), json.getLong("expires_in"));
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    @Override
    protected ResponseProcessor getResponseProcessor(NetworkCommand.Response response, NetworkContext.ResponseData responseData, ResponseDelegate delegate) {
        return new ResponseProcessor(response, delegate);
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new ResponseDelegate() {
            @Override
            protected CommandStatus<?> onError(NetworkCommand.Response response) {
                // This is a plain substring test over the whole body, so "invalid_grant" appearing
                // in any field, such as an error description, also yields the invalid-login
                // status.
                if (response.getBody().contains("invalid_grant")) {
                    return new CommandStatus.ERROR_INVALID_LOGIN();
                }
                return super.onError(response);
            }
        };
    }

    // The enum's string is what Params puts into grant_type; PASSWORD sends "password".
    public enum GrantType {
        PASSWORD("password");

        private final String mValue;

        GrantType(String value) {
            mValue = value;
        }
    }

    // Subclasses add their own annotated fields. The two here are annotated as POST parameters
    // named client_id and grant_type.
    public static class Params {
        @Param(method = HttpMethod.POST, name = "client_id")
        private final String clientId;
        @Param(method = HttpMethod.POST, name = "grant_type")
        private final String grantType;

        public Params(String clientId, GrantType grantType) {
            this.clientId = clientId;
            this.grantType = grantType.mValue;
        }
    }

    public static class Tokens {
        private final String mAccessToken;
        private final String mRefreshToken;
        private final long mExpiresIn;

        /**
         * expires_in is kept as received, as a span counted from the response rather than a point
         * in time; for example, 3600 means one hour.
         */
        public Tokens(String accessToken, String refreshToken, long expiresIn) {
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
            mExpiresIn = expiresIn;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getRefreshToken() {
            return mRefreshToken;
        }

        /**
         * Seconds the access token lives.
         */
        public long getExpiresIn() {
            return mExpiresIn;
        }
    }
}
