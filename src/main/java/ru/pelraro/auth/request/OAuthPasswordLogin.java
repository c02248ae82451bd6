/*
 * Builds a password-grant OAuth login. The login and password are posted as the username and
 * password form fields, alongside the client id taken from the account data and the PASSWORD grant
 * type set in the base params. Response handling is inherited from OAuthLoginBase.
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

@LogConfig(logLevel = Level.V, logTag = "OAuthLogin")
public class OAuthPasswordLogin extends OAuthLoginBase<OAuthPasswordLogin.PasswordParams> {
    private static final Log log = Log.getLog(OAuthPasswordLogin.class);

    public OAuthPasswordLogin(Context context, RequestConfig config, AccountData account, String login, String password) {
        // The login argument becomes the username field; only the client id is read from the
        // account.
        super(context, config, account, new PasswordParams(account.getClientId(), login, password));
    }

    public static class PasswordParams extends OAuthLoginBase.Params {
        @Param(method = HttpMethod.POST, name = "username")
        private final String username;
        @Param(method = HttpMethod.POST, name = "password")
        private final String password;

        public PasswordParams(String clientId, String username, String password) {
            super(clientId, OAuthLoginBase.GrantType.PASSWORD);
            this.username = username;
            this.password = password;
        }
    }
}
