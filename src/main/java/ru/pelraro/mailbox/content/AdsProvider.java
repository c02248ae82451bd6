package ru.pelraro.mailbox.content;

/**
 * Something on screen that shows an advertising banner.
 */
public interface AdsProvider {

    /**
     * The id of the banner shown.
     */
    long getId();

    AdvertisingBanner getBanner();
}
