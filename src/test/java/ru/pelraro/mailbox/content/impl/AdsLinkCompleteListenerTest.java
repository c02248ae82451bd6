/*
 * Tests the listener that opens a banner link once a BannerRedirectCommand has finished. Each
 * openBannerLink call runs the command against the stub server for one banner id, hands the
 * finished command to the listener, and reads the data URI of the activity the application then
 * started. Only banner 11 has a redirect, so banner 99 takes the failure path. The link that comes
 * out depends on what the shadow package manager can resolve, so the test registers view handlers
 * and a market package between calls.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mailbox.cmd.BannerRedirectCommand;
import stub.server.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.TestMail.startServer;

/**
 * Banner links: a resolved redirect is opened; a failed one opens the app's market page.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsLinkCompleteListenerTest {
    private static final String NATIVE = "market://details?id=org.example.weather";
    private static final String WEB = "https://play.google.com/store/apps/details?id=org.example.weather";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private MailServerStub mServer;

    @Before
    public void setUp() throws Exception {
        mServer = startServer(mApp);
        // Banner 11 is the only id given a redirect target, so any other id, such as 99 below, has
        // nothing to resolve to.
        mServer.getState().adRedirects.put(11L, NATIVE);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private String openBannerLink(long bannerId) {
        BannerRedirectCommand command = new BannerRedirectCommand(mApp, new BannerRedirectCommand.Params(bannerId));
        command.execute();
        // The listener gets the package name whose market page is opened on failure; both NATIVE
        // and WEB carry this same id.
        new AdsManagerImpl.AdsLinkCompleteListener(mApp, "org.example.weather").onCommandComplete(command);
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // what this run started; null means nothing was started.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    private void canView(String link) {
        // An empty ResolveInfo for an ACTION_VIEW intent on the link is enough for the shadow
        // package manager to report that something can open it.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
    }

    @Test
    public void opensTheResolvedLinkOrAfterAFailedRedirectTheMarketPage() {
        // With no view handler registered yet, even the resolved link of banner 11 starts no
        // activity.
        assertNull(openBannerLink(11)); // nothing to open it with
        canView(NATIVE);
        canView(WEB);

        assertEquals(NATIVE, openBannerLink(11));

        // Unknown banner: no market app, so the web page, and the error event
        assertEquals(WEB, openBannerLink(99));
        // The first Analytics log entry records the failed redirect of banner 99.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("MessageList_Banner_Error {Error=TrackingRedirectFailed}"));

        // Once a package with this name is installed, the failed banner opens the market URI
        // instead of the web page.
        PackageInfo market = new PackageInfo();
        market.packageName = "com.android.vending";
        shadowOf(mApp.getPackageManager()).installPackage(market);
        assertEquals(NATIVE, openBannerLink(99));
    }
}
