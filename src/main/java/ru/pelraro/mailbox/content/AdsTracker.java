package ru.pelraro.mailbox.content;

/**
 * Records what the user does with the advertising of one location.
 */
public interface AdsTracker<T extends AdsTracker<?>> extends ActionBuilder<T> {

    T open();

    T showOnScroll();

    /**
     * Also stores the close time of each banner.
     */
    T close();

    T externalProviderError();

    T injectError(int errorCode);

    /**
     * Asks the advertising sync to send the recorded statistics.
     */
    T requestSync();
}
