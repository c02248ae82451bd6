/*
 * Checks that a NetworkCommand run through MailboxCommandBase carries the account's token, and
 * that server status codes become CommandStatus kinds. WhoParams supplies the URL value that fills
 * the {who} path segment of WhoAmI, and the handler registered in setUp answers that path. answer
 * swaps that handler for one that returns a fixed status and body.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.TestMail;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import stub.server.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkCommandTest {
    private static final String LOGIN = "bob@example.com";

    private Context mContext;
    private MailServerStub mServer;
    private MailboxContext mMailbox;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = TestMail.startServer(mContext);
        mServer.getState().addAccount(LOGIN, "pw");
        mMailbox = new BaseMailboxContext(new MailboxProfile(LOGIN));
        // the stand-in's own rule for mailbox requests: the token's account must be the "email"
        mServer.handle("/test/whoami", request -> {
            String login = request.getLogin();
            return login == null || !login.equals(request.param("email"))
                    ? MailServerStub.Reply.noAuth() : MailServerStub.Reply.ok(login);
        });
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Wraps WhoAmI in the mailbox request built by MailboxCommandBase and executes it
     * synchronously.
     */
    private Object run() {
        return MailboxCommandBase.createRequest(mContext, mMailbox, new WhoAmI(mContext, new WhoParams(mMailbox))).execute();
    }

    @Test
    public void mailboxRequestIsSignedAndCarriesTheAccountToken() {
        // Stores the first token the server issued for LOGIN, so the request is expected to pass
        // the email check and echo the login back.
        TestMail.addAccount(mContext, LOGIN, "pw", mServer.getState().issueTokens(LOGIN)[0]);

        Object result = run();

        assertEquals(LOGIN, ((CommandStatus.OK<?>) result).getData());
    }

    @Test
    public void withoutTokenTheResultIsNoAuth() {
        // No account was added in this test, so the request carries no token.
        assertTrue(run() instanceof CommandStatus.NO_AUTH);
    }

    @Test
    public void serverStatusesMapToTheirKinds() {
        // Each answer replaces the handler before the next run. 401 maps to BAD_SESSION, 423 to
        // FOLDER_ACCESS_DENIED, 400 to SIMPLE_ERROR carrying the body text, and 500 to plain
        // ERROR; the exact class comparison rules out subclasses.
        answer(401, "session ended");
        assertTrue(run() instanceof CommandStatus.BAD_SESSION);
        answer(423, null);
        assertTrue(run() instanceof CommandStatus.FOLDER_ACCESS_DENIED);
        answer(400, "Too many recipients");
        assertEquals("Too many recipients", ((CommandStatus.SIMPLE_ERROR) run()).getData());
        answer(500, "oops");
        assertEquals(CommandStatus.ERROR.class, run().getClass());
    }

    private void answer(final int status, final String body) {
        mServer.handle("/test/whoami", request -> MailServerStub.Reply.status(status, body));
    }

    static class WhoParams extends ServerCommandEmailParams {
        /**
         * A URL parameter named "who" supplies the value for {who} in PathSegments, which gives
         * the path /test/whoami.
         */
        @Param(method = HttpMethod.URL, name = "who")
        private final String mWho = "whoami";

        WhoParams(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    @PathSegments(segments = {"test", "{who}"})
    static class WhoAmI extends NetworkCommand<WhoParams, String> {
        WhoAmI(Context context, WhoParams params) {
            super(context, params);
        }

        @Override
        protected String onPostExecuteRequest(Response response) throws PostExecuteException {
            try {
                return new JSONObject(response.getBody()).getString("body");
            } catch (JSONException e) {
                throw new PostExecuteException(e);
            }
        }
    }
}
