/*
 * Turns BannersContent into AdvertisingUrl rows to queue. apply asks the subclass for a pool of
 * statistics, keeps those whose action type equals the constructor's, and maps each kept one
 * through toUrl. BannersAction draws the pool from the chosen banners; ExternalProviderError and
 * InjectFail draw it from the content's own list, and InjectFail also rewrites each URL to carry
 * its error code. No rule changes state after construction, so one instance can be applied
 * repeatedly.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Selects the statistic URLs of one action type: those of given banners, or those of the content
 * itself.
 */
public abstract class BaseSelectStatisticRule implements SelectStatisticRule<AdvertisingUrl, BannersContent> {
    private final AdsStatistic.ActionType mActionType;

    protected BaseSelectStatisticRule(AdsStatistic.ActionType actionType) {
        mActionType = actionType;
    }

    /**
     * Returns statistics of any action type; apply does the filtering, so a subclass need not.
     */
    protected abstract Collection<AdsStatistic> getStatistics(BannersContent content);

    protected String toUrl(AdsStatistic statistic) {
        return statistic.getUrl();
    }

    /**
     * Keeps the pool's order and any duplicates, and returns an empty list when nothing matches,
     * e.g. an InjectFail rule over content holding only SHOW statistics.
     */
    @Override
    public Collection<AdvertisingUrl> apply(BannersContent content) {
        List<AdvertisingUrl> urls = new ArrayList<>();
        for (AdsStatistic statistic : getStatistics(content)) {
            if (statistic.getActionType() == mActionType) {
                urls.add(new AdvertisingUrl(toUrl(statistic)));
            }
        }
        return urls;
    }

    public static class BannersAction extends BaseSelectStatisticRule {
        private final List<Long> mBannerIds;

        public BannersAction(List<Long> bannerIds, AdsStatistic.ActionType actionType) {
            super(actionType);
            mBannerIds = bannerIds;
        }

        @Override
        protected Collection<AdsStatistic> getStatistics(BannersContent content) {
            List<AdsStatistic> statistics = new ArrayList<>();
            for (AdvertisingBanner banner : content.getBanners()) {
                // getId() is boxed to Long, and contains compares by value; each banner costs a
                // linear scan of the ids, and an id listed twice still takes its banner once.
                if (mBannerIds.contains(banner.getId())) {
                    statistics.addAll(banner.getStatistics());
                }
            }
            return statistics;
        }

        /**
         * The banners were shown.
         */
        public static class Open extends BannersAction {
            /**
             * Only the banners' own SHOW statistics are used; content-level ones are not
             * consulted.
             */
            public Open(List<Long> bannerIds) {
                super(bannerIds, AdsStatistic.ActionType.SHOW);
            }
        }
    }

    public static class ExternalProviderError extends BaseSelectStatisticRule {
        public ExternalProviderError() {
            super(AdsStatistic.ActionType.EXTERNAL_PROVIDER_ERROR);
        }

        @Override
        protected Collection<AdsStatistic> getStatistics(BannersContent content) {
            return content.getStatistics();
        }
    }

    /**
     * The banners could not be put into the list; the URL carries the error code.
     */
    public static class InjectFail extends BaseSelectStatisticRule {
        private final int mErrorCode;

        public InjectFail(int errorCode) {
            super(AdsStatistic.ActionType.INJECT_FAIL);
            mErrorCode = errorCode;
        }

        @Override
        protected Collection<AdsStatistic> getStatistics(BannersContent content) {
            return content.getStatistics();
        }

        @Override
        protected String toUrl(AdsStatistic statistic) {
            // Appends error_code after any existing query: a statistic URL ending in ?a=1 with
            // error code 3 becomes ...?a=1&error_code=3.
            return Uri.parse(statistic.getUrl()).buildUpon()
                    .appendQueryParameter("error_code", String.valueOf(mErrorCode)).build().toString();
        }
    }
}
