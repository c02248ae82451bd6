/*
 * Holds the fields a mail row and a thread row have in common and converts them both ways: the
 * Cursor constructor reads one row by column name, and toContentValues writes the same columns
 * back. Subclasses call both and add their own columns, so the shared column names here must match
 * each subclass's CREATE_TABLE. Id and account are fixed at construction; the rest change through
 * setters.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentValues;
import android.database.Cursor;

import ru.pelraro.mailbox.cmd.ReadMarkable;

/**
 * What a mail and a thread share as a row of a list: id, account, folder, sender, subject, date
 * and the marks, with their columns.
 */
public abstract class MailListItem implements MailItem<String>, ReadMarkable {

    public static final String COL_ID = "id";
    public static final String COL_ACCOUNT = "account";
    public static final String COL_FOLDER_ID = "folder_id";
    public static final String COL_FROM = "from_addr";
    public static final String COL_SUBJECT = "subject";
    public static final String COL_DATE = "date";
    public static final String COL_UNREAD = "unread";
    public static final String COL_FLAGGED = "flagged";

    private final String mId;
    private final String mAccount;
    private long mFolderId;
    private String mFrom;
    private String mSubject;
    private long mDate;
    private boolean mUnread;
    private boolean mFlagged;

    protected MailListItem(String id, String account) {
        mId = id;
        mAccount = account;
    }

    protected MailListItem(Cursor cursor) {
        // Columns are looked up by name, so the cursor's projection must include every column read
        // here, or getColumnIndexOrThrow throws IllegalArgumentException.
        this(cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)), cursor.getString(cursor.getColumnIndexOrThrow(COL_ACCOUNT)));
        mFolderId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_FOLDER_ID));
        mFrom = cursor.getString(cursor.getColumnIndexOrThrow(COL_FROM));
        mSubject = cursor.getString(cursor.getColumnIndexOrThrow(COL_SUBJECT));
        mDate = cursor.getLong(cursor.getColumnIndexOrThrow(COL_DATE));
        // Marks are stored as INTEGER; any nonzero value reads as true, so 1 and 2 both give
        // unread.
        mUnread = cursor.getInt(cursor.getColumnIndexOrThrow(COL_UNREAD)) != 0;
        mFlagged = cursor.getInt(cursor.getColumnIndexOrThrow(COL_FLAGGED)) != 0;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, mId);
        values.put(COL_ACCOUNT, mAccount);
        values.put(COL_FOLDER_ID, mFolderId);
        values.put(COL_FROM, mFrom);
        values.put(COL_SUBJECT, mSubject);
        values.put(COL_DATE, mDate);
        // The booleans are bound to SQLite as 1 or 0, which the Cursor constructor turns back into
        // true or false.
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

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setSubject(String subject) {
        mSubject = subject;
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

    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }
}
