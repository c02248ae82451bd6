package ru.pelraro.mailbox.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.ReadMarkable;

/**
 * A mail as the lists show it: its headers and flags, one row of the mail table.
 */
public class MailMessage implements MailItem<String>, ReadMarkable {

    public static final String TABLE_NAME = "mail_message";
    public static final String COL_ID = "id";
    public static final String COL_ACCOUNT = "account";
    public static final String COL_FOLDER_ID = "folder_id";
    public static final String COL_FROM = "from_addr";
    public static final String COL_TO = "to_addr";
    public static final String COL_SUBJECT = "subject";
    public static final String COL_SNIPPET = "snippet";
    public static final String COL_DATE = "date";
    public static final String COL_UNREAD = "unread";
    public static final String COL_FLAGGED = "flagged";
    public static final String COL_FORWARDED = "forwarded";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_ID + " TEXT NOT NULL, " + COL_ACCOUNT + " TEXT NOT NULL, " + COL_FOLDER_ID + " INTEGER, "
            + COL_FROM + " TEXT, " + COL_TO + " TEXT, " + COL_SUBJECT + " TEXT, " + COL_SNIPPET + " TEXT, "
            + COL_DATE + " INTEGER, " + COL_UNREAD + " INTEGER, " + COL_FLAGGED + " INTEGER, "
            + COL_FORWARDED + " INTEGER, UNIQUE (" + COL_ID + ", " + COL_ACCOUNT + "))";

    private String mId;
    private String mAccount;
    private long mFolderId;
    private String mFrom;
    private String mTo;
    private String mSubject;
    private String mSnippet;
    private long mDate;
    private boolean mUnread;
    private boolean mFlagged;
    private boolean mForwarded;
    // The search that found the mail, when a search loaded it; not stored in the row.
    private MailboxSearch mMailboxSearch;

    public MailMessage(String id, String account) {
        mId = id;
        mAccount = account;
    }

    public static Uri getContentUri() {
        return Uri.parse("content://com.my.mailbox.content/" + TABLE_NAME);
    }

    public static Uri getContentUri(String id) {
        return Uri.withAppendedPath(getContentUri(), id);
    }

    public static MailMessage fromCursor(Cursor cursor) {
        MailMessage message = new MailMessage(cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_ACCOUNT)));
        message.mFolderId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_FOLDER_ID));
        message.mFrom = cursor.getString(cursor.getColumnIndexOrThrow(COL_FROM));
        message.mTo = cursor.getString(cursor.getColumnIndexOrThrow(COL_TO));
        message.mSubject = cursor.getString(cursor.getColumnIndexOrThrow(COL_SUBJECT));
        message.mSnippet = cursor.getString(cursor.getColumnIndexOrThrow(COL_SNIPPET));
        message.mDate = cursor.getLong(cursor.getColumnIndexOrThrow(COL_DATE));
        message.mUnread = cursor.getInt(cursor.getColumnIndexOrThrow(COL_UNREAD)) != 0;
        message.mFlagged = cursor.getInt(cursor.getColumnIndexOrThrow(COL_FLAGGED)) != 0;
        message.mForwarded = cursor.getInt(cursor.getColumnIndexOrThrow(COL_FORWARDED)) != 0;
        return message;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, mId);
        values.put(COL_ACCOUNT, mAccount);
        values.put(COL_FOLDER_ID, mFolderId);
        values.put(COL_FROM, mFrom);
        values.put(COL_TO, mTo);
        values.put(COL_SUBJECT, mSubject);
        values.put(COL_SNIPPET, mSnippet);
        values.put(COL_DATE, mDate);
        values.put(COL_UNREAD, mUnread);
        values.put(COL_FLAGGED, mFlagged);
        values.put(COL_FORWARDED, mForwarded);
        return values;
    }

    @Override
    public String getId() {
        return mId;
    }

    public String getAccount() {
        return mAccount;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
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

    public boolean isFlagged() {
        return mFlagged;
    }

    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }

    public boolean isForwarded() {
        return mForwarded;
    }

    public void setForwarded(boolean forwarded) {
        mForwarded = forwarded;
    }

    public void setMailboxSearch(MailboxSearch mailboxSearch) {
        mMailboxSearch = mailboxSearch;
    }
}
