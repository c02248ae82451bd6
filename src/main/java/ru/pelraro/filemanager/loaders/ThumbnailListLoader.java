/*
 * Loads the thumbnail list from a ThumbnailSource on a background thread within the support Loader
 * lifecycle, and reloads when the external images store changes. onStartLoading republishes any
 * items already held, registers a content observer once, and forces a load if content changed or
 * nothing is loaded yet. Results pass through publishItems, which keeps them and forwards them
 * only while the loader is started. onReset stops loading, drops the items and unregisters the
 * observer, so the next start queries again.
 */
package ru.pelraro.filemanager.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;

public class ThumbnailListLoader extends AsyncTaskLoader {

    @Nullable
    private ContentObserver observer;

    @Nullable
    private List<Thumbnail> items;

    @NonNull
    private final ThumbnailSource source;

    @Nullable
    private ThumbnailSource.Listener listener;

    public ThumbnailListLoader(Context context, @NonNull ThumbnailSource source, @Nullable ThumbnailSource.Listener listener) {
        super(context);
        this.source = source;
        this.listener = listener;
    }

    @Override
    protected void onReset() {
        onStopLoading();
        items = null;
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(Object data) {
        // The unchecked cast matches the raw AsyncTaskLoader type; loadInBackground supplies a
        // List of Thumbnail.
        publishItems((List<Thumbnail>) data);
    }

    public void publishItems(List<Thumbnail> items) {
        // Results arriving after a reset are discarded, not stored.
        if (!isReset()) {
            this.items = items;
            // While stopped, the items are only kept, and the next onStartLoading delivers them.
            if (isStarted()) {
                super.deliverResult(items);
            }
        }
    }

    @Override
    public List<Thumbnail> loadInBackground() {
        return queryItems();
    }

    public List<Thumbnail> queryItems() {
        // The listener overload is used only when a listener was supplied.
        return (listener == null) ? source.queryAll() : source.queryAll(listener);
    }

    @Override
    protected void onStartLoading() {
        if (items != null) {
            publishItems(items);
        }

        // The observer is registered once per start/reset cycle. It watches the external images
        // URI and the item URIs below it.
        if (observer == null) {
            observer = new ContentChangeObserver();
            getContext().getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    observer
            );
        }

        // takeContentChanged also clears the pending change flag, so one change leads to one
        // reload.
        if (takeContentChanged() || items == null) {
            forceLoad();
        }
    }

    private class ContentChangeObserver extends ContentObserver {
        private ContentChangeObserver() {
            // new Handler() binds to the looper of the thread that constructs the observer, the
            // one calling onStartLoading.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // onContentChanged makes the Loader reload at once if started, or remembers the change
            // for takeContentChanged at the next start.
            onContentChanged();
        }
    }
}
