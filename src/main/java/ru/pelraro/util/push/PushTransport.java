package ru.pelraro.util.push;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The device's registration with the push service: the id the service handed out, kept until
 * the last account leaves.
 */
public class PushTransport {

    private static final String PREF_REGISTRATION_ID = "push_registration_id";

    private final Context mContext;

    public PushTransport(Context context) {
        mContext = context.getApplicationContext();
    }

    public String getRegistrationId() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_REGISTRATION_ID, null);
    }

    public void setRegistrationId(String registrationId) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_REGISTRATION_ID, registrationId).apply();
    }

    public void unregister() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(PREF_REGISTRATION_ID).apply();
    }
}
