/*
 * Checks what the application sets up at start-up and how the data manager restores stored
 * accounts. The first half asserts that the locator and the static accessors return the same
 * shared objects. The second half stores two accounts with their profiles and a current login,
 * then runs initialize and waits for the current profile to appear.
 */
package ru.pelraro;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import stub.server.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MailApplicationTest {

    @Test
    public void startRegistersTheAppAndLoadsTheStoredAccounts() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        Locator locator = Locator.from(app);
        RequestArbitor arbitor = locator.locate(RequestArbitor.class);
        assertNotNull(arbitor);
        // assertSame requires one shared instance, so the locator, the application getter and
        // CommonDataManager.from must all return the same object.
        assertSame(app.getDataManager(), locator.locate(DataManager.class));
        assertSame(app.getDataManager(), CommonDataManager.from(app));
        assertSame(app.getAccountManagerWrapper(), Authenticator.getAccountManagerWrapper(app));
        assertNotNull(locator.locate(ru.pelraro.mailbox.content.AdsManager.class));
        assertNotNull(locator.locate(ru.pelraro.ads.AdsManager.class));

        MailServerStub server = TestMail.startServer(app);
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cur_account_login", "second@example.org").commit();
            for (String login : new String[]{"first@example.org", "second@example.org"}) {
                app.getAccountManagerWrapper().addAccountExplicitly(TestMail.account(login), "pw", null);
                app.getContentResolver().insert(MailboxProfile.getContentUri(), new MailboxProfile(login).toContentValues());
            }
            CommonDataManager dataManager = CommonDataManager.from(app);
            dataManager.initialize();
            // The profile appears only after the main looper has been idled, so the test polls
            // here instead of asserting straight away.
            TestMail.waitFor(() -> dataManager.getMailboxContext().getProfile() != null);
            assertEquals(2, dataManager.getAccounts().size());
            assertEquals("second@example.org", dataManager.getMailboxContext().getProfile().getLogin());
            // The profile rows were inserted with only a login, so the expected "pw" is the
            // password that was given to addAccountExplicitly.
            assertEquals("pw", dataManager.getMailboxContext().getProfile().getPassword());
        } finally {
            server.stop();
        }
    }
}
