package ru.pelraro.ctrl;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The unread count shown on the app's badge, kept for the launcher to read.
 */
public final class UnreadCountIndicator {

    private static final String PREF_UNREAD_COUNT = "unread_count_indicator";

    private UnreadCountIndicator() {
    }

    public static void update(Context context, int count) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_UNREAD_COUNT, count).apply();
    }

    public static void clear(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_UNREAD_COUNT).apply();
    }
}
