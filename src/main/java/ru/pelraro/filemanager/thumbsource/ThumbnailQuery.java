package ru.pelraro.filemanager.thumbsource;

import android.database.Cursor;

/**
 * Finds the stored thumbnail of one media item; the path is the cursor's first column.
 */
public interface ThumbnailQuery {
    Cursor query(long id);
}
