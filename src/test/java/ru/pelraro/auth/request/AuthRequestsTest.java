package ru.pelraro.auth.request;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import ru.pelraro.AccountData;
import ru.pelraro.TestMail;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestConfig;
import stub.server.MailServerStub;
import stub.server.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestsTest {
    private static final String LOGIN = "ann@example.com";
    /**
     * Both clients are registered on the server in setUp. APP has no scope or redirect, while
     * OUTLOOK has both, and the Outlook code requests take OUTLOOK as a separate argument.
     */
    private static final AccountData APP = new AccountData("app-id", "app-secret", null, null);
    private static final AccountData OUTLOOK = new AccountData("ol-id", "ol-secret", "mail.read", "app://outlook");

    private final RequestConfig mConfig = new RequestConfig(5000);
    private Context mContext;
    private MailServerStub mServer;
    private ServerState mState;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Also writes the server's URL to the preferences, so the requests built in each test are
        // sent here.
        mServer = TestMail.startServer(mContext);
        mState = mServer.getState();
        mState.addAccount(LOGIN, "secret");
        mState.addClient(APP.getClientId(), APP.getClientSecret());
        mState.addClient(OUTLOOK.getClientId(), OUTLOOK.getClientSecret());
    }

    @After
    public void tearDown() {
        // Stopping the server after every test keeps one test's server and custom handlers from
        // reaching the next test.
        mServer.stop();
    }

    @Test
    public void passwordLoginReturnsTokensOfTheAccount() {
        Object result = new OAuthPasswordLogin(mContext, mConfig, APP, LOGIN, "secret").execute();

        OAuthLoginBase.Tokens tokens = ((CommandStatus.OK<OAuthLoginBase.Tokens>) result).getData();
        // Mapping each token back to its login through the server state shows that both tokens
        // were issued for this account.
        assertEquals(LOGIN, mState.loginForAccessToken(tokens.getAccessToken()));
        assertEquals(LOGIN, mState.loginForRefreshToken(tokens.getRefreshToken()));
        assertEquals(ServerState.TOKEN_LIFETIME, tokens.getExpiresIn());
    }

    @Test
    public void wrongPasswordGivesInvalidLogin() {
        Object result = new OAuthPasswordLogin(mContext, mConfig, APP, LOGIN, "guess").execute();

        assertTrue(result instanceof CommandStatus.ERROR_INVALID_LOGIN);
    }

    @Test
    public void unknownClientFails() {
        // "other-id" was never registered on the server, so the login is refused for the client,
        // not for the password.
        AccountData other = new AccountData("other-id", null, null, null);

        Object result = new OAuthPasswordLogin(mContext, mConfig, other, LOGIN, "secret").execute();

        // Compares the exact class, so a subclass such as ERROR_INVALID_LOGIN would fail this
        // test; an unknown client must give the plain error.
        assertEquals(CommandStatus.ERROR.class, result.getClass());
    }

    @Test
    public void agentRequestReturnsCodeForTheRefreshToken() {
        // issueTokens returns the pair with the access token at index 0 and the refresh token at
        // index 1, as the Outlook e-mail test relies on.
        String refresh = mState.issueTokens(LOGIN)[1];
        OAuthSendAgentRequest request = new OAuthSendAgentRequest(mContext, mConfig, refresh, APP.getClientId(), APP.getClientSecret());

        request.execute();

        // This request's result is read through getResult after execute, not taken from the value
        // execute returns.
        String code = ((CommandStatus.OK<String>) request.getResult()).getData();
        assertEquals(LOGIN, mState.loginForCode(code));
    }

    @Test
    public void outlookCodeRequestReturnsCode() {
        String refresh = mState.issueTokens(LOGIN)[1];

        Object result = new OutlookOAuthCodeRequest(mContext, mConfig, APP, refresh, OUTLOOK).execute();

        assertEquals(LOGIN, mState.loginForCode(((CommandStatus.OK<String>) result).getData()));
    }

    @Test
    public void outlookCodeFailureIsInvalidLogin() {
        // "revoked" was never issued by the server, so the expected failure is invalid login, not
        // a general error.
        Object result = new OutlookOAuthCodeRequest(mContext, mConfig, APP, "revoked", OUTLOOK).execute();

        assertTrue(result instanceof CommandStatus.ERROR_INVALID_LOGIN);
    }

    @Test
    public void outlookCodeBodyWithoutCodeFails() {
        // Replaces the endpoint with a reply that has status OK but no code, to check that a
        // missing field gives the plain error.
        mServer.handle("/cgi-bin/oauth2_outlook_token", request -> MailServerStub.Reply.raw(200, "{\"status\":\"OK\"}"));

        Object result = new OutlookOAuthCodeRequest(mContext, mConfig, APP, "any", OUTLOOK).execute();

        assertEquals(CommandStatus.ERROR.class, result.getClass());
    }

    @Test
    public void outlookEmailRequestReturnsTheAccount() {
        String access = mState.issueTokens(LOGIN)[0];

        Object result = new OutlookGetEmailRequest(mContext, access).execute();

        assertEquals(LOGIN, ((OutlookEmailResult) ((CommandStatus.OK<?>) result).getData()).getEmail());
    }

    @Test
    public void outlookEmailBodyWithoutEmailFailsAndOnlyTokenIsSent() {
        // A one-element array lets the handler lambda store the parameters it received for the
        // assertions below.
        final Map<String, String>[] seen = new Map[1];
        mServer.handle("/v5.0/me", request -> {
            seen[0] = request.getParams();
            return MailServerStub.Reply.raw(200, new JSONObject().put("emails", new JSONObject()).toString());
        });

        Object result = new OutlookGetEmailRequest(mContext, "t1").execute();

        assertEquals(CommandStatus.ERROR.class, result.getClass());
        // The map's string form shows that access_token is the only parameter sent, with the value
        // given to the request.
        assertEquals("{access_token=t1}", seen[0].toString());
    }

    @Test
    public void unreachableServerIsConnectionError() throws Exception {
        // Starts a second server and stops it at once. Its URL has replaced mServer's in the
        // preferences, so the login goes to a closed port, while mServer keeps running until
        // tearDown.
        TestMail.startServer(mContext).stop();

        Object result = new OAuthPasswordLogin(mContext, mConfig, APP, LOGIN, "secret").execute();

        assertTrue(result instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT);
    }
}
