package ru.pelraro.filemanager.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;

/**
 * A decoded thumbnail with the rotation, in degrees, it is shown with.
 */
public class ThumbnailDrawable extends BitmapDrawable {
    private final int mOrientation;

    public ThumbnailDrawable(Resources res, @Nullable Bitmap bitmap, int orientation) {
        super(res, bitmap);
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }
}
