package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * One banner of the banners content with its own statistic URLs; 0 as close time while the user
 * has not closed it.
 */
public class AdvertisingBanner implements AdsProvider {
    public static final String TABLE_NAME = "advertising_banner";
    public static final String COL_CLOSE_TIMESTAMP = "close_timestamp";
    /**
     * The close time of each banner the user closed.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
            + COL_CLOSE_TIMESTAMP + " INTEGER NOT NULL)";

    private final long mId;
    private final List<AdsStatistic> mStatistics;
    private long mCloseTimestamp;

    public AdvertisingBanner(long id, List<AdsStatistic> statistics, long closeTimestamp) {
        mId = id;
        mStatistics = statistics;
        mCloseTimestamp = closeTimestamp;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public AdvertisingBanner getBanner() {
        return this;
    }

    public List<AdsStatistic> getStatistics() {
        return mStatistics;
    }

    public long getCloseTimestamp() {
        return mCloseTimestamp;
    }

    public void setCloseTimestamp(long closeTimestamp) {
        mCloseTimestamp = closeTimestamp;
    }
}
