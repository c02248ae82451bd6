package ru.pelraro.mailbox.content;

import android.Manifest;

/**
 * Runtime permissions that data-manager calls need before they submit anything.
 */
public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final String mName;

    Permission(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
