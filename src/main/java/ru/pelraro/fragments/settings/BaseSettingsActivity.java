package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The settings the app reads outside its settings screens (which this project does not have):
 * app-wide ones in the default preferences, an account's own in its preferences file.
 */
public class BaseSettingsActivity {

    public static final String PREF_THREADS_ENABLED = "prefs_key_threads_enabled";
    public static final String PREF_ADS_ENABLED = "prefs_key_ads_enabled";
    private static final String PREF_CURRENT_LOGIN = "cur_account_login";
    private static final String PREF_LAST_CONFIGURATION_UPDATE = "last_configuration_update_time";

    protected static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getAccountPreferences(Context context, String login) {
        return context.getSharedPreferences("account_" + login, Context.MODE_PRIVATE);
    }

    public static boolean isThreadsEnabled(Context context) {
        return getPreferences(context).getBoolean(PREF_THREADS_ENABLED, true);
    }

    public static void setThreadsEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(PREF_THREADS_ENABLED, enabled).apply();
    }

    public static boolean isAdsEnabled(Context context) {
        return getPreferences(context).getBoolean(PREF_ADS_ENABLED, true);
    }

    /**
     * The current account's login, as the data manager saved it.
     */
    public static String getAccountName(Context context) {
        return getPreferences(context).getString(PREF_CURRENT_LOGIN, null);
    }

    public static void setLastConfigurationUpdateTime(Context context, long time) {
        getPreferences(context).edit().putLong(PREF_LAST_CONFIGURATION_UPDATE, time).apply();
    }

    public static void clearAccountSettings(Context context, String login) {
        getAccountPreferences(context, login).edit().clear().apply();
    }
}
