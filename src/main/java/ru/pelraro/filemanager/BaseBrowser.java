package ru.pelraro.filemanager;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import ru.pelraro.uikit.scroll.observer.ScrollListener;
import ru.pelraro.uikit.scroll.observer.ScrollObservable;

/**
 * A picker screen; its fragments report the scrolling of their lists to the screen's observable.
 */
public abstract class BaseBrowser extends AppCompatActivity {

    private final ScrollObservable mScrollObservable = new ScrollObservable();

    public ScrollObservable getScrollObservable() {
        return mScrollObservable;
    }

    /**
     * When the list comes to rest, binds its visible cells again, so a cell whose thumbnail was
     * not decoded asks for it once more (pooled ones come back at once).
     */
    public static class BrowserScrollObserver implements ScrollListener {
        private final LinearLayoutManager mLayoutManager;
        private final RecyclerView.Adapter<?> mAdapter;

        public BrowserScrollObserver(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            mLayoutManager = layoutManager;
            mAdapter = adapter;
        }

        @Override
        public void onScrollStopped() {
            int first = mLayoutManager.findFirstVisibleItemPosition();
            int last = mLayoutManager.findLastVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION && last >= first) {
                mAdapter.notifyItemRangeChanged(first, last - first + 1);
            }
        }
    }
}
