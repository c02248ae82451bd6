package ru.pelraro.fragments.settings.pin;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;

/**
 * Keeps the PIN in the user data of every mail account, so it goes away with the last account.
 */
public class PinStorage {

    private static final String KEY_PIN = "pin_code";

    private final Context mContext;

    public PinStorage(Context context) {
        mContext = context.getApplicationContext();
    }

    public void savePin(PinCode pinCode) {
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(mContext);
        for (Account account : accountManager.getAccountsByType("com.my.mail")) {
            accountManager.setUserData(account, KEY_PIN, pinCode == null ? null : pinCode.getCode());
        }
    }

    public PinCode getPin() {
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(mContext);
        for (Account account : accountManager.getAccountsByType("com.my.mail")) {
            String code = accountManager.getUserData(account, KEY_PIN);
            if (code != null) {
                return new PinCode(code);
            }
        }
        return null;
    }

    public boolean checkPin(PinCode pinCode) {
        PinCode saved = getPin();
        return saved != null && saved.equals(pinCode);
    }
}
