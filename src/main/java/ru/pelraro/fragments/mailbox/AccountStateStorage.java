package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mailbox screen state of each account (e.g. its list position) while the process lives.
 */
public final class AccountStateStorage {

    private static final Map<String, Bundle> sStates = new ConcurrentHashMap<>();

    private AccountStateStorage() {
    }

    public static void removeAccount(String login) {
        sStates.remove(login);
    }
}
