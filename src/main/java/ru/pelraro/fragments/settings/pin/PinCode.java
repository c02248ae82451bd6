/*
 * Holds a typed PIN string as a value. Two PINs are equal when their strings match, and one
 * holding null equals no PIN, not even itself.
 */
package ru.pelraro.fragments.settings.pin;

/**
 * The PIN the user typed.
 */
public class PinCode {

    private final String mCode;

    public PinCode(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PinCode && mCode != null && mCode.equals(((PinCode) o).mCode);
    }

    @Override
    public int hashCode() {
        return mCode == null ? 0 : mCode.hashCode();
    }
}
