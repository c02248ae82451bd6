package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * The banners of a location. Its own statistic URLs are those of errors that concern no single banner.
 */
public class BannersContent extends AdvertisingContent<AdvertisingSettingsImpl> {
    private final List<AdvertisingBanner> mBanners;
    private final List<AdsStatistic> mStatistics;

    public BannersContent(AdvertisingSettingsImpl settings, List<AdvertisingBanner> banners, List<AdsStatistic> statistics) {
        super(settings);
        mBanners = banners;
        mStatistics = statistics;
    }

    public List<AdvertisingBanner> getBanners() {
        return mBanners;
    }

    public List<AdsStatistic> getStatistics() {
        return mStatistics;
    }
}
