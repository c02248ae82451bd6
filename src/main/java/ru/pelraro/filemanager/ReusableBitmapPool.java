/*
 * An LruCache maps media ids to thumbnails, sized by each bitmap's allocated bytes. Each entry it
 * drops whose bitmap is mutable goes into a set of soft references, and getReusableBitmap later
 * takes one out to decode into. Both paths lock that set, so adding and taking out do not
 * interleave.
 */
package ru.pelraro.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.pelraro.filemanager.drawable.ThumbnailDrawable;

/**
 * Keeps decoded thumbnails by media id up to a byte budget. Mutable bitmaps that drop out are kept
 * softly, to be decoded into again (BitmapFactory.Options.inBitmap).
 */
public class ReusableBitmapPool {

    private final LruCache<Long, ThumbnailDrawable> mCache;
    private final Set<SoftReference<Bitmap>> mReusable = new HashSet<>();

    public ReusableBitmapPool(int maxBytes) {
        mCache = new LruCache<Long, ThumbnailDrawable>(maxBytes) {
            @Override
            protected int sizeOf(Long key, ThumbnailDrawable value) {
                // Counting bytes makes the constructor's maxBytes a byte budget rather than an
                // entry count.
                return value.getBitmap().getAllocationByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, Long key, ThumbnailDrawable oldValue, ThumbnailDrawable newValue) {
                if (oldValue.getBitmap().isMutable()) {
                    synchronized (mReusable) {
                        mReusable.add(new SoftReference<>(oldValue.getBitmap()));
                    }
                }
            }
        };
    }

    @Nullable
    public BitmapDrawable getDrawable(long id) {
        return mCache.get(id);
    }

    public void put(long id, ThumbnailDrawable drawable) {
        mCache.put(id, drawable);
    }

    /**
     * Takes out a kept bitmap big enough for the decode the options describe (their bounds and sample size).
     */
    @Nullable
    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        // A sample size below 1 counts as 1, which also keeps the divisions below from dividing by
        // zero.
        int sampleSize = Math.max(1, options.inSampleSize);
        // Counts four bytes a pixel. For example, 4000x3000 bounds at sample size 8 need 500*375*4
        // = 750000 bytes. The long cast makes the multiplications run in long.
        long needed = (long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) * 4;
        synchronized (mReusable) {
            Iterator<SoftReference<Bitmap>> it = mReusable.iterator();
            while (it.hasNext()) {
                Bitmap bitmap = it.next().get();
                // References the collector cleared and bitmaps already recycled are dropped during
                // the scan.
                if (bitmap == null || bitmap.isRecycled()) {
                    it.remove();
                } else if (bitmap.getAllocationByteCount() >= needed) {
                    it.remove();
                    return bitmap;
                }
            }
        }
        return null;
    }
}
