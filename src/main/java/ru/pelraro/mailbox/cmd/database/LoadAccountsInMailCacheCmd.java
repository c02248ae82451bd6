/*
 * Reads every stored mailbox profile in _id order and matches each one to an account manager
 * account by login. A profile without a matching account is skipped, and the command records that
 * one was missing. Each matched profile gets its password and, when the account stores one, its
 * transport type from that account. The profiles are then put into the accounts cache, when a
 * MailCache can be located, and are answered as a list. getAllAccountsInAccountManager means
 * something only after request has run.
 */
package ru.pelraro.mailbox.cmd.database;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.TransportType;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.impl.DataManagerInitializationCommand;

/**
 * Reads the stored profiles whose account AccountManager still holds, fills in the password and
 * transport type from there, and puts them into the mail cache (the data manager's, which
 * MailApplication registers in Locator).
 */
public class LoadAccountsInMailCacheCmd extends DbStatusHelper<Void, MailboxProfile, String> implements DataManagerInitializationCommand {

    /**
     * Starts true and can only turn false. It is volatile so that a read from another thread sees
     * the value request wrote.
     */
    private volatile boolean mAllAccountsInAccountManager = true;

    public LoadAccountsInMailCacheCmd(Context context) {
        super(context, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailboxProfile, String> request(SQLiteDatabase db) {
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getContext());
        Account[] accounts = accountManager.getAccountsByType("com.my.mail");
        List<MailboxProfile> profiles = new ArrayList<>();
        Cursor cursor = db.query(MailboxProfile.TABLE_NAME, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                MailboxProfile profile = MailboxProfile.fromCursor(cursor);
                Account account = find(accounts, profile.getLogin());
                if (account == null) {
                    // The unmatched profile is left out of the result and the cache, but its row
                    // stays in the table.
                    mAllAccountsInAccountManager = false;
                    continue;
                }
                profile.setPassword(accountManager.getPassword(account));
                String transport = accountManager.getUserData(account, "transport_type");
                if (transport != null) {
                    // Without this user data the profile keeps the transport type that fromCursor
                    // gave it. A stored name that is not a TransportType constant makes valueOf
                    // throw IllegalArgumentException.
                    profile.setTransportType(TransportType.valueOf(transport));
                }
                profiles.add(profile);
            }
        } finally {
            cursor.close();
        }
        MailCache cache = Locator.from(getContext()).locate(MailCache.class);
        // With no MailCache registered, the profiles are still answered but are not cached.
        if (cache != null) {
            for (MailboxProfile profile : profiles) {
                cache.getAccountsCache().put(profile);
            }
        }
        return AsyncDbHandler.CommonResponse.list(profiles);
    }

    private static Account find(Account[] accounts, String login) {
        for (Account account : accounts) {
            // The account name must equal the login exactly, case included, and the first account
            // that matches is used.
            if (account.name.equals(login)) {
                return account;
            }
        }
        return null;
    }

    @Override
    public boolean getAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }
}
