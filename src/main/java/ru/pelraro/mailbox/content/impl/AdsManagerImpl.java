/*
 * Implements the advertising manager. It hands out trackers that record banner statistics and
 * closings, a cache loader that yields nothing, and a refresh loader. When ads are enabled in
 * settings, the refresh loader submits a batch of a local select command and a server ads command
 * through the data manager. The per-command results of that batch pass through a filter that
 * forwards only successful, non-empty results. For banners it forwards them only while the cached
 * settings are under an hour old and the current folder allows ads. A separate completion listener
 * opens an ad link returned by a command, and falls back to a market page for a package when a
 * banner redirect fails.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsContextMarker;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ConditionalRunner;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.utils.OptionalResolver;
import ru.pelraro.mailbox.cmd.BannerRedirectCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CloseBannerCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.SelectAndInsertAdsCmd;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.mailbox.cmd.ServerAdsCommand;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.BaseSelectStatisticRule;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SelectStatisticRule;

public class AdsManagerImpl implements AdsManager {

    /**
     * One hour in milliseconds: 3600 * 1000 = 3,600,000. Settings refreshed longer ago than this
     * count as expired.
     */
    private static final int ADVERTISING_CACHE_EXPIRED_TIMEOUT = 3600 * 1000;

    /**
     * Shared by every tracker and loader this manager creates, and the source of their application
     * context.
     */
    private final CommonDataManager mDataManager;

    public AdsManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location type, AdsProvider... ads) {
        // Tracker built from providers: it keeps the provider objects for close() and derives
        // their ids from them.
        return new AdsTrackerImpl(getAppContext(), mDataManager, type, ads);
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location type, Long... ids) {
        // A tracker built from bare ids has no provider objects, so its close() has no banners to
        // close and only records the statistic.
        return new AdsTrackerImpl(getAppContext(), mDataManager, type, ids);
    }

    private Context getAppContext() {
        return mDataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<AdvertisingContent<?>>, ?> getFromCache(final SelectAdsContentCommand.Params<?> query) throws AccessibilityException {
        // The anonymous loader returns a new empty list each time. So load() yields no items, and
        // countOf(), which counts the loaded list, yields 0 once the access checks pass.
        return new BaseEntityManager.FromCacheLoader<SelectAdsContentCommand.Params, AdvertisingContent<?>,
                BaseEntityManager.FromCacheLoader<SelectAdsContentCommand.Params, AdvertisingContent<?>, ?>>(getAppContext(), mDataManager, query) {
            @Override
            protected List<AdvertisingContent<?>> loadInternal() {
                return new ArrayList<>();
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(SelectAdsContentCommand.Params<?> params) {
        // Returns the loader without starting it; nothing is requested until load() is called on
        // it.
        return new RefreshAds(getAppContext(), mDataManager, params);
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(SelectAdsContentCommand.Params<?> query, int offset) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Completion listener for commands that resolve an ad link. On a successful status carrying a
     * link it opens that link. When a banner redirect command ends without one, it opens the
     * market page for the stored package instead and reports the error.
     */
    public static class AdsLinkCompleteListener implements CommandCompleteListener {
        private final Context mContext;
        private final String mPackageName;

        /**
         * Package names checked, the new one first, to decide whether a native market link can be
         * used.
         */
        private static final String PLAY_MARKET_OLD_PACKAGE_NAME = "com.google.market";
        private static final String PLAY_MARKET_NEW_PACKAGE_NAME = "com.android.vending";

        public AdsLinkCompleteListener(Context context, String packageName) {
            mContext = context;
            mPackageName = packageName;
        }

        @Override
        public void onCommandComplete(Command command) {
            @SuppressWarnings("unchecked")
            final CommandStatus result = (CommandStatus) command.getResult();
            if (CommandStatusHelper.statusOK(result)) {
                String link = (String) result.getData();
                // A successful status with a null link falls through to the fallback check below,
                // just like a failed one.
                if (link != null) {
                    startIntent(createMarketIntent(link));
                    return;
                }
            }

            // Only banner redirect commands get the market fallback; any other command without a
            // link ends here with nothing opened.
            if (command instanceof BannerRedirectCommand) {
                onBannerTrackingRedirectFailed();
            }
        }

        @Analytics
        private void onBannerTrackingRedirectFailed() {
            // Opens the market page built from the package name given at construction.
            startIntent(createMarketIntent(getMarketLink(mContext, mPackageName)));

            Context context = getContext();
            Map<String, String> eventParams = new LinkedHashMap<>();
            eventParams.put("Error", "TrackingRedirectFailed");
            // The error event is sent only when the context is not an AnalyticsContextMarker.
            if (!(context instanceof AnalyticsContextMarker)) {
                AnalyticsTracker.getInstance(context).sendEvent("MessageList_Banner_Error", eventParams);
            }
        }

        private void startIntent(Intent intent) {
            // Asks the resolver which activities can handle the intent. If resolution yields no
            // value, the empty default list is used and the intent is not started.
            List<?> infos = (List<?>) OptionalResolver.from(mContext).resolve(intent, 0)
                    .orDefault(new ArrayList<>()).get();
            // Starting only when a handler exists keeps startActivity from being called for an
            // intent nothing can open.
            if (!infos.isEmpty()) {
                mContext.startActivity(intent);
            }
        }

        private static Intent createMarketIntent(String link) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an Activity,
            // and Android requires a new task when starting from a non-Activity context.
            return new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        /**
         * Public entry that builds the same market intent without needing a listener instance.
         */
        public static Intent getMarketIntent(Context context, String packageName) {
            return createMarketIntent(getMarketLink(context, packageName));
        }

        /**
         * Either market package being installed selects the native template. The web template is
         * used only when neither is installed or both install checks yield no value, which
         * defaults to false.
         */
        private static String getMarketLink(Context context, String packageName) {
            // Native market link when a market app is installed, web link otherwise
            String marketLinkTemplate = context.getString(
                    (Boolean) OptionalResolver.from(context).isPackageInstalled(PLAY_MARKET_NEW_PACKAGE_NAME, 0).orDefault(false).get()
                            ? R.string.play_market_native_link_template
                            : (Boolean) OptionalResolver.from(context).isPackageInstalled(PLAY_MARKET_OLD_PACKAGE_NAME, 0).orDefault(false).get()
                            ? R.string.play_market_native_link_template
                            : R.string.play_market_web_link_template);
            return concatMarketLinkAndPackageName(marketLinkTemplate, packageName);
        }

        private static String concatMarketLinkAndPackageName(String marketLinkTemplate, String packageName) {
            // String.format substitutes the package name into the chosen link template.
            return String.format(marketLinkTemplate, packageName);
        }

        protected Context getContext() {
            return mContext;
        }
    }

    /**
     * Refresh loader for ads. load() returns null at once, and results come back only through the
     * single-command callback, after SingleCallback filters them.
     */
    private static class RefreshAds extends ActionBuilderImpl<RefreshAds>
        implements EntityManager.EntityLoader<Void, RefreshAds> {

        private final SelectAdsContentCommand.Params<?> mParams;
        private final CommonDataManager mDataManager;
        /**
         * Builds a fresh local select command and server command on each call and submits them as
         * one batch. The completion listener is attached to the batch, while SingleCallback
         * receives each command's own result.
         */
        private Callable<Void> mLoadInternalAction = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                SingleCallback callback = new SingleCallback();
                Command<?, ?> localCmd = createLocalCmd();
                Command<?, ?> remoteCmd = createServerCmd();
                CommandBatch batch = new CommandBatch(localCmd, remoteCmd);
                mDataManager.submitRequest(batch, getCmdCompleteListener(), callback);
                return null;
            }
        };

        public RefreshAds(Context context, CommonDataManager dataManager, SelectAdsContentCommand.Params<?> params) {
            super(context, dataManager);
            mParams = params;
            mDataManager = dataManager;
        }

        @Override
        public RefreshAds limit(int limit) {
            return this;
        }

        @Override
        public RefreshAds requestInitiator(RequestInitiator initiator) {
            return this;
        }

        @Override
        public Void load() throws AccessibilityException {
            // With ads disabled in settings nothing is submitted, and the single-command callback
            // never fires.
            if (isAdvertisingEnabled()) {
                // Registers the batch action under ConnectionQuality.GOOD with a conditional
                // runner, then runs that runner at once.
                new ConditionalRunner.Builder<>(getContext()).addTask(ConnectionQuality.GOOD, mLoadInternalAction).build().run();
            }
            return null;
        }

        @Override
        public int countOf() throws AccessibilityException {
            // A refresh has nothing to count, so this is always 0.
            return 0;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return RequestInitiator.MANUAL;
        }

        private boolean isCurrentFolderAdsAllowed(AdvertisingSettings settings) {
            // Ads are allowed only when the settings accept the data manager's current folder id.
            return settings.isFolderAllowed(mDataManager.getCurrentFolderId());
        }

        private boolean isAdvertisingCacheExpired(AdvertisingSettings settings) {
            return isAdvertisingCacheExpired(settings.getLastRefresh());
        }

        private boolean isAdvertisingCacheExpired(long lastRefresh) {
            // Example: a refresh 30 minutes ago gives 1,800,000 ms, which is not above 3,600,000,
            // so the cache is not expired. A refresh 61 minutes ago gives 3,660,000, which is
            // expired.
            return System.currentTimeMillis() - lastRefresh > ADVERTISING_CACHE_EXPIRED_TIMEOUT;
        }

        private boolean isAdvertisingEnabled() {
            return BaseSettingsActivity.isAdsEnabled(getContext());
        }

        private Command<?, ?> createLocalCmd() {
            return mParams.createSelectCmd(getContext());
        }

        private Command<?, ?> createServerCmd() {
            return new ServerAdsCommand(getContext(), mParams);
        }

        /**
         * Filters the per-command results of the refresh batch before they reach the caller's
         * single-command callback. Results that fail the checks are dropped without notice.
         */
        private class SingleCallback implements SingleCompleteListener {

            @Override
            public <T> void onSingleComplete(Command<?, T> command, T result) {
                // Local branch: needs the select command, an OK database status and a non-null
                // item. Non-banner content is forwarded as is, and banner content only if
                // isRefreshAllowed.
                if (command instanceof SelectAdsContentCommand && DbStatusHelper.statusOK(result) && isLocalResultOk(result)) {
                    AdvertisingContent item = (AdvertisingContent) ((AsyncDbHandler.CommonResponse) result).getItem();
                    if (!(item instanceof BannersContent) || isRefreshAllowed((BannersContent) item)) {
                        onPostOkResult(command, result);
                    }

                } else if (command instanceof ServerAdsCommand && CommandStatusHelper.statusOK(result)) {
                    // Server branch: by operator precedence the check reads !banner || (refresh
                    // allowed && foreground reload enabled). So non-banner content is always
                    // forwarded, while banners need both checks.
                    CommandStatus.OK status = (CommandStatus.OK) result;
                    AdvertisingContent content = (AdvertisingContent) status.getData();
                    if (!(content instanceof BannersContent) || isRefreshAllowed((BannersContent) content)
                            && ((BannersContent) content).getSettings().isForegroundReloadEnabled()) {
                        onPostOkResult(command, result);
                    }
                }
            }

            private <T> void onPostOkResult(Command<?, T> command, T result) {
                getSingleCommandCallback().onSingleComplete(command, result);
            }

            private boolean isRefreshAllowed(BannersContent content) {
                AdvertisingSettingsImpl settings = content.getSettings();
                // Allows forwarding only while the banner settings are still fresh, the current
                // folder allows ads and a single-command callback exists to receive the result.
                return !isAdvertisingCacheExpired(settings) && isCurrentFolderAdsAllowed(settings)
                        && getSingleCommandCallback() != null;
            }

            private <T> boolean isLocalResultOk(T result) {
                // The cast assumes a CommonResponse; this runs only after the OK database status
                // check in the local branch.
                AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
                return response.getItem() != null;
            }
        }
    }

    /**
     * Generic self-type base, so that tracker subclasses return their own type from chained calls.
     */
    public   abstract static class AbstractAdsTrackerImpl<T extends AbstractAdsTrackerImpl<?>> extends ActionBuilderImpl<T> implements AdsTracker<T> {
        public AbstractAdsTrackerImpl(Context context, CommonDataManager dataManager) {
            super(context, dataManager);
        }
    }

    /**
     * Tracker for one ad location. Each action becomes a statistic rule submitted as a
     * SelectAndInsertAdsCmd, and close() also submits one CloseBannerCommand per distinct banner.
     */
    private class AdsTrackerImpl extends AbstractAdsTrackerImpl<AdsTrackerImpl> {
        /**
         * Ids used by every statistic rule, filled either directly by the id constructor or from
         * the providers by initBannersIds.
         */
        private final List<Long> mAdsProvidersIds = new ArrayList<>();
        private final List<AdsProvider> mAdsProviders = new ArrayList<>();
        private final Advertising.Location mContentType;

        public AdsTrackerImpl(Context context, CommonDataManager dataManager, Advertising.Location type, Long... ids) {
            super(context, dataManager);
            mAdsProvidersIds.addAll(Arrays.asList(ids));
            mContentType = type;
        }

        public AdsTrackerImpl(Context context, CommonDataManager dataManager, Advertising.Location type, AdsProvider... ads) {
            super(context, dataManager);
            mAdsProviders.addAll(Arrays.asList(ads));
            mContentType = type;
            // Must run after the providers are added, since it reads mAdsProviders.
            initBannersIds();
        }

        private void initBannersIds() {
            for (AdsProvider ad : mAdsProviders) {
                mAdsProvidersIds.add(ad.getId());
            }
        }


        @Override
        public AdsTrackerImpl open() {
            insertAdsStatistic(new BaseSelectStatisticRule.BannersAction.Open(mAdsProvidersIds));
            return this;
        }

        @Override
        public AdsTrackerImpl showOnScroll() {
            insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mAdsProvidersIds, AdsStatistic.ActionType.SHOWNONSCROLL));
            return this;
        }

        private Set<AdvertisingBanner> getUniqueBanners() {
            // The HashSet collapses providers that share an equal banner, so each banner is
            // stamped and closed only once.
            Set<AdvertisingBanner> set = new HashSet<>();
            for (AdsProvider provider : mAdsProviders) {
                set.add(provider.getBanner());
            }
            return set;
        }

        @Override
        public AdsTrackerImpl close() {
            for (AdvertisingBanner banner : getUniqueBanners()) {
                // The close time is set on the banner before the close command is built from it.
                banner.setCloseTimestamp(System.currentTimeMillis());
                CloseBannerCommand closeCommand = new CloseBannerCommand(mDataManager.getApplicationContext(), banner);
                mDataManager.submitRequest(closeCommand, getCmdCompleteListener());
            }
            // A single CLOSEDBYUSER statistic covers all ids, even when no banners were closed.
            insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mAdsProvidersIds, AdsStatistic.ActionType.CLOSEDBYUSER));
            return this;
        }

        @Override
        public AdsTrackerImpl externalProviderError() {
            insertAdsStatistic(new BaseSelectStatisticRule.ExternalProviderError());
            return this;
        }

        @Override
        public AdsTrackerImpl injectError(int errorCode) {
        	insertAdsStatistic(new BaseSelectStatisticRule.InjectFail(errorCode));
            return this;
        }

        protected void insertAdsStatistic(SelectStatisticRule<AdvertisingUrl, BannersContent> rule) {
            SelectAndInsertAdsCmd command = new SelectAndInsertAdsCmd(mDataManager.getApplicationContext(), mContentType, rule);
            // Submitted with a null completion listener, so the outcome of the statistic insert is
            // not reported back.
            mDataManager.submitRequest(command, null);
        }

        @Override
        public AdsTrackerImpl requestSync() {
            MailboxProfile profile = mDataManager.getMailboxContext().getProfile();
            // Without a profile no sync is requested, and the call only returns this.
            if (profile != null) {
                Account account = new Account(profile.getLogin(), "com.my.mail");
                Bundle extras = new Bundle();
                // The manual and expedited extras ask the sync framework to run this sync right
                // away, ahead of scheduled ones.
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                mDataManager.requestSync(account, "com.my.mailbox.content.advertising", extras);
            }
            return this;
        }

    }

}
