package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestConfig;
import ru.pelraro.mailbox.cmd.server.ServiceEndpoint;

/**
 * A request to the sign-in service: it has no mailbox token to send.
 */
@ServiceEndpoint(key = "auth", defaultScheme = "string/auth_default_scheme", defaultHost = "string/auth_default_host", addAuthParams = false)
public abstract class AuthNetworkCommand<P, R> extends NetworkCommand<P, R> {

    protected AuthNetworkCommand(Context context, P params, RequestConfig config) {
        super(context, params, config);
    }
}
