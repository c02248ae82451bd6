/*
 * Drives DefaultDataManagerImpl, taken from the application, against the mail server started in
 * setUp. It covers folders, folder passwords, filters, profile edits, phone checks, the PIN lock,
 * logout and its retry at start, configuration and periodic polling, sync requests and contacts.
 * setUp creates two server accounts and signs in LOGIN; tests that need OTHER sign it in
 * themselves. Most operations are asynchronous: complete hands each call a listener and yields its
 * result, and waitFor polls a condition, so every step runs after the previous one has finished.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.PeriodicSync;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.pelraro.MailApplication;
import ru.pelraro.TestMail;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailbox.FolderLoginData;
import ru.pelraro.mailbox.cmd.GetContactsCmd;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.ClearProfileDbCommand;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncMailsCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import stub.contacts.SystemContactsProvider;
import stub.server.MailServerStub;
import stub.server.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.pelraro.TestMail.ACCESS_TOKEN;
import static ru.pelraro.TestMail.account;
import static ru.pelraro.TestMail.complete;
import static ru.pelraro.TestMail.performSync;
import static ru.pelraro.TestMail.startServer;
import static ru.pelraro.TestMail.syncRecord;
import static ru.pelraro.TestMail.waitFor;

/** Account and mailbox operations of the app's data manager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountOperationsTest {
    private static final String LOGIN = "ann@example.com", OTHER = "bob@example.com", PHONE = "+15550001";
    /**
     * A single holder with null members, passed wherever the manager asks for an access holder.
     */
    private static final AccessCallBackHolder HOLDER = new AccessCallBackHolder(null, null);

    private MailApplication mApp;
    private MailServerStub mServer;
    private ServerState mState;
    private ServerState.Account mAccount;
    private DefaultDataManagerImpl mDm;

    @Before
    public void setUp() throws Exception {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        mServer = startServer(mApp);
        mState = mServer.getState();
        mAccount = mState.addAccount(LOGIN, "secret");
        mAccount.phone = PHONE;
        mState.addAccount(OTHER, "secret");
        mDm = (DefaultDataManagerImpl) mApp.getDataManager();
        // Every test starts with LOGIN signed in and current.
        signIn(LOGIN);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void signIn(String login) throws Exception {
        TestMail.signIn(mApp, mServer, login, "secret");
    }

    private AccountManager am() {
        return AccountManager.get(mApp);
    }

    private static boolean ok(Object result) {
        return result instanceof CommandStatus.OK;
    }

    /**
     * Returns the names in the order getAllFolders returns them; the first test relies on that
     * order.
     */
    private List<String> folderNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (MailBoxFolder folder : mDm.getAllFolders(HOLDER)) {
            names.add(folder.getName());
        }
        return names;
    }

    @Test
    public void foldersAreLoadedWithTheVirtualOnes() throws Exception {
        // The four standard folders come first. The last entry, with id -4, is expected to be a
        // folder the app adds locally.
        assertEquals(Arrays.asList("Inbox", "Sent", "Drafts", "Trash"), folderNames().subList(0, 4));
        List<MailBoxFolder> all = mDm.getAllFolders(HOLDER);
        assertEquals(-4L, all.get(all.size() - 1).getId());

        // A folder added on the server after loading is not cached yet, so the first lookup misses
        // it. Polling the lookup is expected to find it once the folder list is refreshed.
        mAccount.addFolder(new ServerState.Folder(77, "Late"));
        assertNull(mDm.getFolder(HOLDER, 77));
        waitFor(() -> mDm.getFolder(HOLDER, 77) != null);
    }

    @Test
    public void foldersAreChangedOnTheServerAndReloaded() throws Exception {
        // createFolder's status carries the new server id, which the rename, clean and delete
        // steps below use.
        Object created = complete(l -> mDm.createFolder(HOLDER, new MailBoxFolder(LOGIN, 0, "Work"), l));
        long id = (Long) ((CommandStatus<?>) created).getData();
        assertTrue(folderNames().contains("Work"));
        complete(l -> mDm.updateFolder(HOLDER, new MailBoxFolder(LOGIN, id, "Jobs"), l));
        assertTrue(folderNames().contains("Jobs"));

        // Puts a message straight on the server so that cleaning the folder can be checked on the
        // server side.
        mAccount.getFolder(id).messages.add(new ServerState.Message("m1"));
        complete(l -> mDm.cleanFolder(HOLDER, id, l));
        assertTrue(mAccount.getFolder(id).messages.isEmpty());
        complete(l -> mDm.deleteFolder(HOLDER, mDm.getFolder(HOLDER, id), l));
        assertNull(mAccount.getFolder(id));
        assertFalse(folderNames().contains("Jobs"));
    }

    @Test
    public void protectedFolderOpensOnlyWithItsPassword() throws Exception {
        ServerState.Folder secret = new ServerState.Folder(50, "Secret");
        secret.password = "open";
        mAccount.addFolder(secret);
        // Loading the folder list starts a fetch, and waitFor holds until folder 50 is cached.
        mDm.getAllFolders(HOLDER);
        waitFor(() -> mDm.getFolder(HOLDER, 50) != null);

        // A wrong password returns SIMPLE_ERROR and leaves the folder restricted; the right
        // password clears the flag.
        Object wrong = complete(l -> mDm.loginInFolder(HOLDER, mDm.getMailboxContext(), new FolderLoginData(50, "guess"), l));
        assertTrue(wrong instanceof CommandStatus.SIMPLE_ERROR);
        assertTrue(mDm.getFolder(HOLDER, 50).isAccessRestricted());
        assertTrue(ok(complete(l -> mDm.loginInFolder(HOLDER, mDm.getMailboxContext(), new FolderLoginData(50, "open"), l))));
        assertFalse(mDm.getFolder(HOLDER, 50).isAccessRestricted());
    }

    @Test
    public void filtersAreKeptPerAccount() throws Exception {
        // OTHER has server filter "9". Signing OTHER in makes it current, so setAccount switches
        // back to LOGIN before the filter is created.
        mState.getAccount(OTHER).filters.put("9", new String[]{"x@example.com", "0", "0"});
        signIn(OTHER);
        mDm.setAccount(mDm.getAccount(LOGIN));
        FilterParameters spam = new FilterParameters(Arrays.asList("spam@example.com"), ServerState.FOLDER_TRASH, true);

        complete(l -> mDm.createFilter(LOGIN, HOLDER, spam, l));
        // Refreshing OTHER's filters must leave LOGIN's list holding only the one filter it
        // created.
        complete(l -> mDm.refreshFilters(HOLDER, OTHER, l));
        String id = mDm.getFilters(LOGIN).get(0).getId();
        assertEquals(1, mDm.getFilters(LOGIN).size());
        // Looking up the same parameters is expected to return the filter just created.
        assertEquals(id, ((Filter) complete(l -> mDm.checkFilterExisting(spam, l))).getId());

        complete(l -> mDm.updateFilter(LOGIN, HOLDER, new FilterParameters(Arrays.asList("ads@example.com"), 0, false), id, l));
        assertEquals("ads@example.com", mAccount.filters.get(id)[0]);
        complete(l -> mDm.deleteFilter(HOLDER, l, LOGIN, id));
        assertTrue(mDm.getFilters(LOGIN).isEmpty());
        assertEquals("9", mDm.getFilters(OTHER).get(0).getId());
    }

    @Test
    public void profileIsChangedAndSessionsEnded() throws Exception {
        complete(l -> mDm.changeName(LOGIN, HOLDER, "Ann", "Lee", l));
        assertEquals("Lee", mAccount.lastName);
        assertEquals("Ann", mDm.getAccount(LOGIN).getFirstName());

        File picture = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{1, 2, 3});
        out.close();
        List<Long> sent = new ArrayList<>();
        // The progress listener records bytes sent: 0 at the start and 3, the file's length, at
        // the end.
        assertTrue(ok(complete(l -> mDm.startSendingAvatarImage(LOGIN, HOLDER, picture.getPath(), p -> sent.add(p.getSent()), l))));
        assertEquals(Arrays.asList(0L, 3L), sent);
        assertEquals(mAccount.avatar, mDm.getAccount(LOGIN).getAvatar());
        out = new FileOutputStream(picture);
        out.write(4);
        out.close();
        // addAvatar stores the picture as a data URI; the single byte 4 encodes in base64 as BA==.
        assertTrue(ok(complete(l -> mDm.addAvatar(mDm.getMailboxContext(), picture.getPath(), null, l))));
        assertEquals("data:image;base64,BA==", mDm.getAccount(LOGIN).getAvatar());

        // Ending the session is expected to clear both the stored access token and the password.
        assertTrue(ok(complete(l -> mDm.terminateSession(LOGIN, l))));
        assertNull(am().peekAuthToken(account(LOGIN), ACCESS_TOKEN));
        assertNull(am().getPassword(account(LOGIN)));
    }

    @Test
    public void refreshWithoutAuthStoresTheServersProfile() throws Exception {
        mAccount.firstName = "Annie";
        mAccount.transport = "IMAP";

        // Runs with no listener, so waitFor polls the stored profile until the server's first name
        // appears.
        mDm.refreshUserDataWithoutAuth();

        waitFor(() -> "Annie".equals(mDm.getAccountsFromDB().get(0).getFirstName()));
        assertEquals("Annie", mDm.getAccount(LOGIN).getFirstName());
        assertEquals("IMAP", am().getUserData(account(LOGIN), "transport_type"));
    }

    @Test
    public void refusedSessionMarksTheAccountUnauthorized() throws Exception {
        // With its tokens revoked, the server refuses the next request. The manager is expected to
        // drop the password and set the unauthorized user-data value.
        mState.revokeTokens(LOGIN);

        assertTrue(complete(l -> mDm.refreshUserData(mDm.getMailboxContext(), l)) instanceof CommandStatus.NO_AUTH);
        assertNull(am().getPassword(account(LOGIN)));
        assertEquals("value_unauthorized", am().getUserData(account(LOGIN), "key_unauthorized"));
    }

    @Test
    public void phoneAndAccountDeletionTakeTheCodeSent() throws Exception {
        // checkPhone returns the server's phone. A wrong code fails, and the code the server
        // recorded for that number succeeds.
        assertEquals(PHONE, ((CommandStatus<?>) complete(l -> mDm.checkPhone(HOLDER, LOGIN, l))).getData());
        complete(l -> mDm.callForCheckPhone(HOLDER, LOGIN, "captcha", l));
        assertTrue(complete(l -> mDm.checkPhoneConfirm(HOLDER, LOGIN, PHONE, "000", l)) instanceof CommandStatus.SIMPLE_ERROR);
        assertTrue(ok(complete(l -> mDm.checkPhoneConfirm(HOLDER, LOGIN, PHONE, mState.codeSentTo(PHONE), l))));

        // Changing the phone uses the same code flow, confirmed with the code sent to the new
        // number.
        String phone = "+15550002";
        complete(l -> mDm.changePhone(HOLDER, LOGIN, "captcha", phone, l));
        complete(l -> mDm.callForChangePhone(HOLDER, LOGIN, "captcha", phone, l));
        assertTrue(ok(complete(l -> mDm.changePhoneConfirm(HOLDER, LOGIN, phone, mState.codeSentTo(phone), l))));
        assertEquals(phone, mAccount.phone);

        // Deleting the account needs the code sent to the current phone, which is the new number
        // by now.
        complete(l -> mDm.deleteAccount(HOLDER, LOGIN, l));
        complete(l -> mDm.callForDeleteAccount(HOLDER, LOGIN, "captcha", l));
        complete(l -> mDm.deleteAccountConfirm(HOLDER, LOGIN, phone, mState.codeSentTo(phone), l));
        assertNull(mState.getAccount(LOGIN));
    }

    @Test
    public void aSavedPinLocksTheNextStartUntilItIsChecked() throws Exception {
        // Saves a PIN and then runs initialize as a new start would, waiting for the request
        // arbiter to go idle before checking the lock.
        complete(l -> mDm.savePin(new PinCode("1234"), l));
        mDm.initialize();
        waitFor(RequestArbitor.from(mApp)::hasNoActiveRequests);
        assertTrue(mDm.isPinLocked());

        assertEquals(false, complete(l -> mDm.checkPin(new PinCode("4321"), l)));
        try {
            // While the PIN is locked, a data call throws AccessibilityException even with a null
            // listener.
            mDm.getSearchSuggestion(HOLDER, null);
            fail("a wrong PIN unlocked");
        } catch (AccessibilityException expected) {
        }
        assertEquals(true, complete(l -> mDm.checkPin(new PinCode("1234"), l)));
        assertTrue(complete(l -> mDm.getSearchSuggestion(HOLDER, l)) != null);
    }

    @Test
    public void logoutSelectsTheNextAccountAndTellsWhenNoneIsLeft() throws Exception {
        // OTHER, signed in last, is current. Its token is kept so the test can check that the
        // server forgets it.
        signIn(OTHER);
        String token = am().peekAuthToken(account(OTHER), ACCESS_TOKEN);
        MailboxProfile[] last = new MailboxProfile[1];

        // Logging out the current account switches to LOGIN and leaves one device account. The
        // listener gets no profile while an account remains.
        mDm.requestLogout(profile -> last[0] = profile);
        assertEquals(LOGIN, mDm.getMailboxContext().getProfile().getLogin());
        assertEquals(1, am().getAccountsByType("com.my.mail").length);
        waitFor(() -> mState.loginForAccessToken(token) == null);
        assertNull(last[0]);

        // Deleting the last profile hands it to the listener and removes every device account and
        // database row.
        mDm.deleteProfile(mDm.getAccount(LOGIN), profile -> last[0] = profile);
        assertEquals(LOGIN, last[0].getLogin());
        assertEquals(0, am().getAccountsByType("com.my.mail").length);
        waitFor(() -> mDm.getAccountsFromDB().isEmpty());
    }

    @Test
    public void logoutAllRemovesEveryAccount() throws Exception {
        signIn(OTHER);

        // Logs out both accounts; no current profile, device account or profile row is expected to
        // remain.
        mDm.requestLogoutAll();

        assertNull(mDm.getMailboxContext().getProfile());
        assertEquals(0, am().getAccountsByType("com.my.mail").length);
        waitFor(() -> mDm.getAccountsFromDB().isEmpty());
    }

    @Test
    public void cutLogoutIsRetriedAtTheNextStart() throws Exception {
        signIn(OTHER);
        // Flags OTHER as deleted, as if a logout had stopped halfway.
        am().setUserData(account(OTHER), "account_key_deleted", "account_value_deleted");
        mDm.setAccount(null); // as at a new start

        // initialize is expected to finish the logout. OTHER's row and device account go, LOGIN
        // becomes current, and one logout request reaches the server.
        mDm.initialize();

        waitFor(RequestArbitor.from(mApp)::hasNoActiveRequests);
        assertEquals(1, mDm.getAccountsFromDB().size());
        assertEquals(LOGIN, mDm.getAccountsFromDB().get(0).getLogin());
        assertEquals(LOGIN, mDm.getMailboxContext().getProfile().getLogin());
        assertEquals(1, am().getAccountsByType("com.my.mail").length);
        assertEquals(1, mServer.requests("/api/v1/logout"));

        // A second start sends no further logout request, so the retry must happen only once.
        mDm.initialize();
        waitFor(RequestArbitor.from(mApp)::hasNoActiveRequests);
        assertEquals(1, mServer.requests("/api/v1/logout"));
    }

    @Test
    public void cutLogoutOfTheOnlyAccountWithItsRowGoneLeavesNoAccount() throws Exception {
        // Here LOGIN's profile row is also removed, leaving only the flagged device account. After
        // the start, no current profile and no device account are expected.
        am().setUserData(account(LOGIN), "account_key_deleted", "account_value_deleted");
        new ClearProfileDbCommand(mApp, mDm.getAccount(LOGIN)).execute();
        mDm.setAccount(null);

        mDm.initialize();

        waitFor(RequestArbitor.from(mApp)::hasNoActiveRequests);
        assertNull(mDm.getMailboxContext().getProfile());
        assertEquals(0, am().getAccountsByType("com.my.mail").length);
    }

    @Test
    public void configurationIsFetchedStoredAndSchedulesPolling() throws Exception {
        // Holds either the configuration delivered to the listener or the string "failed".
        final Object[] read = new Object[1];
        DataManager.ConfigurationAcquiredListener listener = new DataManager.ConfigurationAcquiredListener() {
            public void onConfigurationLoaded(ConfigurationContent content) {
                read[0] = content;
            }

            public void onConfigurationLoadingFailed() {
                read[0] = "failed";
            }
        };
        // With nothing cached, getConfiguration returns null and reports through the listener;
        // this first load is expected to fail.
        assertNull(mDm.getConfiguration(listener));
        waitFor(() -> "failed".equals(read[0]));

        mState.configFetchPeriod = 600;
        // Registers the polling authority for LOGIN so its periodic syncs can be read back.
        syncRecord(account(LOGIN), "com.my.mail.local_pushes");
        mDm.requestConfiguration(mApp);
        waitFor(() -> mDm.getOriginalCache().get(ConfigurationContent.class, 1L) != null);
        waitFor(() -> !ContentResolver.getPeriodicSyncs(account(LOGIN), "com.my.mail.local_pushes").isEmpty());
        // Removing the cached entry makes getConfiguration load again, this time delivering fetch
        // period 600.
        mDm.getOriginalCache().remove(ConfigurationContent.class, 1L);
        assertNull(mDm.getConfiguration(listener));
        waitFor(() -> read[0] instanceof ConfigurationContent);
        assertEquals(600, ((ConfigurationContent) read[0]).getFetchPeriod());

        // A fetch period of 0 is expected to remove the periodic poll.
        complete(l -> mDm.updateConfiguration(new ConfigurationContent(0), l));
        waitFor(() -> ContentResolver.getPeriodicSyncs(account(LOGIN), "com.my.mail.local_pushes").isEmpty());
    }

    @Test
    public void threadsSettingFollowsTheServerAndRequestedSyncsRun() throws Exception {
        // Turning threads off is expected to reach the server and the local setting.
        complete(l -> mDm.setThreadsEnable(LOGIN, false, l));
        assertFalse(mAccount.threadsEnabled);
        assertFalse(BaseSettingsActivity.isThreadsEnabled(mApp));
        mAccount.threadsEnabled = true;
        // After the server value flips back on, a settings sync is expected to turn the local
        // setting on again.
        mDm.requestThreadsSettingSync(mDm.getMailboxContext());
        waitFor(() -> BaseSettingsActivity.isThreadsEnabled(mApp));

        // syncRecord returns status records whose syncExtras show what each requested sync
        // carried.
        ShadowContentResolver.Status content = syncRecord(account(LOGIN), "com.my.mailbox.content");
        ShadowContentResolver.Status offline = syncRecord(account(LOGIN), "com.my.mailbox.offline");
        // The urgent sync is expected to carry "force". The offline request is expected to be
        // expedited and to use the threads sync type.
        mDm.requestUrgentSync("com.my.mailbox.content");
        mDm.requestSyncOfflineData(LOGIN);
        waitFor(() -> offline.syncExtras != null);
        Bundle extras = offline.syncExtras;
        assertEquals("sync_type_threads", extras.getString("sync_type_extra"));
        assertTrue(extras.getBoolean("expedited"));
        assertTrue(content.syncExtras.getBoolean("force"));
        // Running the offline sync with those extras after a new inbox message is expected to
        // cache one thread for folder 0.
        mAccount.getFolder(ServerState.FOLDER_INBOX).messages.add(new ServerState.Message("m1"));
        performSync(mApp, account(LOGIN), "com.my.mailbox.offline", extras);
        assertEquals(1, mDm.getThreadsLoader().getFromCache(0L).load().size());
    }

    @Test
    public void localPushPollStoresNewMailsAndReplaysAListSyncInFlight() throws Exception {
        // LOGIN's inbox holds two mails and OTHER's holds one, and both accounts are signed in
        // before the poll.
        mAccount.getFolder(ServerState.FOLDER_INBOX).messages.add(new ServerState.Message("p1"));
        mAccount.getFolder(ServerState.FOLDER_INBOX).messages.add(new ServerState.Message("p2"));
        ServerState.Account other = mState.getAccount(OTHER);
        other.getFolder(ServerState.FOLDER_INBOX).messages.add(new ServerState.Message("b1"));
        signIn(OTHER);
        syncRecord(account(LOGIN), "com.my.mail.local_pushes");
        // A fetch period of 600 schedules the poll whose account, authority and extras are read
        // below.
        complete(l -> mDm.updateConfiguration(new ConfigurationContent(600), l));
        waitFor(() -> !ContentResolver.getPeriodicSyncs(account(LOGIN), "com.my.mail.local_pushes").isEmpty());
        PeriodicSync poll = ContentResolver.getPeriodicSyncs(account(LOGIN), "com.my.mail.local_pushes").get(0);
        SyncMailsCommand<Long> sync = new SyncMailsCommand<>(mApp, new LoadMailsParams<>(new BaseMailboxContext(
                new MailboxProfile(OTHER)), 0L, 0, 0), MergeChunkToDb.KIND_FOLDER, null);
        Future<?> inFlight;
        // The list sync is submitted and the poll is run while OTHER's reply is held back. The
        // poll therefore sees a sync in flight, and it is expected to cancel that sync and store
        // OTHER's mail itself.
        synchronized (other) { // holds the server's answer to the list sync back
            inFlight = RequestArbitor.from(mApp).submitDefault(sync);
            performSync(mApp, poll.account, poll.authority, poll.extras);
        }
        // Waits up to five seconds for the cancelled sync to end.
        inFlight.get(5, TimeUnit.SECONDS);
        assertTrue(sync.isCancelled());
        waitFor(() -> stored(OTHER) == 1);
        assertEquals(2, stored(LOGIN));

        // The inbox synced as the app stores it with threads on; both mails read in the app.
        RequestArbitor.from(mApp).submitDefault(new SyncMailsCommand<>(mApp, new LoadMailsParams<>(new BaseMailboxContext(
                new MailboxProfile(LOGIN)), 0L, 0, 0), MergeChunkToDb.KIND_THREADS, null)).get(5, TimeUnit.SECONDS);
        // Marks every stored mail as read; the next poll must not leave any mail unread.
        SqliteHelper.from(mApp).getWritableDatabase().execSQL("UPDATE mail_message SET unread = 0");
        performSync(mApp, poll.account, poll.authority, poll.extras);
        assertEquals(0, DatabaseUtils.queryNumEntries(SqliteHelper.from(mApp).getReadableDatabase(), MailMessage.TABLE_NAME, "unread != 0"));
    }

    /**
     * Counts the mail_message rows stored for one account.
     */
    private long stored(String login) {
        return DatabaseUtils.queryNumEntries(SqliteHelper.from(mApp).getReadableDatabase(), MailMessage.TABLE_NAME, "account = ?", new String[]{login});
    }

    @Test
    public void contactsComeFromTheAddressBooks() throws Exception {
        // Serves the system contacts from a provider whose rows the test inserts.
        Robolectric.setupContentProvider(SystemContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues row = new ContentValues();
        row.put(Email.DISPLAY_NAME, "Carl");
        row.put(Email.ADDRESS, "carl@example.com");
        mApp.getContentResolver().insert(Email.CONTENT_URI, row);
        // Carl is in both the system contacts and the server address book.
        mAccount.addressBook.add("carl@example.com");

        List<?> contacts = (List<?>) complete(l -> mDm.getContacts(HOLDER, l));
        assertEquals("carl@example.com", ((GetContactsCmd.Contact) contacts.get(0)).getEmail());
        assertEquals(true, complete(l -> mDm.checkEmailInSystemAddressBook("Carl@example.com", l)));
        assertEquals(false, complete(l -> mDm.checkEmailInSystemAddressBook("dan@example.com", l)));

        List<GetEmailsInAddressbookCmd.ProgressData> progress = new ArrayList<>();
        // Two senders are checked and only the one in the address book is returned; the first
        // progress report already counts both as checked.
        Object found = complete(l -> mDm.checkMailsSenderInAddressbook(HOLDER, l, progress::add, "carl@example.com", "dan@example.com"));
        assertEquals(Arrays.asList("carl@example.com"), ((CommandStatus<?>) found).getData());
        assertEquals(2, progress.get(0).getChecked());
    }
}
