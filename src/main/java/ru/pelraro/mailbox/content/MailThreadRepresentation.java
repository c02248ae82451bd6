package ru.pelraro.mailbox.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.ReadMarkable;

/**
 * A thread as a folder's list shows it: one row of the thread table per thread and folder.
 */
public class MailThreadRepresentation implements MailItem<String>, ReadMarkable {

    public static final String TABLE_NAME = "mail_thread";
    public static final String COL_ID = "id";
    public static final String COL_ACCOUNT = "account";
    public static final String COL_FOLDER_ID = "folder_id";
    public static final String COL_SUBJECT = "subject";
    public static final String COL_FROM = "from_addr";
    public static final String COL_DATE = "date";
    public static final String COL_MESSAGES_COUNT = "messages_count";
    public static final String COL_UNREAD = "unread";
    public static final String COL_FLAGGED = "flagged";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_ID + " TEXT NOT NULL, " + COL_ACCOUNT + " TEXT NOT NULL, " + COL_FOLDER_ID + " INTEGER, "
            + COL_SUBJECT + " TEXT, " + COL_FROM + " TEXT, " + COL_DATE + " INTEGER, " + COL_MESSAGES_COUNT + " INTEGER, "
            + COL_UNREAD + " INTEGER, " + COL_FLAGGED + " INTEGER, UNIQUE (" + COL_ID + ", " + COL_ACCOUNT + ", " + COL_FOLDER_ID + "))";

    private final String mId;
    private final String mAccount;
    private long mFolderId;
    private String mSubject;
    private String mFrom;
    private long mDate;
    private int mMessagesCount;
    private boolean mUnread;
    private boolean mFlagged;

    public MailThreadRepresentation(String id, String account) {
        mId = id;
        mAccount = account;
    }

    public static Uri getContentUri() {
        return Uri.parse("content://com.my.mailbox.content/" + TABLE_NAME);
    }

    public static MailThreadRepresentation fromCursor(Cursor cursor) {
        MailThreadRepresentation thread = new MailThreadRepresentation(cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_ACCOUNT)));
        thread.mFolderId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_FOLDER_ID));
        thread.mSubject = cursor.getString(cursor.getColumnIndexOrThrow(COL_SUBJECT));
        thread.mFrom = cursor.getString(cursor.getColumnIndexOrThrow(COL_FROM));
        thread.mDate = cursor.getLong(cursor.getColumnIndexOrThrow(COL_DATE));
        thread.mMessagesCount = cursor.getInt(cursor.getColumnIndexOrThrow(COL_MESSAGES_COUNT));
        thread.mUnread = cursor.getInt(cursor.getColumnIndexOrThrow(COL_UNREAD)) != 0;
        thread.mFlagged = cursor.getInt(cursor.getColumnIndexOrThrow(COL_FLAGGED)) != 0;
        return thread;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, mId);
        values.put(COL_ACCOUNT, mAccount);
        values.put(COL_FOLDER_ID, mFolderId);
        values.put(COL_SUBJECT, mSubject);
        values.put(COL_FROM, mFrom);
        values.put(COL_DATE, mDate);
        values.put(COL_MESSAGES_COUNT, mMessagesCount);
        values.put(COL_UNREAD, mUnread);
        values.put(COL_FLAGGED, mFlagged);
        return values;
    }

    @Override
    public String getId() {
        return mId;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    @Override
    public String getReadMarkableFieldName() {
        return COL_UNREAD;
    }

    @Override
    public boolean isUnread() {
        return mUnread;
    }

    @Override
    public void setUnread(boolean unread) {
        mUnread = unread;
    }

    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }
}
