package ru.pelraro.uikit.scroll.observer;

/**
 * Told when a scrolled list comes to rest.
 */
public interface ScrollListener {
    void onScrollStopped();
}
