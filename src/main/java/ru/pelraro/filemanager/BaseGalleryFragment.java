/*
 * Base for thumbnail grid pages. On creation it hands a process-wide bitmap pool to the shared
 * thumbnail loader. A background loader then lists the thumbnails of the buckets the subclass
 * names and passes them to showThumbnails. Columns, rows per screen and each thumbnail's byte
 * budget are derived from the display, a dimension resource and the pool size, while the subclass
 * supplies the views and the spacing.
 */
package ru.pelraro.filemanager;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Collection;
import java.util.List;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.loaders.ThumbnailListLoader;
import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.resources.R;

/**
 * A grid of the thumbnails of some media buckets: loads the list in the background and sizes the
 * cells, the thumbnails and the shared bitmap pool.
 */
public abstract class BaseGalleryFragment extends GalleryBaseFragment implements LoaderManager.LoaderCallbacks<List<Thumbnail>> {

    // An eighth of the heap holds the decoded thumbnails of all gallery pages.
    private static final int POOL_SIZE = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
    /**
     * Created by the first gallery fragment of the process and then shared by every later one, so
     * all gallery pages draw on one budget.
     */
    private static ReusableBitmapPool sBitmapPool;

    private RecyclerView mRecyclerView;
    private PlaceholderProvider.Config mPlaceholderConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sBitmapPool == null) {
            sBitmapPool = new ReusableBitmapPool(POOL_SIZE);
        }
        AsyncThumbnailLoader.getInstance(getActivity()).setBitmapPool(sBitmapPool);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader with id 0 reuses a loader that survived a configuration change and delivers
        // its last list again instead of querying anew.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Loader<List<Thumbnail>> onCreateLoader(int id, Bundle args) {
        return new ThumbnailListLoader(getActivity(), new ThumbnailSource(getActivity(), getBucketIds()), null);
    }

    @Override
    public void onLoadFinished(Loader<List<Thumbnail>> loader, List<Thumbnail> thumbnails) {
        showThumbnails(thumbnails);
    }

    @Override
    public void onLoaderReset(Loader<List<Thumbnail>> loader) {
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /**
     * Spaces the cells and shows the empty view whenever the adapter holds no items.
     */
    protected void setupRecyclerView(RecyclerView recyclerView, GridLayoutManager layoutManager, final RecyclerView.Adapter<?> adapter) {
        final int spacing = getItemSpacing();
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Half the spacing on each side gives neighbouring cells a full spacing between
                // them and half a spacing at the grid edges. With an odd spacing the integer
                // halving shrinks the gap: 5 becomes 2 per side, so 4 between cells.
                outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
            }
        });
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only onChanged is overridden, so the empty view follows notifyDataSetChanged but
                // not item range insert or remove events.
                getEmptyView().setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    protected int getThumbSize() {
        return getResources().getDimensionPixelSize(R.dimen.gallery_item_size);
    }

    protected int getSpanCount() {
        // Counts whole cells across the screen width: 1080 px wide with 300 px thumbnails gives 3
        // columns. The max keeps at least one column when a thumbnail is wider than the screen.
        return Math.max(1, getDisplayMetrics().widthPixels / getThumbSize());
    }

    /**
     * The rows on one screen, counting a partly shown one.
     */
    protected int getRowCount() {
        // For example, a height of 1920 px with 300 px thumbnails gives 6 full rows plus 1.
        return getDisplayMetrics().heightPixels / getThumbSize() + 1;
    }

    /**
     * The bytes one thumbnail may take so that itemCount of them fit the pool.
     */
    protected long getCacheSize(int itemCount) {
        // Integer division of the pool: a 256 MB heap gives a pool of 33554432 bytes, which with
        // 64 items is 524288 bytes each. itemCount must be above zero.
        return POOL_SIZE / itemCount;
    }

    protected PlaceholderProvider.Config getPlaceholderConfig() {
        if (mPlaceholderConfig == null) {
            // Built once per fragment, on first use, and only while the fragment is attached,
            // because reading the color needs the activity.
            mPlaceholderConfig = new PlaceholderProvider.Config(ContextCompat.getColor(getActivity(), R.color.gallery_placeholder));
        }
        return mPlaceholderConfig;
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    protected abstract Collection<Long> getBucketIds();

    protected abstract void showThumbnails(List<Thumbnail> thumbnailList);

    protected abstract View getEmptyView();

    protected abstract int getItemSpacing();
}
