/*
 * Requests an OAuth code at the oauth2_outlook_token cgi-bin path, reusing BaseAuthCommand's JSON
 * code parsing. Two account records feed it: the client id, secret, scope and redirect URI come
 * from psAccount, while the o2client parameter is the main account's client id. The redirect URI
 * is sent as one extra GET parameter.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.AccountData;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.RequestConfig;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OutlookOAuthCodeRequest")
public class OutlookOAuthCodeRequest extends BaseAuthCommand<OutlookOAuthCodeRequest.OutlookOAuthCodeParams> {
    private static final Log log = Log.getLog(OutlookOAuthCodeRequest.class);

    public OutlookOAuthCodeRequest(Context context, RequestConfig config, AccountData account, String refreshToken, AccountData psAccount) {
        // Arguments follow the CodeRequestParams order, with the redirect URI last; swapping
        // account and psAccount would change which client credentials are sent.
        super(context, config, new OutlookOAuthCodeParams(psAccount.getClientId(), psAccount.getClientSecret(), refreshToken, psAccount.getScope(),
                account.getClientId(), "oauth2_outlook_token", psAccount.getRedirectUri()));
    }

    public static class OutlookOAuthCodeParams extends BaseAuthCommand.CodeRequestParams {
        @Param(method = HttpMethod.GET, name = "redirect_uri")
        private final String redirectUri;

        public OutlookOAuthCodeParams(String clientId, String clientSecret, String refreshToken, String scope, String o2client, String path, String redirectUri) {
            super(clientId, clientSecret, refreshToken, scope, o2client, path);
            this.redirectUri = redirectUri;
        }
    }
}
