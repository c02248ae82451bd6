/*
 * Adds the mail-only columns (recipients, snippet, forwarded mark) to the shared list-row fields
 * and defines the mail_message table that stores them. Rows come back through fromCursor and go in
 * through toContentValues, which extends the parent's values. The search a mail came from rides
 * along in memory only.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ru.pelraro.mailbox.MailboxSearch;

/**
 * A mail as the lists show it: its headers and flags, one row of the mail table.
 */
public class MailMessage extends MailListItem {

    public static final String TABLE_NAME = "mail_message";
    public static final String COL_TO = "to_addr";
    public static final String COL_SNIPPET = "snippet";
    public static final String COL_FORWARDED = "forwarded";
    /**
     * The _id column is the local row key; the server id is unique only together with the account,
     * so the same id may appear once per account.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_ID + " TEXT NOT NULL, " + COL_ACCOUNT + " TEXT NOT NULL, " + COL_FOLDER_ID + " INTEGER, "
            + COL_FROM + " TEXT, " + COL_TO + " TEXT, " + COL_SUBJECT + " TEXT, " + COL_SNIPPET + " TEXT, "
            + COL_DATE + " INTEGER, " + COL_UNREAD + " INTEGER, " + COL_FLAGGED + " INTEGER, "
            + COL_FORWARDED + " INTEGER, UNIQUE (" + COL_ID + ", " + COL_ACCOUNT + "))";

    private String mTo;
    private String mSnippet;
    private boolean mForwarded;
    // The search that found the mail, when a search loaded it; not stored in the row.
    private MailboxSearch mMailboxSearch;

    public MailMessage(String id, String account) {
        super(id, account);
    }

    /**
     * Private so a row is only read through fromCursor; the search field stays null on objects
     * read this way.
     */
    private MailMessage(Cursor cursor) {
        super(cursor);
        mTo = cursor.getString(cursor.getColumnIndexOrThrow(COL_TO));
        mSnippet = cursor.getString(cursor.getColumnIndexOrThrow(COL_SNIPPET));
        mForwarded = cursor.getInt(cursor.getColumnIndexOrThrow(COL_FORWARDED)) != 0;
    }

    public static Uri getContentUri() {
        return Uri.parse("content://com.my.mailbox.content/" + TABLE_NAME);
    }

    /**
     * Appends the mail id as a second path segment after the table, e.g. .../mail_message/abc.
     */
    public static Uri getContentUri(String id) {
        return Uri.withAppendedPath(getContentUri(), id);
    }

    public static MailMessage fromCursor(Cursor cursor) {
        return new MailMessage(cursor);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put(COL_TO, mTo);
        values.put(COL_SNIPPET, mSnippet);
        values.put(COL_FORWARDED, mForwarded);
        return values;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setMailboxSearch(MailboxSearch mailboxSearch) {
        mMailboxSearch = mailboxSearch;
    }
}
