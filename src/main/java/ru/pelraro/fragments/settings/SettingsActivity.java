package ru.pelraro.fragments.settings;

import android.content.Context;

public class SettingsActivity extends BaseSettingsActivity {

    public static final String PREF_SYNC_PERIOD = "prefs_key_sync_period";

    /**
     * Minutes between background syncs; 0 syncs only on push.
     */
    public static int getSyncPeriod(Context context) {
        return getPreferences(context).getInt(PREF_SYNC_PERIOD, 0);
    }
}
