/*
 * Reads the image table and then the video table of the media store, each filtered to the given
 * buckets when there are ids, and turns each valid row into a Thumbnail. queryAll gathers both
 * kinds in one list and sorts it by modification date, newest first. The optional listener hears
 * of each item as its row is read, before the sort.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.filemanager.cursor.ThumbnailCursor;

/**
 * The images and videos of some media buckets (all of them when no ids are given), newest first.
 */
public class ThumbnailSource {

    /**
     * Told of each item as it is read, with the name of its bucket.
     */
    public interface Listener {
        void onThumbnailQueried(Thumbnail thumbnail, String bucketName);
    }

    private final Context mContext;
    @Nullable
    private final Collection<Long> mBucketIds;

    public ThumbnailSource(Context context, @Nullable Collection<Long> bucketIds) {
        // The application context is kept, so the source does not hold on to the screen that made
        // it.
        mContext = context.getApplicationContext();
        mBucketIds = bucketIds;
    }

    public List<Thumbnail> queryAll() {
        return queryAll(null);
    }

    public List<Thumbnail> queryAll(@Nullable Listener listener) {
        List<Thumbnail> result = new ArrayList<>();
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, result, listener);
        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, result, listener);
        Collections.sort(result, new Comparator<Thumbnail>() {
            @Override
            public int compare(Thumbnail t1, Thumbnail t2) {
                // Returning 1 when t1 is older puts it after t2, so dates 5 and 9 sort as 9, 5.
                // Collections.sort is stable, so on equal dates images stay ahead of videos.
                return t1.mDateModified < t2.mDateModified ? 1 : (t1.mDateModified == t2.mDateModified ? 0 : -1);
            }
        });
        return result;
    }

    private void query(Uri uri, boolean video, List<Thumbnail> result, @Nullable Listener listener) {
        String selection = null;
        String[] args = null;
        // A null or empty collection leaves the query unfiltered. Ids 3 and 7 give the selection
        // bucket_id IN (?,?) with the arguments "3" and "7".
        if (mBucketIds != null && !mBucketIds.isEmpty()) {
            args = new String[mBucketIds.size()];
            int i = 0;
            for (Long id : mBucketIds) {
                args[i++] = String.valueOf(id);
            }
            selection = MediaStore.MediaColumns.BUCKET_ID + " IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
        }
        Cursor cursor = mContext.getContentResolver().query(uri, null, selection, args, null);
        // A null cursor skips this kind of media and keeps what the other query found.
        if (cursor == null) {
            return;
        }
        ThumbnailCursor thumbnails = new ThumbnailCursor(mContext, cursor);
        try {
            while (thumbnails.moveToNext()) {
                // Rows for which isValid is false reach neither the list nor the listener; only
                // videos get a duration.
                if (thumbnails.isValid()) {
                    Thumbnail thumbnail = new Thumbnail(thumbnails.getId(), new File(thumbnails.getDataPath()),
                            video ? thumbnails.getDuration() : null, thumbnails.getSize(),
                            thumbnails.getOrientation(), thumbnails.getDateModified());
                    result.add(thumbnail);
                    if (listener != null) {
                        listener.onThumbnailQueried(thumbnail, thumbnails.getBucketName());
                    }
                }
            }
        } finally {
            thumbnails.close();
        }
    }
}
