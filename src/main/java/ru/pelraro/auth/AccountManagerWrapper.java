/*
 * Wraps one AccountManager bound to the application context and forwards each call unchanged.
 * Callers thus share a single access point for adding and removing accounts and for reading or
 * writing their password, user data and cached tokens.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * The app's door to Android's AccountManager, where the mail accounts (type com.my.mail) keep
 * their password, tokens and user data.
 */
public class AccountManagerWrapper {

    private final AccountManager mAccountManager;

    public AccountManagerWrapper(Context context) {
        // Taking the application context means the wrapper keeps no activity or service reachable,
        // however long it is held.
        mAccountManager = AccountManager.get(context.getApplicationContext());
    }

    public Account[] getAccountsByType(String type) {
        return mAccountManager.getAccountsByType(type);
    }

    public boolean addAccountExplicitly(Account account, String password, Bundle userData) {
        // Returns false when the account already exists or could not be added, and then nothing is
        // stored.
        return mAccountManager.addAccountExplicitly(account, password, userData);
    }

    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        // Removal is asynchronous: the future completes later, and the callback runs on the
        // handler's thread, or on the main thread when the handler is null.
        return mAccountManager.removeAccount(account, callback, handler);
    }

    public String getPassword(Account account) {
        // Returns null when no password is stored for the account.
        return mAccountManager.getPassword(account);
    }

    public void setPassword(Account account, String password) {
        mAccountManager.setPassword(account, password);
    }

    public String getUserData(Account account, String key) {
        return mAccountManager.getUserData(account, key);
    }

    public void setUserData(Account account, String key, String value) {
        mAccountManager.setUserData(account, key, value);
    }

    public void setAuthToken(Account account, String tokenType, String token) {
        mAccountManager.setAuthToken(account, tokenType, token);
    }
}
