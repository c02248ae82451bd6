// Stand-in for the host's system contacts provider (authority "com.android.contacts"), which
// Robolectric lacks. It keeps the e-mail rows it is given through insert() in an in-memory SQLite
// table and answers queries on ContactsContract.CommonDataKinds.Email.CONTENT_URI from them.
// Register it with Robolectric.setupContentProvider(SystemContactsProvider.class, ContactsContract.AUTHORITY).
package stub.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;

public class SystemContactsProvider extends ContentProvider {

    private static final String TABLE = "emails";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (" + Email._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Email.DISPLAY_NAME + " TEXT, " + Email.ADDRESS + " TEXT, " + Email.MIMETYPE + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Takes the display name and address of one e-mail row (Email.DISPLAY_NAME, Email.ADDRESS).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        ContentValues row = new ContentValues(values);
        row.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        return Uri.withAppendedPath(uri, String.valueOf(mDb.insert(TABLE, null, row)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        return mDb.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        return mDb.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return Email.CONTENT_TYPE;
    }

    private static void checkUri(Uri uri) {
        if (!uri.toString().startsWith(Email.CONTENT_URI.toString())) {
            throw new IllegalArgumentException("Only e-mail data is served: " + uri);
        }
    }
}
