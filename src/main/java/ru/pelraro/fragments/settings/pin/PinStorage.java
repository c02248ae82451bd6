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
    private volatile boolean mLocked;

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

    /**
     * A right PIN lifts the lock; a wrong one leaves it as it is.
     */
    public boolean checkPin(PinCode pinCode) {
        PinCode saved = getPin();
        boolean right = saved != null && saved.equals(pinCode);
        mLocked &= !right;
        return right;
    }

    /**
     * Locks until the right PIN is checked, when a PIN is saved.
     */
    public void lock() {
        mLocked = getPin() != null;
    }

    public boolean isLocked() {
        return mLocked && getPin() != null;
    }
}
