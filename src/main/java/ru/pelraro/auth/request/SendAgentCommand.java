package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestConfig;

/**
 * Trades the refresh token for a code of the agent client at cgi-bin/oauth2_agent_token.
 */
public class SendAgentCommand extends BaseAuthCommand<BaseAuthCommand.CodeRequestParams> {

    public SendAgentCommand(Context context, RequestConfig config, String clientId, String clientSecret, String refreshToken) {
        super(context, config, new CodeRequestParams(clientId, clientSecret, refreshToken, null, null, "oauth2_agent_token"));
    }
}
