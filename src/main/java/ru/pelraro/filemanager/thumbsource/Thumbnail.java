package ru.pelraro.filemanager.thumbsource;

import android.graphics.Point;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * One image or video of the media store. A video has a duration, an image has none.
 */
public class Thumbnail {

    /**
     * The length of a video.
     */
    public interface ThumbnailDuration {
    }

    private final long mId;
    private final File mFile;
    @Nullable
    private final ThumbnailDuration mDuration;
    @Nullable
    private final Point mSize;
    private final int mOrientation;
    final long mDateModified;

    Thumbnail(long id, File file, @Nullable ThumbnailDuration duration, @Nullable Point size, int orientation, long dateModified) {
        mId = id;
        mFile = file;
        mDuration = duration;
        mSize = size;
        mOrientation = orientation;
        mDateModified = dateModified;
    }

    /**
     * The media store id, which its thumbnails are looked up by.
     */
    public long getId() {
        return mId;
    }

    /**
     * The media store id, which the selection tells items apart by; images and videos share one id space.
     */
    public long getMediaId() {
        return mId;
    }

    public File getFile() {
        return mFile;
    }

    @Nullable
    public ThumbnailDuration getDuration() {
        return mDuration;
    }

    /**
     * Videos carry a badge (their duration); images none.
     */
    @Nullable
    public ThumbnailDuration getBadge() {
        return mDuration;
    }

    @Nullable
    public Point getSize() {
        return mSize;
    }

    public int getOrientation() {
        return mOrientation;
    }
}
