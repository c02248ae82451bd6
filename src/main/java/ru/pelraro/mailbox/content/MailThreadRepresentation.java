/*
 * Extends the shared list-row fields with a message count and defines the mail_thread table; rows
 * are read with fromCursor and written with toContentValues, which adds the count to the parent's
 * values.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A thread as a folder's list shows it: one row of the thread table per thread and folder.
 */
public class MailThreadRepresentation extends MailListItem {

    public static final String TABLE_NAME = "mail_thread";
    public static final String COL_MESSAGES_COUNT = "messages_count";
    /**
     * The unique key includes folder_id, so one thread may have a row in each folder it appears
     * in, while mail rows are unique per id and account only.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_ID + " TEXT NOT NULL, " + COL_ACCOUNT + " TEXT NOT NULL, " + COL_FOLDER_ID + " INTEGER, "
            + COL_SUBJECT + " TEXT, " + COL_FROM + " TEXT, " + COL_DATE + " INTEGER, " + COL_MESSAGES_COUNT + " INTEGER, "
            + COL_UNREAD + " INTEGER, " + COL_FLAGGED + " INTEGER, UNIQUE (" + COL_ID + ", " + COL_ACCOUNT + ", " + COL_FOLDER_ID + "))";

    private int mMessagesCount;

    public MailThreadRepresentation(String id, String account) {
        super(id, account);
    }

    /**
     * Private, so rows are read only through fromCursor; a cursor without messages_count makes it
     * throw.
     */
    private MailThreadRepresentation(Cursor cursor) {
        super(cursor);
        mMessagesCount = cursor.getInt(cursor.getColumnIndexOrThrow(COL_MESSAGES_COUNT));
    }

    public static Uri getContentUri() {
        return Uri.parse("content://com.my.mailbox.content/" + TABLE_NAME);
    }

    public static MailThreadRepresentation fromCursor(Cursor cursor) {
        return new MailThreadRepresentation(cursor);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put(COL_MESSAGES_COUNT, mMessagesCount);
        return values;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }
}
