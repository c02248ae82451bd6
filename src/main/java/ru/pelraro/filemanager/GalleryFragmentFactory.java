/*
 * Creates a media page, flags it as the root folder and gives it the folder to show, taken from
 * the params.
 */
package ru.pelraro.filemanager;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.Collections;

/**
 * Builds the gallery's root page from its params.
 */
public class GalleryFragmentFactory {

    private GalleryFragmentFactory() {
    }

    /**
     * Null params show all media, without a folder name.
     */
    public static GalleryBaseFragment createGalleryFragment(@Nullable GalleryBaseFragment.GalleryParams params) {
        GalleryMediaFragment fragment = new GalleryMediaFragment();
        Bundle args = new Bundle();
        // Same key as GalleryActivity.EXTRA_PARAMS, so the params travel on in the page's
        // arguments.
        args.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", params);
        // isRootFolder reads this flag; without it, back on this page would navigate within it
        // instead of closing the gallery.
        args.putBoolean(GalleryBaseFragment.ARG_ROOT_FOLDER, true);
        fragment.setArguments(args);
        fragment.setFolder(params != null
                ? new GalleryMediaFragment.FolderData(params.getFolderName(), params.getBucketIds())
                : new GalleryMediaFragment.FolderData(null, Collections.<Long>emptyList()));
        return fragment;
    }
}
