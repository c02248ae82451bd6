/*
 * Records a selected media item as its media id plus file path. Equality and hashing use the id
 * alone, so records with the same id but different paths count as the same selection.
 */
package ru.pelraro.filemanager;

import java.io.Serializable;

import ru.pelraro.filemanager.thumbsource.Thumbnail;

public class SelectedFileInfo implements Serializable {
    private final long mId;
    private final String mFilePath;

    SelectedFileInfo(final long id, final String filePath) {
        mId = id;
        mFilePath = filePath;
    }

    public static SelectedFileInfo fromThumbnail(Thumbnail thumbnail) {
        return new SelectedFileInfo(thumbnail.getMediaId(), thumbnail.getFile().getPath());
    }

    public long getId() {
        return mId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelectedFileInfo that = (SelectedFileInfo) o;
        return (mId == that.mId);
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id together, as Long.hashCode does; for example,
        // id 5 hashes to 5.
        return (int)(mId ^ (mId >>> 32));
    }
}
