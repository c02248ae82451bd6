package ru.pelraro.mailapp;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;

/**
 * The phone number bound to an account, kept in the account's settings.
 */
public class AccountPhoneSettingsActivity {

    private static final String PREF_PHONE = "phone";

    public static String getPhone(Context context, String login) {
        return BaseSettingsActivity.getAccountPreferences(context, login).getString(PREF_PHONE, null);
    }
}
