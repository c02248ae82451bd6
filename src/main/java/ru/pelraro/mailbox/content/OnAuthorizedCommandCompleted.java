/*
 * Checks a finished command's result by type and acts on the two refusal results only. On either
 * one, it clears the password of the account named by the profile's login, flags that account in
 * its user data, and then tells the holder, if one was given. Any other result is ignored.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Completion of a command run for an account: when the server refused the account (NO_AUTH,
 * BAD_SESSION), the account is marked unauthorized and the holder is told.
 */
public class OnAuthorizedCommandCompleted implements CommandCompleteListener {

    private final AccessCallBackHolder mHolder;
    private final MailboxProfile mProfile;
    private final CommonDataManager mDataManager;

    public OnAuthorizedCommandCompleted(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager dataManager) {
        mHolder = holder;
        mProfile = profile;
        mDataManager = dataManager;
    }

    @Override
    public void onCommandComplete(Command<?, ?> command) {
        Object result = command.getResult();
        // Matched by class, so a result is a refusal only when it is an instance of one of these
        // two status classes.
        if (result instanceof CommandStatus.NO_AUTH || result instanceof CommandStatus.BAD_SESSION) {
            AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(mDataManager.getApplicationContext());
            Account account = new Account(mProfile.getLogin(), "com.my.mail");
            // The password is cleared and the flag set before the holder is told, so its callback
            // already finds the account marked.
            accountManager.setPassword(account, null);
            accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
            // The holder is optional; without one, the account is still marked.
            if (mHolder != null) {
                mHolder.onAccessDenied(mProfile);
            }
        }
    }
}
