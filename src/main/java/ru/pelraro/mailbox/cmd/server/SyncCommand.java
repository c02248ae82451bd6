/*
 * Calls ContentResolver on the calling thread and returns an empty CommandResult without waiting
 * for any sync to run. The params choose the mode: a positive interval registers a periodic sync,
 * and zero or less requests a single one.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandResult;

/**
 * Asks the system to run a sync of an authority: once, as soon as the network allows, or every
 * interval seconds. With no account the periodic sync is set for every mail account.
 */
public class SyncCommand extends Command<SyncCommand.SyncParams, CommandResult> {
    private final Context mContext;

    public SyncCommand(Context context, SyncParams params) {
        super(params);
        mContext = context;
    }

    @Override
    protected CommandResult onExecute() {
        SyncParams params = getParams();
        // The interval is in seconds, as addPeriodicSync takes it. The three-argument constructor
        // sets 0, so those params always take the one-off branch.
        if (params.mInterval > 0) {
            Account[] accounts = params.mAccount != null ? new Account[]{params.mAccount}
                    : Authenticator.getAccountManagerWrapper(mContext).getAccountsByType("com.my.mail");
            for (Account account : accounts) {
                ContentResolver.addPeriodicSync(account, params.mAuthority, params.mExtras, params.mInterval);
            }
        } else {
            // Here the account, even a null one, is passed straight to requestSync.
            ContentResolver.requestSync(params.mAccount, params.mAuthority, params.mExtras);
        }
        return new CommandResult();
    }

    public static class SyncParams {
        private final Account mAccount;
        private final String mAuthority;
        private final Bundle mExtras;
        private final long mInterval;

        public SyncParams(Account account, String authority, Bundle extras) {
            this(account, authority, extras, 0);
        }

        public SyncParams(Account account, String authority, Bundle extras, long interval) {
            mAccount = account;
            mAuthority = authority;
            mExtras = extras;
            mInterval = interval;
        }
    }
}
