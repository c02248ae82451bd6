package ru.pelraro.util.push;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The device's registration with the push service, dropped when the last account leaves.
 */
public class PushTransport {

    private static final String PREF_REGISTRATION_ID = "push_registration_id";

    private final Context mContext;

    public PushTransport(Context context) {
        mContext = context.getApplicationContext();
    }

    public void unregister() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(PREF_REGISTRATION_ID).apply();
    }
}
