/*
 * Two ThumbnailQuery forms over the media store's thumbnail tables, one for images and one for
 * videos. Each looks up the rows of the given media id with the mini kind and asks for the data
 * column alone, which makes the stored thumbnail's path the cursor's first column.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * The media store's mini thumbnails of images and of videos.
 */
public class ThumbnailQueries {

    private ThumbnailQueries() {
    }

    public static class ImageThumbnailQuery implements ThumbnailQuery {
        private final ContentResolver mResolver;

        public ImageThumbnailQuery(ContentResolver resolver) {
            mResolver = resolver;
        }

        @Override
        public Cursor query(long id) {
            // The id and the kind fill the two placeholders in that order; no sort order is given,
            // so when several rows match, their order is up to the provider.
            return mResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Thumbnails.DATA},
                    MediaStore.Images.Thumbnails.IMAGE_ID + " = ? AND " + MediaStore.Images.Thumbnails.KIND + " = ?",
                    new String[]{String.valueOf(id), String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND)}, null);
        }
    }

    public static class VideoThumbnailQuery implements ThumbnailQuery {
        private final ContentResolver mResolver;

        public VideoThumbnailQuery(ContentResolver resolver) {
            mResolver = resolver;
        }

        @Override
        public Cursor query(long id) {
            return mResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Thumbnails.DATA},
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = ? AND " + MediaStore.Video.Thumbnails.KIND + " = ?",
                    new String[]{String.valueOf(id), String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND)}, null);
        }
    }
}
