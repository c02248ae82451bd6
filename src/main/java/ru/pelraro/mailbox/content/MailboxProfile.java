/*
 * Describes one account, both as a row of the profile table and as in-memory state that the table
 * does not hold. fromCursor and toContentValues cover only login, names and avatar. Password and
 * transport type are set separately, so a profile read from a cursor has no password and the HTTP
 * transport until they are filled in. Identity rests on the login alone, which equals, hashCode
 * and the content URI all use.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A signed-in account: its row in the profile table plus what AccountManager keeps for it
 * (password, transport type). Two profiles are equal when their logins are.
 */
public class MailboxProfile {

    public static final String TABLE_NAME = "profile";
    public static final String COL_LOGIN = "login";
    public static final String COL_FIRST_NAME = "first_name";
    public static final String COL_LAST_NAME = "last_name";
    public static final String COL_AVATAR = "avatar";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_LOGIN + " TEXT NOT NULL UNIQUE, " + COL_FIRST_NAME + " TEXT, " + COL_LAST_NAME + " TEXT, "
            + COL_AVATAR + " TEXT)";

    private final String mLogin;
    private String mPassword;
    private String mFirstName;
    private String mLastName;
    private String mAvatar;
    /**
     * HTTP is the default for any profile, including one read from the database.
     */
    private TransportType mTransportType = TransportType.HTTP;

    public MailboxProfile(String login) {
        mLogin = login;
    }

    public MailboxProfile(String login, String password) {
        this(login);
        mPassword = password;
    }

    public static Uri getContentUri() {
        return Uri.parse("content://com.my.mailbox.content/" + TABLE_NAME);
    }

    public static Uri getContentUri(String login) {
        return Uri.withAppendedPath(getContentUri(), login);
    }

    public static MailboxProfile fromCursor(Cursor cursor) {
        MailboxProfile profile = new MailboxProfile(cursor.getString(cursor.getColumnIndexOrThrow(COL_LOGIN)));
        profile.mFirstName = cursor.getString(cursor.getColumnIndexOrThrow(COL_FIRST_NAME));
        profile.mLastName = cursor.getString(cursor.getColumnIndexOrThrow(COL_LAST_NAME));
        profile.mAvatar = cursor.getString(cursor.getColumnIndexOrThrow(COL_AVATAR));
        return profile;
    }

    /**
     * Leaves out password and transport type, so storing a profile never writes them to the table;
     * _id is left to AUTOINCREMENT.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COL_LOGIN, mLogin);
        values.put(COL_FIRST_NAME, mFirstName);
        values.put(COL_LAST_NAME, mLastName);
        values.put(COL_AVATAR, mAvatar);
        return values;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Drops only the in-memory password; the account's stored data is not touched here.
     */
    public void clearPassword() {
        mPassword = null;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public TransportType getTransportType() {
        return mTransportType;
    }

    public void setTransportType(TransportType transportType) {
        mTransportType = transportType;
    }

    @Override
    public boolean equals(Object o) {
        // Only the login counts, so two objects for the same account with different names or
        // passwords are equal. The login must not be null, since equals and hashCode call it
        // directly.
        return o instanceof MailboxProfile && mLogin.equals(((MailboxProfile) o).mLogin);
    }

    @Override
    public int hashCode() {
        return mLogin.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the login and leaves the password out.
        return "MailboxProfile{" + mLogin + "}";
    }
}
