/*
 * Produces a thumbnail Bitmap for a media item, sized against a requested width and height and an
 * optional byte limit, and stores it in an optional ReusableBitmapPool. loadThumbnail picks IMAGE
 * or VIDEO by whether the thumbnail has a duration. It then looks up an existing system thumbnail
 * file through that kind's ThumbnailQuery and decodes the file if present. Otherwise it runs
 * SystemThumbnailGenerator and builds the bitmap from the item itself. The ThumbnailKind enum
 * holds the per-kind steps plus the shared sampling math. That math doubles the sample size until
 * the image fits the request, then until its estimated byte size fits maxSize.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

import ru.pelraro.filemanager.ReusableBitmapPool;
import ru.pelraro.filemanager.drawable.ThumbnailDrawable;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BitmapLoader")
public class BitmapLoader {

    private static final Log LOG = Log.getLog(BitmapLoader.class);
    /**
     * Static, so one generator is shared by every BitmapLoader.
     */
    private static final SystemThumbnailGenerator thumbnailGenerator = new SystemThumbnailGenerator();
    private final Context context;
    @Nullable
    private ReusableBitmapPool bitmapPool;

    public BitmapLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setBitmapPool(ReusableBitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Nullable
    public BitmapDrawable getCachedDrawable(Thumbnail thumbnail) {
        // With no pool set there is no cache, and every request decodes.
        return bitmapPool != null ? bitmapPool.getDrawable(thumbnail.getId()) : null;
    }

    @Nullable
    public Bitmap loadThumbnail(Thumbnail thumbnail, int reqWidth, int reqHeight, long maxSize) {
        Bitmap bitmap = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            // A non-null duration marks the item as video.
            final ThumbnailKind kind = (thumbnail.getDuration() != null)
                    ? ThumbnailKind.VIDEO : ThumbnailKind.IMAGE;
            String filePath = kind.queryThumbnailPath(contentResolver, thumbnail.getId());
            BitmapFactory.Options options;
            // queryThumbnailPath gives null for a missing, empty or zero-length file, so this
            // branch runs only for a readable system thumbnail.
            if (!TextUtils.isEmpty(filePath)) {
                options = kind.createBitmapOptionsFromThumbnail(filePath, reqWidth, reqHeight, maxSize, bitmapPool);
                // Large BMP files are skipped and the bitmap stays null; other formats always
                // pass.
                if (isUsable(options)) {
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                }
            } else {
                // Its result is not read; the options that follow come from the item's recorded
                // size or from the original file.
                generateSystemThumbnail(context, thumbnail);
                // A recorded size with both sides positive avoids reading the file just for its
                // bounds. Otherwise IMAGE reads the bounds from the original file, while VIDEO
                // gets plain options that its createThumbnail ignores.
                options = hasValidSize(thumbnail) ?
                        kind.createBitmapOptionsFromThumbnail(thumbnail.getSize(), reqWidth, reqHeight, maxSize, bitmapPool) :
                        kind.createBitmapOptionsFromSource(thumbnail.getFile().getPath(), reqWidth, reqHeight, maxSize, bitmapPool);
                bitmap = kind.createThumbnail(context, thumbnail, options, reqWidth, reqHeight, maxSize);
            }
            // Both branches end here, and a null bitmap is simply not cached.
            cacheBitmap(thumbnail, bitmap);
        } catch (Exception e) {
            // Any exception is logged, and the bitmap decoded so far, possibly null, is returned.
            LOG.d("error decoding bitmap", e);
        }
        return bitmap;
    }

    private void generateSystemThumbnail(Context context, Thumbnail thumbnail) {
        thumbnailGenerator.generate(context, thumbnail);
    }

    private boolean hasValidSize(Thumbnail thumbnail) {
        Point size = thumbnail.getSize();
        // Both dimensions must be positive; a null or zero size sends the caller to the
        // bounds-reading path.
        return size != null && size.x > 0 && size.y > 0;
    }

    private Bitmap cacheBitmap(Thumbnail thumbnail, @Nullable Bitmap bitmap) {
        if (bitmap != null && bitmapPool != null) {
            // Stored under the thumbnail id, the same key getCachedDrawable looks up.
            ThumbnailDrawable drawable = new ThumbnailDrawable(context.getResources(), bitmap, thumbnail.getOrientation());
            bitmapPool.put(thumbnail.getId(), drawable);
        }
        return bitmap;
    }

    public static boolean isUsable(BitmapFactory.Options options) {
        return isNotBmpType(options) || hasEnoughMemory(options);
    }

    private static boolean hasEnoughMemory(BitmapFactory.Options options) {
        // A quarter of the maximum heap, divided by 4 (the per-pixel factor estimateMemory also
        // uses), gives the pixel budget. With a 268435456-byte heap that is 67108864 / 4 =
        // 16777216 pixels. A 4000x3000 BMP (12000000 pixels) passes, and a 5000x4000 one
        // (20000000) does not.
        long memoryLimit = (long) (getMaxMemory() * 0.25f);
        return (memoryLimit / 4) >= ((long) options.outWidth * options.outHeight);
    }

    private static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    private static boolean isNotBmpType(BitmapFactory.Options options) {
        // outMimeType is filled only by a decode that read the file; options with it unset count
        // as non-BMP.
        return !"image/bmp".equals(options.outMimeType);
    }

    /**
     * Reads the orientation column for one image id, returning 0 when no row matches; the finally
     * block closes the cursor on both returns.
     */
    public static int getOrientation(ContentResolver contentResolver, long id) {
        Cursor cursor = null;
        try {
            cursor = MediaStore.Images.Media.query(contentResolver,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, MediaStore.MediaColumns._ID + "=" + id, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
            } else {
                return 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each constant supplies how to query, prepare decode options and create a bitmap for its
     * media type; the sampling helpers below are shared by both.
     */
    enum ThumbnailKind {
        IMAGE {
            @Override
            public Bitmap createThumbnail(Context context,
                                          Thumbnail thumbnail,
                                          BitmapFactory.Options options,
                                          int reqWidth,
                                          int reqHeight,
                                          long maxSize) {
                // The original file is decoded with the prepared options, and the elapsed
                // milliseconds are logged.
                long start = System.currentTimeMillis();
                Bitmap result = BitmapFactory.decodeFile(thumbnail.getFile().getPath(), options);
                long end = System.currentTimeMillis();
                LOG.i("decode speed " + (end - start));
                return result;
            }

            @Override
            ThumbnailQuery getThumbnailQuery(ContentResolver contentResolver) {
                return new ThumbnailQueries.ImageThumbnailQuery(contentResolver);
            }

            @Override
            public BitmapFactory.Options createBitmapOptionsFromSource(String filePath,
                                                                       int reqWidth,
                                                                       int reqHeight,
                                                                       long maxSize,
                                                                       ReusableBitmapPool bitmapPool) {
                // For images, the original file is read for its bounds exactly as a thumbnail file
                // is.
                return createBitmapOptionsFromThumbnail(filePath, reqWidth, reqHeight, maxSize, bitmapPool);
            }
        },
        VIDEO {

            @Nullable
            @Override
            Bitmap createThumbnail(Context context, Thumbnail thumbnail, BitmapFactory.Options options, int reqWidth, int reqHeight, long maxSize) {
                return decodeVideoFrame(context, thumbnail.getId(), reqWidth, reqHeight, maxSize);
            }

            @Override
            ThumbnailQuery getThumbnailQuery(ContentResolver contentResolver) {
                return new ThumbnailQueries.VideoThumbnailQuery(contentResolver);
            }

            @Override
            public BitmapFactory.Options createBitmapOptionsFromSource(String filePath,
                                                                       int reqWidth,
                                                                       int reqHeight,
                                                                       long maxSize,
                                                                       ReusableBitmapPool bitmapPool) {
                // Plain options are enough because VIDEO.createThumbnail never uses them.
                return new BitmapFactory.Options();
            }

            @Nullable
            private Bitmap decodeVideoFrame(Context context,
                                            long id,
                                            int reqWidth,
                                            int reqHeight,
                                            long maxSize) {
                Bitmap bmp;
                ContentResolver cr = context.getContentResolver();
                // Fetches the media store's MINI_KIND video thumbnail, which may be null, then
                // scales it with the same sampling math used for images.
                bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
                bmp = getScaledBitmap(reqWidth, reqHeight, maxSize, bmp);
                return bmp;
            }
        };

        @Nullable
        Bitmap getScaledBitmap(int reqWidth, int reqHeight, long maxSize, @Nullable Bitmap bitmap) {
            Bitmap result = null;
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                float inSampleSize = getInSampleSize(reqWidth, reqHeight, width, height, maxSize);
                // The frame is resized by the factor instead of being decoded at it. For example,
                // a 512x384 frame with a 100x100 request gets factor 4 and becomes 128x96.
                result = Bitmap.createScaledBitmap(bitmap,
                        Math.round(width / inSampleSize),
                        Math.round(height / inSampleSize),
                        true);
            }
            return result;
        }

        /**
         * Returns the first column of the kind's query for this id. It gives null when there is no
         * row, the value is empty, or the file is missing or zero-length, and the cursor is closed
         * in all cases.
         */
        private String queryThumbnailPath(ContentResolver contentResolver, long id) {
            String result = null;
            Cursor cursor = getThumbnailQuery(contentResolver).query(id);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                    if (TextUtils.isEmpty(result)) {
                        result = null;
                    } else {
                        File file = new File(result);
                        if (!file.exists() || file.length() <= 0) {
                            result = null;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        abstract Bitmap createThumbnail(Context context,
                                        Thumbnail thumbnail,
                                        BitmapFactory.Options options,
                                        int reqWidth,
                                        int reqHeight,
                                        long maxSize);

        abstract ThumbnailQuery getThumbnailQuery(ContentResolver contentResolver);

        public BitmapFactory.Options createBitmapOptionsFromThumbnail(String filePath,
                                                                      int reqWidth,
                                                                      int reqHeight,
                                                                      long maxSize,
                                                                      ReusableBitmapPool bitmapPool) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating
            // pixels. The flag is switched off afterwards so the same options drive the real
            // decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int height = options.outHeight;
            int width = options.outWidth;
            options.inSampleSize = getInSampleSize(reqWidth, reqHeight, width, height, maxSize);
            applyBitmapPool(options, bitmapPool);
            options.inJustDecodeBounds = false;
            return options;
        }

        public abstract BitmapFactory.Options createBitmapOptionsFromSource(String filePath,
                                                                            int reqWidth,
                                                                            int reqHeight,
                                                                            long maxSize,
                                                                            ReusableBitmapPool bitmapPool);

        public BitmapFactory.Options createBitmapOptionsFromThumbnail(Point size,
                                                                      int reqWidth,
                                                                      int reqHeight,
                                                                      long maxSize,
                                                                      ReusableBitmapPool bitmapPool) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = getInSampleSize(reqWidth, reqHeight, size.x, size.y, maxSize);
            // Copies the known size into outWidth and outHeight, as a bounds decode would, before
            // the pool sees the options; inJustDecodeBounds stays false.
            options.outWidth = size.x;
            options.outHeight = size.y;
            applyBitmapPool(options, bitmapPool);
            return options;
        }

        private void applyBitmapPool(BitmapFactory.Options options, ReusableBitmapPool bitmapPool) {
            if (bitmapPool != null) {
                // BitmapFactory reuses inBitmap only for mutable decodes, so inMutable is set
                // whenever a pool exists, even when no reusable bitmap is found.
                options.inMutable = true;
                Bitmap reusableBitmap = bitmapPool.getReusableBitmap(options);
                if (reusableBitmap != null) {
                    options.inBitmap = reusableBitmap;
                    LOG.d("inBitmap!!");
                }
            }
        }

        public int getInSampleSize(int reqWidth, int reqHeight, int originWidth, int originHeight, long maxSize) {
            int inSampleSize = 1;
            // Nothing is sampled when the source already fits. Otherwise the factor doubles while
            // both scaled sides are still at least the request, stopping at the first power of two
            // that takes one side below it. For example, 1000x800 with a 200x200 request goes 1,
            // 2, 4, 8 (125x100) and yields 8 before the memory check.
            if (originHeight > reqHeight || originWidth > reqWidth) {
                while (originWidth / inSampleSize >= reqWidth
                        && originHeight / inSampleSize >= reqHeight) {
                    inSampleSize *= 2;
                }
            }
            return computeSampleSize(originWidth, originHeight, inSampleSize, maxSize);
        }

        private int computeSampleSize(int originWidth, int originHeight, int inSampleSize, long maxSize) {
            // A maxSize of 0 or less disables the limit. For example, 1000x800 at factor 8
            // estimates 800000 / 64 * 4 = 50000 bytes; with maxSize 40000 the factor doubles to
            // 16, giving 12500.
            while (estimateMemory(originWidth, originHeight, inSampleSize) > maxSize
                    && maxSize > 0) {
                inSampleSize *= 2;
            }
            return inSampleSize;
        }

        private long estimateMemory(int width, int height, int sampleSize) {
            // Pixel count divided by the square of the factor, times 4.
            return ((width * height) / (sampleSize * sampleSize)) * 4L;
        }
    }
}
