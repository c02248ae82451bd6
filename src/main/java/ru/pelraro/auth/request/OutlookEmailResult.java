/*
 * Holds one email address returned as a request's result, fixed at construction.
 */
package ru.pelraro.auth.request;

public class OutlookEmailResult {
    private final String mEmail;

    public OutlookEmailResult(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
