package ru.pelraro.util.address;

import android.text.TextUtils;

public class ParsedAddress {
    private final String mName;
    private final String mAddress;

    public ParsedAddress(String name, String address) {
        mName = name;
        mAddress = address;
    }

    /**
     * Null when the entry has no address part.
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * The name when there is one, otherwise the address.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(mName) ? mAddress : mName;
    }
}
