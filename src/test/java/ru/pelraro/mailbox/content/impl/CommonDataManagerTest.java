/*
 * Tests CommonDataManager as the application supplies it: current-account selection and switching,
 * and access checks that refuse calls before any request is submitted. setUp registers two logins
 * both with the account manager and as MailboxProfile rows, then initializes the manager. settle
 * drains the main looper until RequestArbitor is idle; it runs after every step that starts
 * asynchronous work. Refusal is probed through getContacts and, for a restricted folder, through
 * cleanFolder. Each condition is cleared again before the next is set.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import stub.server.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.TestMail.account;
import static ru.pelraro.TestMail.startServer;

@RunWith(RobolectricTestRunner.class)
public class CommonDataManagerTest {

    /**
     * Every call in these tests uses this one holder, built with null arguments.
     */
    private final AccessCallBackHolder mHolder = new AccessCallBackHolder(null, null);
    private MailApplication mApp;
    private CommonDataManager mDataManager;
    private MailServerStub mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        mServer = startServer(mApp);
        for (String login : new String[]{"a@example.org", "b@example.org"}) {
            mApp.getAccountManagerWrapper().addAccountExplicitly(account(login), "pw", null);
            mApp.getContentResolver().insert(MailboxProfile.getContentUri(), new MailboxProfile(login).toContentValues());
        }
        mDataManager = (CommonDataManager) mApp.getDataManager();
        mDataManager.initialize();
        settle();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void settle() throws InterruptedException {
        RequestArbitor arbitor = RequestArbitor.from(mApp);
        // Runs at least 5 rounds, then continues until the arbitor has no active requests, capped
        // at 500 rounds of 10 ms, about 5 seconds. Reaching the cap returns without failing.
        for (int i = 0; i < 500 && (i < 5 || !arbitor.hasNoActiveRequests()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void currentAccountIsSetAndSwitched() throws Exception {
        assertEquals("a@example.org", mDataManager.getMailboxContext().getProfile().getLogin());
        mDataManager.setAccount(mDataManager.getAccount("b@example.org"));
        settle();
        assertEquals("b@example.org", mDataManager.getMailboxContext().getProfile().getLogin());
        assertEquals(2, mDataManager.getAccounts().size());
        assertNull(mDataManager.getAccount("nobody@example.org"));

        assertEquals(2, mDataManager.getAccountsFromDB().size());
        assertEquals("a@example.org", mDataManager.getAccountFromDB("a@example.org").getLogin());
        assertNull(mDataManager.getAccountFromDB("nobody@example.org"));
    }

    private void assertRefusedAndNothingSubmitted() {
        try {
            // fail runs only if the call returns normally; a refusal must also leave the arbitor
            // idle.
            mDataManager.getContacts(mHolder, null);
            fail("access was not checked");
        } catch (AccessibilityException expected) {
            assertTrue(RequestArbitor.from(mApp).hasNoActiveRequests());
        }
    }

    @Test
    public void refusedCallsSubmitNothing() throws Exception {
        // With no current account, calls are refused.
        mDataManager.setAccount(null);
        assertRefusedAndNothingSubmitted();

        // With a saved pin and a fresh initialize, calls stay refused until checkPin succeeds with
        // the same code.
        mDataManager.getPinStorage().savePin(new PinCode("1234"));
        mDataManager.initialize();
        settle();
        assertRefusedAndNothingSubmitted();
        mDataManager.getPinStorage().checkPin(new PinCode("1234"));

        Account account = account("a@example.org");
        // The key_unauthorized user data on account a also refuses calls; it is cleared to null
        // afterwards.
        mApp.getAccountManagerWrapper().setUserData(account, "key_unauthorized", "value_unauthorized");
        assertRefusedAndNothingSubmitted();
        mApp.getAccountManagerWrapper().setUserData(account, "key_unauthorized", null);

        MailBoxFolder locked = new MailBoxFolder("a@example.org", 7L, "Locked");
        locked.setAccessRestricted(true);
        mDataManager.getCache().getFoldersCache().putAll("a@example.org", Collections.singletonList(locked));
        try {
            mDataManager.cleanFolder(mHolder, 7L, null);
            fail("folder access was not checked");
        } catch (AccessibilityException expected) {
            assertTrue(RequestArbitor.from(mApp).hasNoActiveRequests());
        }
        // With every condition cleared, the same probe now submits a request, which shows the
        // earlier checks ran before submission.
        mDataManager.getContacts(mHolder, null);
        assertFalse(RequestArbitor.from(mApp).hasNoActiveRequests());
    }
}
