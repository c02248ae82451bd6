/*
 * Holds one server-side mail filter of an account as three immutable values, and builds the
 * content URI under which an account's filters are addressed.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import ru.pelraro.fragments.mailbox.FilterParameters;

/**
 * A mail filter of one account, as the server holds it.
 */
public class Filter {

    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/filter");

    private final String mId;
    private final String mAccountName;
    private final FilterParameters mParameters;

    public Filter(String id, String accountName, FilterParameters parameters) {
        mId = id;
        mAccountName = accountName;
        mParameters = parameters;
    }

    /**
     * Appends the login as a further path segment of the filter URI; appendPath encodes it, so a
     * login holding '/' stays one segment.
     */
    public static Uri getContentUri(String login) {
        return CONTENT_URI.buildUpon().appendPath(login).build();
    }

    public String getId() {
        return mId;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public FilterParameters getParameters() {
        return mParameters;
    }
}
