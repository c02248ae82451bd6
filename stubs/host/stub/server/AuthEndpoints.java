// Stand-in for the mail server: not the real service. The sign-in endpoints: OAuth
// tokens for login and password, the agent and Outlook codes, and the Outlook API's "me".
package stub.server;

import org.json.JSONObject;

class AuthEndpoints {

    static void register(final MailServerStub server) {
        final ServerState state = server.getState();

        // Plain OAuth: HTTP codes and {"error": ...}, as the token service of any provider.
        server.handle("/oauth/token", request -> {
            if (!state.isClient(request.param("client_id"))) {
                return error(400, "invalid_client");
            }
            if (!"password".equals(request.param("grant_type"))) {
                return error(400, "unsupported_grant_type");
            }
            ServerState.Account account = state.getAccount(request.param("username"));
            if (account == null || !account.password.equals(request.param("password"))) {
                return error(400, "invalid_grant");
            }
            String[] tokens = state.issueTokens(account.login);
            return MailServerStub.Reply.raw(200, new JSONObject()
                    .put("access_token", tokens[0])
                    .put("refresh_token", tokens[1])
                    .put("expires_in", ServerState.TOKEN_LIFETIME).toString());
        });

        // A code for the agent client, for the account of a refresh token.
        server.handle("/cgi-bin/oauth2_agent_token", request -> {
            if (!state.isClient(request.param("client_id"), request.param("client_secret"))) {
                return fail("invalid client");
            }
            return code(state, request.param("refresh_token"));
        });

        // A code of ours (o2client) for an Outlook account, given the Outlook client and its
        // refresh token.
        server.handle("/cgi-bin/oauth2_outlook_token", request -> {
            if (!state.isClient(request.param("o2client"))
                    || !state.isClient(request.param("client_id"), request.param("client_secret"))) {
                return fail("invalid client");
            }
            if (request.param("redirect_uri") == null) {
                return fail("no redirect_uri");
            }
            return code(state, request.param("refresh_token"));
        });

        // The Outlook API's own account: {"emails": {"account": ...}}.
        server.handle("/v5.0/me", request -> {
            String login = state.loginForAccessToken(request.param("access_token"));
            if (login == null) {
                return error(401, "request_token_invalid");
            }
            return MailServerStub.Reply.raw(200, new JSONObject()
                    .put("emails", new JSONObject().put("account", login)).toString());
        });
    }

    private static MailServerStub.Reply code(ServerState state, String refreshToken) throws Exception {
        String login = state.loginForRefreshToken(refreshToken);
        if (login == null) {
            return fail("invalid refresh_token");
        }
        return MailServerStub.Reply.raw(200, new JSONObject().put("status", "ok").put("code", state.issueCode(login)).toString());
    }

    private static MailServerStub.Reply fail(String reason) throws Exception {
        return MailServerStub.Reply.raw(200, new JSONObject().put("status", "fail").put("error", reason).toString());
    }

    private static MailServerStub.Reply error(int code, String error) throws Exception {
        return MailServerStub.Reply.raw(code, new JSONObject().put("error", error).toString());
    }
}
