/*
 * Tests the database commands on a Robolectric application context. They cover loading stored
 * profiles against the account manager, turning an SQL exception inside a DbStatusHelper request
 * into a failed response, and a database shrink whose copy step fails. Each test writes its own
 * profile rows through storeProfile before it runs a command.
 */
package ru.pelraro.mailbox.cmd.database;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.ShrinkCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.TransferImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCommandsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Inserts a profile row through the content resolver. When inAccountManager is true, it also
     * adds an account with the same login and password "secret", which the load test expects to
     * find on the loaded profile.
     */
    private void storeProfile(String login, boolean inAccountManager) {
        ContentResolver resolver = mContext.getContentResolver();
        resolver.insert(MailboxProfile.getContentUri(), new MailboxProfile(login).toContentValues());
        if (inAccountManager) {
            Authenticator.getAccountManagerWrapper(mContext).addAccountExplicitly(new Account(login, "com.my.mail"), "secret", null);
        }
    }

    @Test
    public void loadsOnlyProfilesWhoseAccountIsInAccountManager() {
        storeProfile("kept@example.org", true);
        storeProfile("gone@example.org", false);
        // Only the kept account gets a transport type, and the assertions below expect the loaded
        // profile to report it as IMAP.
        Authenticator.getAccountManagerWrapper(mContext).setUserData(new Account("kept@example.org", "com.my.mail"), "transport_type", "IMAP");

        LoadAccountsInMailCacheCmd cmd = new LoadAccountsInMailCacheCmd(mContext);
        AsyncDbHandler.CommonResponse<MailboxProfile, String> response = cmd.execute();

        assertTrue(DbStatusHelper.statusOK(response));
        assertEquals(1, response.getCount());
        MailboxProfile profile = response.getItem();
        assertEquals("kept@example.org", profile.getLogin());
        assertEquals("secret", profile.getPassword());
        assertEquals("IMAP", profile.getTransportType().name());
        // Expected to be false because one of the two stored profiles has no account-manager
        // entry.
        assertFalse(cmd.getAllAccountsInAccountManager());
    }

    @Test
    public void sqlErrorGivesFailedResponse() {
        storeProfile("twice@example.org", false);
        // The params carry a login that is already stored, so insertOrThrow is expected to throw
        // on the duplicate row. The test then expects execute to catch the exception and return a
        // failed response instead of letting it propagate.
        DbStatusHelper<String, MailboxProfile, String> insertTwice = new DbStatusHelper<String, MailboxProfile, String>(mContext, "twice@example.org") {
            @Override
            protected AsyncDbHandler.CommonResponse<MailboxProfile, String> request(SQLiteDatabase db) {
                db.insertOrThrow(MailboxProfile.TABLE_NAME, null, new MailboxProfile(getParams()).toContentValues());
                return AsyncDbHandler.CommonResponse.count(1);
            }
        };
        AsyncDbHandler.CommonResponse<MailboxProfile, String> response = insertTwice.execute();
        assertTrue(response.isFailed());
        assertFalse(DbStatusHelper.statusOK(response));
    }

    @Test
    public void failedCopyLeavesDatabaseInPlace() {
        storeProfile("stays@example.org", true);
        SqliteHelper helper = SqliteHelper.from(mContext);
        // The file path is captured before the shrink so the file can be checked afterwards.
        File database = new File(helper.getWritableDatabase().getPath());
        // a table the database does not have cannot be copied
        TransferImpl transfer = new TransferImpl(Collections.singletonList(
                new SqliteHelper.Entity("missing", "CREATE TABLE missing (_id INTEGER)")));

        // The transfer names a single table that the database lacks, so the copy step fails and
        // execute is expected to return Boolean.FALSE.
        Object result = new ShrinkCommand(mContext, new DatabaseShrinkCommands.DatabaseShrinkOptions(helper, transfer)).execute();

        assertEquals(Boolean.FALSE, result);
        assertTrue(database.exists());
        // No copy with the .shrink suffix may be left behind, and the profile stored earlier must
        // still load, which shows the original file was neither replaced nor damaged.
        assertFalse(new File(database.getPath() + ".shrink").exists());
        assertNotNull(new LoadAccountsInMailCacheCmd(mContext).execute().getItem());
    }
}
