/*
 * Bridges a RecyclerView to a ScrollObservable. Only changes to the idle state are forwarded, so
 * dragging and settling are ignored and listeners hear each stop.
 */
package ru.pelraro.uikit.scroll.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import ru.pelraro.uikit.scroll.observer.ScrollObservable;

/**
 * Reports to the observable when a RecyclerView stops scrolling.
 */
public class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    private final ScrollObservable mObservable;

    public RecyclerScrollListener(Context context, ScrollObservable observable) {
        mObservable = observable;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            mObservable.notifyScrollStopped();
        }
    }
}
