package ru.pelraro.uikit.scroll.observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the scroll events of a screen's lists to the listeners added to it.
 */
public class ScrollObservable {
    private final List<ScrollListener> mListeners = new ArrayList<>();

    public void addListener(ScrollListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ScrollListener listener) {
        mListeners.remove(listener);
    }

    public void notifyScrollStopped() {
        for (ScrollListener listener : new ArrayList<>(mListeners)) {
            listener.onScrollStopped();
        }
    }
}
