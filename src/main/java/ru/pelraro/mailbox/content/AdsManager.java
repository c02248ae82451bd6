package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;

/**
 * The advertising stored and fetched for a location, and the trackers of what the user does
 * with it.
 */
public interface AdsManager extends EntityManager<AdvertisingContent<?>, SelectAdsContentCommand.Params<?>> {

    AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location type, AdsProvider... ads);

    AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location type, Long... ids);
}
