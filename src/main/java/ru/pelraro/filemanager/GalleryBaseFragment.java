package ru.pelraro.filemanager;

import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A page of the gallery. The page the gallery starts with is its root folder; the others are
 * shown over it.
 */
public abstract class GalleryBaseFragment extends Fragment {

    static final String ARG_ROOT_FOLDER = "root_folder";

    protected GalleryParams galleryParams;

    public abstract void navigateBack();

    /**
     * Selects every shown item, or clears them all if all are already selected.
     */
    public abstract void toggleSelection();

    public boolean isRootFolder() {
        return getArguments() != null && getArguments().getBoolean(ARG_ROOT_FOLDER);
    }

    /**
     * What the gallery shows: a folder's name and media bucket ids (no ids: all media).
     */
    public static class GalleryParams implements Serializable {
        private final String mFolderName;
        private final List<Long> mBucketIds;

        public GalleryParams(String folderName, Collection<Long> bucketIds) {
            mFolderName = folderName;
            mBucketIds = new ArrayList<>(bucketIds);
        }

        public String getFolderName() {
            return mFolderName;
        }

        public List<Long> getBucketIds() {
            return mBucketIds;
        }
    }
}
