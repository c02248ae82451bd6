package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;

/**
 * Checks at once, in the order called; the first failing check throws.
 */
public class MailboxAccessChecker {

    private final Context mContext;
    private final MailboxContext mMailboxContext;
    private final CommonDataManager mDataManager;

    public MailboxAccessChecker(Context context, MailboxContext mailboxContext, CommonDataManager dataManager) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mDataManager = dataManager;
    }

    /**
     * There must be an account to work on.
     */
    public MailboxAccessChecker checkDataManagerAccess() throws AccessibilityException {
        if (mMailboxContext == null || mMailboxContext.getProfile() == null) {
            throw new AccessibilityException("No account");
        }
        return this;
    }

    /**
     * A saved PIN locks the data until it has been entered.
     */
    public MailboxAccessChecker checkPinAccess() throws AccessibilityException {
        if (mDataManager.isPinLocked()) {
            throw new AccessibilityException("PIN lock");
        }
        return this;
    }

    /**
     * The account must still be in AccountManager and not marked unauthorized.
     */
    public MailboxAccessChecker checkAuthorizedAccess() throws AccessibilityException {
        String login = mMailboxContext.getProfile().getLogin();
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(mContext);
        Account account = new Account(login, "com.my.mail");
        boolean known = false;
        for (Account each : accountManager.getAccountsByType("com.my.mail")) {
            known |= each.equals(account);
        }
        if (!known || "value_unauthorized".equals(accountManager.getUserData(account, "key_unauthorized"))) {
            throw new AccessibilityException("Account not authorized: " + login);
        }
        return this;
    }

    /**
     * A folder that asks its own password may not be opened; an unknown (null) folder is not
     * refused.
     */
    public MailboxAccessChecker checkFolderAccess(MailBoxFolder folder) throws AccessibilityException {
        if (folder != null && folder.isAccessRestricted()) {
            throw new AccessibilityException("Folder access restricted: " + folder.getId());
        }
        return this;
    }

    public MailboxAccessChecker checkPermissions(Permission... permissions) throws AccessibilityException {
        for (Permission permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission.getName()) != PackageManager.PERMISSION_GRANTED) {
                throw new AccessibilityException("Permission not granted: " + permission.getName());
            }
        }
        return this;
    }
}
