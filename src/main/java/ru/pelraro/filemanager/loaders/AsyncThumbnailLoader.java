/*
 * Loads thumbnails for views off the main thread and hands them back on the main thread through a
 * callback. loadThumbnail uses each view's tag to remember the task bound to that view. A request
 * for the same thumbnail id is ignored, while a different id cancels the old task. The bitmap pool
 * is then checked: a cached drawable is delivered at once, otherwise a new ThumbnailLoadTask is
 * queued on the executor and stored as the tag. The task decodes through BitmapLoader on a worker
 * thread and posts itself to a main-looper handler. It delivers there only if the view is still
 * alive and still tagged with that same task.
 */
package ru.pelraro.filemanager.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.filemanager.ReusableBitmapPool;
import ru.pelraro.filemanager.drawable.ThumbnailDrawable;
import ru.pelraro.filemanager.thumbsource.BitmapLoader;
import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AsyncThumbnailLoader")
public class AsyncThumbnailLoader {

    private final AsyncExecutor executor;
    private static final Log LOG = Log.getLog(BitmapLoader.class);
    /**
     * Single shared instance, created lazily; the unsynchronized null check depends on getInstance
     * being called on the main thread.
     */
    private static AsyncThumbnailLoader instance;
    private BitmapLoader bitmapLoader;

    @MainThread
    public static AsyncThumbnailLoader getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold on to the
            // caller's context.
            instance = new AsyncThumbnailLoader(context.getApplicationContext());
        }
        return instance;
    }

    private AsyncThumbnailLoader(Context context) {
        executor = new AsyncExecutor();
        bitmapLoader = new BitmapLoader(context);
    }

    @MainThread
    public void setBitmapPool(ReusableBitmapPool bitmapPool) {
        bitmapLoader.setBitmapPool(bitmapPool);
    }

    @MainThread
    public <Target extends View> void loadThumbnail(Thumbnail thumbnail, Target view,
                                                    int reqWidth, int reqHeight,
                                                    ThumbnailCallback<Target> callback,
                                                    long maxSize) {
        // False means the view already has a task for this thumbnail id, so the pending load is
        // left running and nothing is restarted.
        if (cancelPreviousTask(thumbnail, view)) {
            LOG.d("cancel for" + thumbnail.getId());
            BitmapDrawable drawable = bitmapLoader.getCachedDrawable(thumbnail);
            if (drawable == null) {
                ThumbnailLoadTask task = new ThumbnailLoadTask<>(view, bitmapLoader, thumbnail,
                        reqWidth, reqHeight, callback, maxSize);
                executor.execute(task);
                // The tag is how a later request, and the finished task itself, tell which task
                // currently owns the view.
                view.setTag(task);
            } else {
                callback.onThumbnailLoaded(drawable, thumbnail, view);
                // Clearing the tag marks the view as having no pending load, so a later request
                // for the same id is not mistaken for one in flight.
                view.setTag(null);
            }
        }
    }

    private boolean cancelPreviousTask(Thumbnail thumbnail, View view) {
        // A tag that is not a load task, including null, counts as no previous task.
        if (view.getTag() instanceof ThumbnailLoadTask) {
            ThumbnailLoadTask oldTask = (ThumbnailLoadTask) view.getTag();
            if (oldTask != null) {
                if (oldTask.mThumbnail.getId() == thumbnail.getId()) {
                    return false;
                }
                LOG.d("cancelled task " + oldTask.getId());
                // The task is removed from the executor and also flagged, because it may already
                // be running.
                executor.cancel(oldTask);
                oldTask.cancel();
            }
        }
        return true;
    }

    public interface ThumbnailCallback<Target> {
        void onThumbnailLoaded(@Nullable BitmapDrawable drawable, Thumbnail thumbnail, Target view);
    }

    private static class ThumbnailLoadTask<T extends View> implements AsyncExecutor.PriorityTask {

        private static final AtomicInteger sRequestCounter = new AtomicInteger();
        private static final Handler sMainHandler = new Handler(Looper.getMainLooper(),
                new MessageHandler());
        private static final int MSG_COMPLETE = 1;

        private final Thumbnail mThumbnail;
        private final WeakReference<T> mTargetView;
        private final BitmapLoader mBitmapLoader;
        private final AsyncThumbnailLoader.ThumbnailCallback<T> mCallback;
        /**
         * Each task takes the next counter value when it is constructed, so values rise in request
         * order; compareTo orders tasks ascending by this number.
         */
        private final int mPriority = sRequestCounter.getAndAdd(1);
        /**
         * Written by run on the worker thread and read in handleMessage once the message reaches
         * the main thread.
         */
        private Bitmap mResult;
        /**
         * Volatile because cancel runs on the main thread while run reads the flag on a worker
         * thread.
         */
        private volatile boolean mIsCancelled;
        private final int mReqWidth;
        private final int mReqHeight;
        private final long mMaxSize;

        public ThumbnailLoadTask(T targetView,
                                 BitmapLoader bitmapLoader,
                                 Thumbnail thumbnail,
                                 int reqWidth,
                                 int reqHeight,
                                 AsyncThumbnailLoader.ThumbnailCallback<T> callback,
                                 long maxSize) {
            mTargetView = new WeakReference<>(targetView);
            mThumbnail = thumbnail;
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
            mBitmapLoader = bitmapLoader;
            mCallback = callback;
            mMaxSize = maxSize;
        }

        @Override
        public int getPriority() {
            return mPriority;
        }

        @Override
        public void cancel() {
            // Clearing the weak reference leaves onBitmapLoaded with no view. This covers a cancel
            // that lands after the completion message was already posted.
            mTargetView.clear();
            mIsCancelled = true;
        }

        @Override
        public Long getId() {
            return mThumbnail.getId();
        }

        @Override
        public int compareTo(AsyncExecutor.PriorityTask another) {
            return getPriority() - another.getPriority();
        }

        @Override
        public String toString() {
            return "ThumbnailLoadTask{" +
                    "mThumbnail=" + mThumbnail.getId() +
                    '}';
        }

        @Override
        public void run() {
            // Checked before and after the decode: a task cancelled while queued does no work, and
            // one cancelled during the decode posts nothing, though BitmapLoader has already
            // cached the bitmap it produced.
            if (!mIsCancelled) {
                mResult = mBitmapLoader.loadThumbnail(mThumbnail, mReqWidth, mReqHeight, mMaxSize);
                if (!mIsCancelled) {
                    sMainHandler.obtainMessage(MSG_COMPLETE, this).sendToTarget();
                }
            }
        }

        @MainThread
        private void onBitmapLoaded(@Nullable Bitmap bitmap) {
            T view = mTargetView.get();
            if (view != null) {
                ThumbnailLoadTask task = (ThumbnailLoadTask) view.getTag();
                LOG.d("task is " + task);
                // A view reused for another thumbnail carries a different task in its tag, so this
                // stale result is dropped.
                if (task != null && task == this) {
                    view.setTag(null);
                    // The bitmap is null when decoding failed; it is wrapped anyway, together with
                    // the thumbnail's orientation.
                    mCallback.onThumbnailLoaded(
                            new ThumbnailDrawable(view.getResources(), bitmap, mThumbnail.getOrientation()), mThumbnail, view);
                }
            }
        }

        /**
         * Static, so the handler holds no reference to a loader; the task travels in msg.obj.
         */
        private static class MessageHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message msg) {
                ThumbnailLoadTask task = (ThumbnailLoadTask) msg.obj;
                switch (msg.what) {
                    case MSG_COMPLETE:
                        task.onBitmapLoaded(task.mResult);
                        break;
                }
                // Every message is reported as handled, whatever its what value.
                return true;
            }
        }
    }
}
