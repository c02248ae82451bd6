/*
 * Removes the periodic sync of the given authority from each account of the mail account type on
 * the device. It then returns a plain CommandResult, whether or not any account was found.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandResult;

/**
 * Stops the periodic sync of the authority for every mail account.
 */
public class CancelSyncCommand extends Command<CancelSyncCommand.Params, CommandResult> {

    private final Context mContext;

    public CancelSyncCommand(Context context, Params params) {
        super(params);
        mContext = context;
    }

    @Override
    protected CommandResult onExecute() {
        for (Account account : android.accounts.AccountManager.get(mContext).getAccountsByType("com.my.mail")) {
            // removePeriodicSync matches account, authority and extras, so only periodic syncs
            // registered with empty extras are removed here.
            ContentResolver.removePeriodicSync(account, getParams().getAuthority(), new Bundle());
        }
        return new CommandResult();
    }

    public static class Params {
        private final String mAuthority;

        public Params(String authority) {
            mAuthority = authority;
        }

        public String getAuthority() {
            return mAuthority;
        }
    }
}
