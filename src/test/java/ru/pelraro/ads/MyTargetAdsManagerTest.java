package ru.pelraro.ads;

import android.app.Application;
import android.preference.PreferenceManager;

import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.Distributors;
import ru.pelraro.TestMail;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app wall; the SDK stand-in serves slot 0 the banners of stubs/sdk/appwall-banners.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTargetAdsManagerTest {

    /**
     * Each test gets its own application from Robolectric, so the preferences and accounts set in
     * one test do not reach the other.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private List<AppwallSection> load(AdsManager manager) throws Exception {
        // manager::load fits TestMail.Call, so the listener it is given captures the finished
        // command, whose result is the list of sections.
        Object result = TestMail.complete(manager::load);
        assertNotNull(result);
        return (List<AppwallSection>) result;
    }

    /** Lets the load that reload() starts finish first, so no two loads overlap on one ad. */
    private void reload(AdsManager manager) throws Exception {
        manager.reload();
        TestMail.waitFor(RequestArbitor.from(mApp)::hasNoActiveRequests);
    }

    private static NativeAppwallAd ad(AdsManager manager) throws Exception {
        // Reads the private field by name, so renaming appwallAd in MyTargetAdsManager breaks both
        // tests.
        Field field = MyTargetAdsManager.class.getDeclaredField("appwallAd");
        field.setAccessible(true);
        return (NativeAppwallAd) field.get(manager);
    }

    @Test
    public void loadsTheWallOfTheStoredSlotAndHandsBannerEventsToTheSdk() throws Exception {
        AdsManager manager = MyTargetAdsManager.from(mApp);

        List<AppwallSection> sections = load(manager);
        assertEquals(1, sections.size());
        AppwallSection section = sections.get(0);
        assertEquals("Apps", section.getTitle());
        assertTrue(section.isHighlighted());
        assertEquals(2, section.getBanners().size());
        assertEquals("wall-3", section.getSubItems().get(0).getId());

        NativeAppwallBanner banner = section.getBanners().get(0);
        manager.handleBannerShow(banner);
        manager.handleBannerClick(banner);
        // Asserts one exact list per event, so the banner must be recorded once as shown and once
        // as clicked, with no duplicates.
        assertEquals(Arrays.asList(banner), ad(manager).getShownBanners());
        assertEquals(Arrays.asList(banner), ad(manager).getClickedBanners());

        // A reload builds a new ad with the accounts' e-mails and the campaign id of now.
        Authenticator.getAccountManager(mApp).addAccountExplicitly(TestMail.account("wall@example.org"), "pw", null);
        // Both the account and the campaign id are set before the reload, because the new ad reads
        // them only when it is built.
        Distributors.setCampaignId("spring");
        reload(manager);
        assertArrayEquals(new String[]{"wall@example.org"}, ad(manager).getCustomParams().getEmails());
        // The key is spelled "install_compaign_id", so this assertion only passes while the
        // manager uses that exact spelling.
        assertEquals("spring", ad(manager).getCustomParams().getCustomParam("install_compaign_id"));
        assertEquals(1, load(manager).size());
    }

    @Test
    public void aSlotWithoutAdGivesNoSection() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("adman_slot_key", "7").commit();
        AdsManager manager = MyTargetAdsManager.from(mApp);
        reload(manager);

        // With no banners, load must still finish with a non-null result, which is checked in
        // load, and that result is an empty list.
        assertTrue(load(manager).isEmpty());
    }
}
