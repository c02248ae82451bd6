/*
 * Maps the first path segment of a content URI to a table of the mail database, then runs queries,
 * inserts, updates and deletes on that table. All of them go through one SQLite helper made in
 * onCreate. Every call goes through getTable first, so an unknown table fails with
 * IllegalArgumentException before the database is touched. Writes notify the request URI, and
 * query registers its cursor on that same URI, so open cursors learn of changes made through the
 * provider. Other code in the process can reach the helper directly through getDataBaseHelper.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the mail database: content://com.my.mailbox.content/&lt;table&gt; answers the rows of that
 * table (SqliteHelper's entities). Changes are announced on the table's URI.
 */
public class MailContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.my.mailbox.content";

    private SqliteHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SqliteHelper(getContext(), SqliteHelper.DATABASE_NAME);
        return true;
    }

    /**
     * The helper of the provider registered under the authority.
     */
    public static SQLiteOpenHelper getDataBaseHelper(Context context, String authority) {
        // Reaches the provider object itself through a client, since getLocalContentProvider gives
        // the provider instance when it lives in the calling process; the client is released in
        // finally, while the returned helper stays owned by the provider.
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(authority);
        if (client == null) {
            throw new IllegalStateException("No provider for " + authority);
        }
        try {
            return ((MailContentProvider) client.getLocalContentProvider()).mHelper;
        } finally {
            client.release();
        }
    }

    private static String getTable(Uri uri) {
        // Only the first path segment counts: for .../mail_message/abc the table is mail_message
        // and the rest is ignored. A URI with no segments gives null, matches no entity and
        // reaches the exception.
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        for (SqliteHelper.Entity entity : SqliteHelper.getEntities()) {
            if (entity.getTableName().equals(table)) {
                return table;
            }
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises SQLException on a failed insert, such as a second row with a taken
        // UNIQUE key; the new row id is appended, so id 42 gives .../mail_message/42.
        long id = mHelper.getWritableDatabase().insertOrThrow(getTable(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Notifies even when count is 0, so observers may reload after a write that changed
        // nothing.
        int count = mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
