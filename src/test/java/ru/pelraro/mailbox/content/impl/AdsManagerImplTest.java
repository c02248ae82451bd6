/*
 * Exercises the AdsManager found through Locator for the MESSAGE_LIST location: refresh loaders,
 * trackers that store statistic URLs, and the advertising sync that sends them. serve sets the
 * JSON the stub server returns as ad content: banners 11 and 12, each with statistic URLs of the
 * form /stat/<owner>/<type>. refresh records every single-callback result in mHandedOn and sets
 * mDone when the loader's listener fires. Loading completes outside the test's own flow, so the
 * tests poll these fields with waitFor. setUp feeds the connection-class sampler good bandwidth,
 * because one test shows that refresh fetches nothing once the sampler is reset.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.network.connectionclass.ConnectionClassManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerAdsCommand;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import stub.server.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.TestMail.account;
import static ru.pelraro.TestMail.performSync;
import static ru.pelraro.TestMail.startServer;
import static ru.pelraro.TestMail.syncRecord;
import static ru.pelraro.TestMail.waitFor;
import static ru.pelraro.mailbox.content.Advertising.Location.MESSAGE_LIST;

/**
 * Banner refresh and the ad statistics, against the stand-in server's banners 11 and 12.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerImplTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private MailServerStub mServer;
    private final SelectBannersContent.Params mParams = new SelectBannersContent.Params(MESSAGE_LIST);
    /**
     * Loader callbacks write these fields and waitFor polls them, hence a concurrent list and
     * volatile fields.
     */
    private final List<Object> mHandedOn = new CopyOnWriteArrayList<>();
    /**
     * Space-separated statistic URLs that advertising_url should hold so far, in insertion order;
     * awaitUrl extends it.
     */
    private volatile String mUrls = "";
    private volatile boolean mDone;
    private AdsManager mAds;

    @Before
    public void setUp() throws Exception {
        mServer = startServer(mApp);
        // Default content: folder 0 with foreground reload enabled.
        serve(0, true);
        ConnectionClassManager.getInstance().reset();
        for (int i = 0; i < 10; i++) {
            // Each sample is 125000 bytes over 1000 ms, that is 125000 × 8 / 1000 = 1000 kbit per
            // second.
            ConnectionClassManager.getInstance().addBandwidth(125000, 1000); // 1000 kbit/s: GOOD
        }
        mAds = Locator.from(mApp).locate(AdsManager.class);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // The sampler is a process-wide instance, so its samples are cleared here to keep them
        // from reaching the next test.
        ConnectionClassManager.getInstance().reset();
    }

    /**
     * Builds one {type, url} entry per type; for example, stats("11", "SHOW") yields url
     * "/stat/11/SHOW".
     */
    private JSONArray stats(String owner, String... types) throws JSONException {
        JSONArray stats = new JSONArray();
        for (String type : types) {
            stats.put(new JSONObject().put("type", type).put("url", "/stat/" + owner + "/" + type));
        }
        return stats;
    }

    /**
     * The content-level statistics (owner "content") sit beside the banners, and banner 12 lists
     * only SHOW. The folder and foreground_reload settings are the values the staleness test
     * varies.
     */
    private void serve(long folder, boolean foregroundReload) throws JSONException {
        mServer.getState().adsContent.put(MESSAGE_LIST.name(), new JSONObject()
                .put("settings", new JSONObject().put("folders", new JSONArray().put(folder)).put("foreground_reload", foregroundReload))
                .put("statistics", stats("content", "EXTERNAL_PROVIDER_ERROR", "INJECT_FAIL"))
                .put("banners", new JSONArray()
                        .put(new JSONObject().put("id", 11).put("statistics", stats("11", "SHOW", "SHOWNONSCROLL", "CLOSEDBYUSER")))
                        .put(new JSONObject().put("id", 12).put("statistics", stats("12", "SHOW")))).toString());
    }

    private void refresh() throws Exception {
        mDone = false;
        // Both callbacks are attached before load(). The single callback may fire more than once
        // per refresh: the first test sees one result, then two more.
        EntityManager.EntityLoader<Void, ?> loader = mAds.refresh(mParams);
        loader.withSingleCallback(new SingleCompleteListener() {
            @Override
            public <T> void onSingleComplete(Command<?, T> command, T result) {
                mHandedOn.add(result);
            }
        });
        loader.withListener(command -> mDone = true);
        loader.load();
    }

    /**
     * Reads the stored banner content straight from the database, without the manager; the last
     * test here expects null when nothing was stored.
     */
    private BannersContent stored() {
        return new SelectBannersContent(mApp, mParams).execute().getItem();
    }

    // Waits until the stored statistic URLs are those awaited so far and this one.
    private void awaitUrl(String url) throws Exception {
        // Trimming keeps the first URL free of a leading space.
        mUrls = (mUrls + " " + url).trim();
        // The subquery orders rows by _id, so the string matches only when exactly these URLs are
        // stored, in this order.
        waitFor(() -> mUrls.equals(DatabaseUtils.stringForQuery(SqliteHelper.from(mApp).getReadableDatabase(),
                "SELECT group_concat(url, ' ') FROM (SELECT url FROM advertising_url ORDER BY _id)", null)));
    }

    @Test
    public void refreshHandsOnTheServerBannersAndThenTheStoredOnes() throws Exception {
        refresh();
        waitFor(() -> mDone && mHandedOn.size() == 1);
        // On an empty database the first refresh hands on one result: the server's OK status
        // holding both banners.
        BannersContent served = (BannersContent) ((CommandStatus.OK<?>) mHandedOn.get(0)).getData();
        assertEquals(2, served.getBanners().size());

        refresh();
        // The second refresh hands on two more. The one at index 1 is the database response, in
        // which banner 12 comes second.
        waitFor(() -> mDone && mHandedOn.size() == 3);
        BannersContent cached = (BannersContent) ((AsyncDbHandler.CommonResponse<?, ?>) mHandedOn.get(1)).getItem();
        assertEquals(12, cached.getBanners().get(1).getId());

        // This manager rejects paging, and reading from the cache throws AccessibilityException
        // once load() is called.
        assertThrows(UnsupportedOperationException.class, () -> mAds.getMore(mParams, 0));
        assertThrows(AccessibilityException.class, () -> mAds.getFromCache(mParams).load());
    }

    @Test
    public void refreshDropsBackgroundOnlyStaleAndOtherFolderContent() throws Exception {
        serve(0, false);
        refresh();
        waitFor(() -> mDone);
        // Moves last_refresh back 3601 seconds, so the stored content is more than an hour old at
        // the next refresh, which then meets folder 5 in place of 0.
        SqliteHelper.from(mApp).getWritableDatabase().execSQL("UPDATE advertising_content SET last_refresh = ?",
                new Object[]{System.currentTimeMillis() - 3601 * 1000});
        serve(5, true);
        refresh();
        waitFor(() -> mDone);
        // Draining the main looper delivers anything posted there before the check that nothing
        // was handed on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mHandedOn.isEmpty());
    }

    @Test
    public void refreshFetchesNothingWithAdsOffOrAnUnknownConnection() throws Exception {
        // The first refresh runs with ads disabled. The second runs with ads enabled but with an
        // empty bandwidth sampler.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(BaseSettingsActivity.PREF_ADS_ENABLED, false).commit();
        refresh();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(BaseSettingsActivity.PREF_ADS_ENABLED, true).commit();
        ConnectionClassManager.getInstance().reset();
        refresh();
        // The sleep and the looper drain give any stray load time to store content before the
        // check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stored());
    }

    @Test
    public void trackerStoresTheStatisticUrlsItsActionSelects() throws Exception {
        // Runs the server command directly, so content is stored without going through refresh.
        new ServerAdsCommand(mApp, mParams).execute();
        AdvertisingBanner banner = stored().getBanners().get(0);
        AdsTracker<?> tracker = mAds.tracker(MESSAGE_LIST, banner, banner);

        tracker.open();
        awaitUrl("/stat/11/SHOW");
        tracker.showOnScroll();
        awaitUrl("/stat/11/SHOWNONSCROLL");
        tracker.close();
        awaitUrl("/stat/11/CLOSEDBYUSER");
        // Closing writes the tracker banner's close timestamp to stored banner 11 and leaves
        // banner 12 at 0.
        waitFor(() -> stored().getBanners().get(0).getCloseTimestamp() == banner.getCloseTimestamp());
        assertEquals(0, stored().getBanners().get(1).getCloseTimestamp());

        // This tracker is built from the id alone, and its statistics come from stored banner 12
        // and the content-level list.
        AdsTracker<?> idTracker = mAds.tracker(MESSAGE_LIST, 12L);
        idTracker.open();
        awaitUrl("/stat/12/SHOW");
        idTracker.externalProviderError();
        awaitUrl("/stat/content/EXTERNAL_PROVIDER_ERROR");
        idTracker.injectError(3);
        // injectError(3) adds an error_code=3 query to the INJECT_FAIL URL.
        awaitUrl("/stat/content/INJECT_FAIL?error_code=3");

        ((MailApplication) mApp).getDataManager().setAccount(new MailboxProfile("ads@example.org"));
        // Sync requests are recorded against this account and authority, and requestSync is
        // expected to produce exactly one.
        ShadowContentResolver.Status sync = syncRecord(account("ads@example.org"), "com.my.mailbox.content.advertising");
        idTracker.requestSync();
        waitFor(() -> sync.syncRequests == 1);
    }

    @Test
    public void advertisingSyncSendsTheStoredUrlsAndKeepsOneThatFails() throws Exception {
        String stat = mServer.getUrl() + "/stat/";
        new InsertAdvertisingUrlCommand(mApp, Arrays.asList(new AdvertisingUrl(stat + "11/SHOW"), new AdvertisingUrl(mServer.getUrl() + "/slow/1"),
                new AdvertisingUrl(stat + "12/SHOW"), new AdvertisingUrl(mServer.getUrl() + "/gone"))).execute();
        // This statistic host answers only once a database command submitted meanwhile has finished.
        mServer.handle("/slow/", request -> {
            // Answers only after a database command submitted through RequestArbitor completes,
            // within 5 seconds. The sync therefore passes only if database work can run while a
            // statistic request is outstanding.
            RequestArbitor.from(mApp).submitDefault(new SelectBannersContent(mApp, mParams)).get(5, TimeUnit.SECONDS);
            return MailServerStub.Reply.raw(200, "");
        });
        Account ads = account("ads@example.org");
        String authority = "com.my.mailbox.content.advertising";
        ((MailApplication) mApp).getDataManager().setAccount(new MailboxProfile(ads.name));
        ShadowContentResolver.Status sync = syncRecord(ads, authority);
        mAds.tracker(MESSAGE_LIST, 12L).requestSync();
        // Waits until the requested sync carries extras, which performSync then replays.
        waitFor(() -> sync.syncExtras != null);

        performSync(mApp, ads, authority, sync.syncExtras);
        // statisticHits records only the /stat/ paths, and they arrive in stored order. The /slow/
        // request is answered but not counted.
        assertEquals(Arrays.asList("/stat/11/SHOW", "/stat/12/SHOW"), mServer.getState().statisticHits);
        // mUrls starts empty in this test, so the table must end up holding just the /gone URL.
        awaitUrl(mServer.getUrl() + "/gone");
    }
}
