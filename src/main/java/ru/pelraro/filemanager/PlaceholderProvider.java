package ru.pelraro.filemanager;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.thumbsource.Thumbnail;

/**
 * Puts a loaded thumbnail into its cell in place of the placeholder; a cell whose thumbnail could
 * not be decoded shows the placeholder.
 */
public class PlaceholderProvider implements AsyncThumbnailLoader.ThumbnailCallback<ImageView> {

    /**
     * The placeholder a cell shows while its thumbnail loads.
     */
    public static class Config {
        private final int mColor;

        public Config(int color) {
            mColor = color;
        }

        public Drawable getDrawable() {
            return new ColorDrawable(mColor);
        }
    }

    private final Config mConfig;

    public PlaceholderProvider(Config config) {
        mConfig = config;
    }

    @Override
    public void onThumbnailLoaded(@Nullable BitmapDrawable drawable, Thumbnail thumbnail, ImageView view) {
        if (drawable != null && drawable.getBitmap() != null) {
            view.setImageDrawable(drawable);
            view.setBackgroundDrawable(null);
        } else {
            view.setBackgroundDrawable(mConfig.getDrawable());
        }
    }
}
