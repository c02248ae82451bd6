package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.Locator;

/**
 * Gives the account manager of the app: the wrapper MailApplication registers in Locator, or a
 * new one over Android's AccountManager when none is registered.
 */
public final class Authenticator {

    private Authenticator() {
    }

    public static AccountManagerWrapper getAccountManagerWrapper(Context context) {
        AccountManagerWrapper wrapper = Locator.from(context).locate(AccountManagerWrapper.class);
        return wrapper != null ? wrapper : new AccountManagerWrapper(context);
    }

    public static AccountManagerWrapper getAccountManager(Context context) {
        return getAccountManagerWrapper(context);
    }

    public static AccountManagerWrapper from(Context context) {
        return getAccountManagerWrapper(context);
    }
}
