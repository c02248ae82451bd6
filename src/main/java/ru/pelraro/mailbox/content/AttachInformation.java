/*
 * Maps an attachment of a queued message to and from rows of attach_info. fromCursor rebuilds an
 * object from a row, and toContentValues gives the values to write. The four-argument constructor
 * fills only the file fields; the row id and message id come later, through setId and setMessageId
 * or through fromCursor. Equality looks only at the file, so the same file matches whatever
 * message it belongs to.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * A file attached to a queued message: where it lies on the device, and the message (by its unique
 * id) it belongs to.
 */
public class AttachInformation implements Serializable {

    public static final String TABLE_NAME = "attach_info";
    public static final String COL_ID = "_id";
    public static final String COL_MESSAGE_ID = "message_id";
    public static final String COL_NAME = "name";
    public static final String COL_URI = "uri";
    public static final String COL_SIZE = "size";
    public static final String COL_CONTENT_TYPE = "content_type";
    /**
     * message_id and uri are NOT NULL, so setMessageId must be called and the uri must be set
     * before the values are inserted.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_MESSAGE_ID + " TEXT NOT NULL, " + COL_NAME + " TEXT, " + COL_URI + " TEXT NOT NULL, "
            + COL_SIZE + " INTEGER, " + COL_CONTENT_TYPE + " TEXT)";

    private long mId;
    private String mMessageId;
    private String mName;
    private String mUri;
    private long mSize;
    private String mContentType;

    public AttachInformation() {
    }

    public AttachInformation(String name, String uri, long size, String contentType) {
        mName = name;
        mUri = uri;
        mSize = size;
        mContentType = contentType;
    }

    public static AttachInformation fromCursor(Cursor cursor) {
        AttachInformation info = new AttachInformation(cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_URI)),
                cursor.getLong(cursor.getColumnIndexOrThrow(COL_SIZE)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTENT_TYPE)));
        info.mId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
        info.mMessageId = cursor.getString(cursor.getColumnIndexOrThrow(COL_MESSAGE_ID));
        return info;
    }

    /**
     * _id is left out, so an insert gets its id from AUTOINCREMENT; setId records it afterwards if
     * the object is reused.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COL_MESSAGE_ID, mMessageId);
        values.put(COL_NAME, mName);
        values.put(COL_URI, mUri);
        values.put(COL_SIZE, mSize);
        values.put(COL_CONTENT_TYPE, mContentType);
        return values;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getName() {
        return mName;
    }

    public String getUri() {
        return mUri;
    }

    public long getSize() {
        return mSize;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * Row id, message id and content type are ignored: one file attached to two messages compares
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttachInformation that = (AttachInformation) o;
        return mSize == that.mSize
                && (mName != null ? mName.equals(that.mName) : that.mName == null)
                && (mUri != null ? mUri.equals(that.mUri) : that.mUri == null);
    }

    @Override
    public int hashCode() {
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mUri != null ? mUri.hashCode() : 0);
        // Folds the 64-bit size into an int: size 2^32+5 gives (2^32+5) ^ 1 = 2^32+4, which
        // truncates to 4.
        result = 31 * result + (int) (mSize ^ (mSize >>> 32));
        return result;
    }
}
