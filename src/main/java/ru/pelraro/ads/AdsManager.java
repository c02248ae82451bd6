package ru.pelraro.ads;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import ru.pelraro.mailbox.cmd.CommandCompleteListener;

/**
 * The app wall: its banners grouped into sections, and the banner events that go back to the ad SDK.
 */
public interface AdsManager {

    /**
     * The listener's command carries the list of AppwallSection as its result.
     */
    void load(CommandCompleteListener listener);

    /**
     * Loads once more, past the cache.
     */
    void reload();

    void handleBannerClick(NativeAppwallBanner banner);

    void handleBannerShow(NativeAppwallBanner banner);
}
