// Stand-in for the host's media provider (authority "media"), which Robolectric lacks. scan(folder)
// reads a folder of real files into in-memory SQLite tables: images and videos (bucket = parent
// folder) and their thumbnails, which are files "<dir>/.thumbnails/<file name>.jpg" when present.
// It answers the image, video and thumbnail queries, and opens thumbnails for
// MediaStore.*.Thumbnails.getThumbnail (the thumbnail file, else the image itself).
// Register it with Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY).
package stub.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class MediaProviderStub extends ContentProvider {

    private static final String IMAGES = "images";
    private static final String VIDEO = "video";
    private static final String IMAGE_THUMBS = "image_thumbs";
    private static final String VIDEO_THUMBS = "video_thumbs";

    private SQLiteDatabase mDb;
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        String media = " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, bucket_id INTEGER, "
                + "bucket_display_name TEXT, date_modified INTEGER, width INTEGER, height INTEGER, orientation INTEGER";
        mDb.execSQL("CREATE TABLE " + IMAGES + media + ")");
        mDb.execSQL("CREATE TABLE " + VIDEO + media + ", duration INTEGER)");
        mDb.execSQL("CREATE TABLE " + IMAGE_THUMBS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER, kind INTEGER)");
        mDb.execSQL("CREATE TABLE " + VIDEO_THUMBS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, video_id INTEGER, kind INTEGER)");
        return true;
    }

    /**
     * Adds every image and video under folder (hidden folders skipped), telling observers of each
     * new item's own uri, as the host does.
     */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file);
            } else {
                addFile(file);
            }
        }
    }

    private void addFile(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        boolean image = ext.matches("jpe?g|png|gif|bmp|webp");
        if (!image && !ext.matches("mp4|3gp|webm|mkv")) {
            return;
        }
        long id = mNextId++;
        File dir = file.getParentFile();
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        // Mime types are built from the extension, so 3gp and mkv files get video/3gp and
        // video/mkv in this stub, where the host's media provider reports video/3gpp and
        // video/x-matroska.
        row.put("mime_type", (image ? "image/" : "video/") + ext.replace("jpg", "jpeg"));
        // The host's bucket id is the hash of the lower-cased folder path.
        row.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.US).hashCode());
        row.put("bucket_display_name", dir.getName());
        row.put("date_modified", file.lastModified() / 1000);
        if (image) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            row.put("width", bounds.outWidth);
            row.put("height", bounds.outHeight);
            row.put("orientation", readOrientation(file));
            mDb.insert(IMAGES, null, row);
            getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null);
        } else {
            // Video frames and lengths can't be read here: size and duration stay 0.
            row.put("width", 0);
            row.put("height", 0);
            row.put("orientation", 0);
            row.put("duration", 0);
            mDb.insert(VIDEO, null, row);
            getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null);
        }
        File thumb = new File(new File(dir, ".thumbnails"), file.getName() + ".jpg");
        if (thumb.isFile()) {
            ContentValues thumbRow = new ContentValues();
            thumbRow.put("_data", thumb.getAbsolutePath());
            thumbRow.put(image ? "image_id" : "video_id", id);
            thumbRow.put("kind", MediaStore.Images.Thumbnails.MINI_KIND);
            mDb.insert(image ? IMAGE_THUMBS : VIDEO_THUMBS, null, thumbRow);
        }
    }

    private static int readOrientation(File file) {
        try {
            int tag = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (tag) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = tableOf(uri);
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = "_id=?" + (selection != null ? " AND (" + selection + ")" : "");
            String[] args = new String[1 + (selectionArgs != null ? selectionArgs.length : 0)];
            args[0] = uri.getLastPathSegment();
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        Cursor cursor = mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * What ContentResolver.loadThumbnail opens: the media's thumbnail file, or an image itself.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String table = tableOf(uri);
        long id = ContentUris.parseId(uri);
        String thumbs = IMAGES.equals(table) ? IMAGE_THUMBS : VIDEO_THUMBS;
        String path = firstString("SELECT _data FROM " + thumbs + " WHERE " + (IMAGES.equals(table) ? "image_id" : "video_id") + " = ?", id);
        if (path == null && IMAGES.equals(table)) {
            path = firstString("SELECT _data FROM " + IMAGES + " WHERE _id = ?", id);
        }
        if (path == null) {
            throw new FileNotFoundException("no thumbnail for " + uri);
        }
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private String firstString(String sql, long id) {
        Cursor cursor = mDb.rawQuery(sql, new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static String tableOf(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/external/images/media")) {
            return IMAGES;
        } else if (path.startsWith("/external/video/media")) {
            return VIDEO;
        } else if (path.startsWith("/external/images/thumbnails")) {
            return IMAGE_THUMBS;
        } else if (path.startsWith("/external/video/thumbnails")) {
            return VIDEO_THUMBS;
        }
        throw new IllegalArgumentException("Unknown media uri " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri in this stub, unlike the host's media provider, which reports a
        // collection or item mime type for its uris.
        return null;
    }

    /**
     * Inserts, deletes and updates throw in this stub, unlike the host's media provider, which
     * accepts them; rows come only from scan().
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
