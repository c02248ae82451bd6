/*
 * Wraps a media query Cursor and reads the current row's columns by name. Callers step through
 * rows with moveToNext, then read the bucket, date, path, id, duration, size and orientation of
 * that row. Each column index is looked up once per name and kept in a map. That map belongs to
 * the current cursor, so setCursor clears it and closes the old cursor when a new one is swapped
 * in. Columns that may be absent (duration, width/height, orientation) fall back to a default when
 * their index is -1, while the other getters assume the column exists.
 */
package ru.pelraro.filemanager.cursor;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.resources.R;

public class ThumbnailCursor {

    /**
     * Shown in place of a null or empty bucket name; read once from resources in the constructor.
     */
    private final String defaultBucketName;
    private Cursor cursor;
    /**
     * Maps a column name to its index in the current cursor. A -1 for a column the cursor lacks is
     * stored too, so a missing column is not looked up again.
     */
    private Map<String, Integer> columnIndexCache;

    /**
     * Minimal ThumbnailDuration holding the raw value of the duration column.
     */
    private static class DurationValue implements Thumbnail.ThumbnailDuration {

        long duration;

        public DurationValue(long duration) {
            this.duration = duration;
        }
    }

    public ThumbnailCursor(Context context, @NonNull Cursor cursor) {
        defaultBucketName = context.getString(R.string.md_folder_camera);
        this.cursor = cursor;
        columnIndexCache = new HashMap<>();
    }

    /**
     * Passing the instance already held does nothing, which avoids closing the cursor still in
     * use. The cache is cleared before the old cursor is closed because indexes from one
     * projection need not match another.
     */
    public void setCursor(@NonNull Cursor cursor) {
        if (this.cursor != cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            clearCache();
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    private void clearCache() {
        columnIndexCache.clear();
    }

    public String getBucketName() {
        int columnIndex = getColumnIndex("bucket_display_name");
        String name = cursor.getString(columnIndex);
        return TextUtils.isEmpty(name) ? defaultBucketName : name;
    }

    public long getDateModified() {
        return cursor.getLong(getColumnIndex("date_modified"));
    }

    public String getDataPath() {
        return cursor.getString(getColumnIndex("_data"));
    }

    public long getId() {
        return cursor.getLong(getColumnIndex("_id"));
    }

    public long getBucketId() {
        return cursor.getLong(getColumnIndex("bucket_id"));
    }

    @Nullable
    public Thumbnail.ThumbnailDuration getDuration() {
        // Gives a duration of 0 when the cursor has no duration column, and always returns an
        // object, never null.
        int columnIndex = getColumnIndex("duration");
        long duration = 0;
        if (columnIndex != -1) {
            duration = cursor.getLong(columnIndex);
        }
        return new DurationValue(duration);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Nullable
    public android.graphics.Point getSize() {
        final int widthColumnIndex = getColumnIndex("width");
        final int heightColumnIndex = getColumnIndex("height");
        android.graphics.Point size = null;
        // Both columns must exist; otherwise the result is null rather than a half-filled size.
        if (widthColumnIndex != -1 && heightColumnIndex != -1) {
            final int width = cursor.getInt(widthColumnIndex);
            final int height = cursor.getInt(heightColumnIndex);
            size = new android.graphics.Point(width, height);
        }
        return size;
    }

    public int getOrientation() {
        int columnIndex = getColumnIndex("orientation");
        int result = 0;
        if (columnIndex != -1) {
            result = cursor.getInt(columnIndex);
        }
        return result;
    }

    /**
     * A row counts as valid only when it has a file path and a non-negative modification date.
     */
    public boolean isValid() {
        return getDataPath() != null && getDateModified() >= 0;
    }

    public boolean moveToNext() {
        return cursor != null && cursor.moveToNext();
    }

    public void close() {
        clearCache();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Cursor.getColumnIndex returns -1 for an unknown name. That -1 is cached as well, and
     * getDuration, getSize and getOrientation test for it.
     */
    private int getColumnIndex(String columnName) {
        Integer index = columnIndexCache.get(columnName);
        if (index == null) {
            index = cursor.getColumnIndex(columnName);
            columnIndexCache.put(columnName, index);
        }
        return index;
    }

    /**
     * Reports 0 when there is no cursor instead of failing.
     */
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }
}
