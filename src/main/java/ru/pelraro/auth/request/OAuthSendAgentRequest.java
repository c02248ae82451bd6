/*
 * Wraps a SendAgentCommand in OAuthSendBase. This constructor takes refreshToken before clientId,
 * while SendAgentCommand receives clientId, clientSecret, refreshToken, so callers must follow
 * this constructor's order.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestConfig;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OAuthSendAgentRequest")
public class OAuthSendAgentRequest extends OAuthSendBase<SendAgentCommand> {
    public OAuthSendAgentRequest(Context context, RequestConfig config, String refreshToken, String clientId, String clientSecret) {
        super(context, new SendAgentCommand(context, config, clientId, clientSecret, refreshToken));
    }
}
