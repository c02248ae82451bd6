/*
 * An image view that builds its own matrix. initialize switches it to matrix scaling, and
 * updateMatrix recomputes the matrix whenever the drawable or the view's frame changes.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.pelraro.filemanager.drawable.ThumbnailDrawable;

/**
 * Shows a thumbnail turned by its orientation and scaled to fill the view, cropping the overflow
 * around the centre.
 */
public class CropCenterAndRotateImageView extends ImageView {

    public CropCenterAndRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize() {
        // Without matrix scaling, the matrix that updateMatrix sets is not used.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateMatrix();
        return changed;
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Returns early until the view is laid out and has a drawable with a size; setFrame calls
        // again once the view has its size.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int orientation = drawable instanceof ThumbnailDrawable ? ((ThumbnailDrawable) drawable).getOrientation() : 0;
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        boolean turned = orientation % 180 != 0;
        // At 90 or 270 degrees the sides swap. For example, a 200x100 bitmap at 90 in a 100x100
        // view gets a scale of max(100/100, 100/200) = 1, so the turned 100x200 image fills the
        // width and its height is cropped.
        float scale = Math.max(viewWidth / (turned ? height : width), viewHeight / (turned ? width : height));
        Matrix matrix = new Matrix();
        // Moving the bitmap's centre to the origin first makes the rotation and the scaling happen
        // about it; the last step moves it to the view's centre.
        matrix.postTranslate(-width / 2, -height / 2);
        matrix.postRotate(orientation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        setImageMatrix(matrix);
    }
}
