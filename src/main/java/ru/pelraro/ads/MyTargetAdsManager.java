/*
 * Loads an appwall ad through the ad SDK and turns its banners into one list section for the UI.
 * The constructor and reload both build a NativeAppwallAd. Its slot id comes from shared
 * preferences, and its targeting parameters carry the device's account names and any install
 * campaign id. load wraps an AppwallCommand in a CommandGroup and submits it to CommonDataManager,
 * which runs it and reports to the listener; the command blocks on a latch until the SDK reports
 * either a load or no ad. Click and show events go to whichever ad instance is current, which
 * after a reload is the one that reload built.
 */
package ru.pelraro.ads;

import static java.util.concurrent.TimeUnit.HOURS;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.my.mail.R;
import com.my.target.ads.CustomParams;
import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

import ru.pelraro.Distributors;
import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MyTargetAdsManager")
public class MyTargetAdsManager implements AdsManager {
    private final Context context;
    private final CommonDataManager commonDataManager;
    private NativeAppwallAd appwallAd;

    /**
     * Resolves the AdsManager registered with the application-level Locator rather than building a
     * new instance.
     */
    public static AdsManager from(Context context) {
        return Locator.from(context.getApplicationContext()).locate(AdsManager.class);
    }

    public MyTargetAdsManager(Context context) {
        // Keeps only the application context, so a manager that outlives screens does not hold on
        // to an Activity.
        this.context = context.getApplicationContext();
        commonDataManager = CommonDataManager.from(context);
        // The slot preference must hold a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException here and the manager is never built.
        appwallAd = new NativeAppwallAd(Integer.parseInt(getSlotId()), this.context, createCustomParams());
        // Lets the SDK reuse loaded banners for one hour (3,600,000 ms) before it fetches again.
        appwallAd.setCachePeriod(HOURS.toMillis(1));
    }


    @Override
    public void reload() {
        // Bypass the cache for this load, then restore the hourly cache period once it completes
        appwallAd = new NativeAppwallAd(Integer.parseInt(getSlotId()), context, createCustomParams());
        appwallAd.setCachePeriod(0);
        load(new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                appwallAd.setCachePeriod(HOURS.toMillis(1));
            }
        });
    }

    @Override
    public void load(CommandCompleteListener listener) {
        // The anonymous group copies each inner command's result into its own result, so with the
        // single AppwallCommand added below, the group's result is that command's section list.
        CommandGroup commandGroup = new CommandGroup() {
            @Nullable
            @Override
            protected <T> T onExecuteCommand(Command<?, T> command) {
                T t = super.onExecuteCommand(command);
                setResult(t);
                return t;
            }
        };
        commandGroup.addCommand(new AppwallCommand(context, appwallAd));
        // CommonDataManager runs the group and calls the listener when it completes; the ad
        // instance was handed to the command on the line above.
        commonDataManager.submitRequest(commandGroup, listener);
    }

    private CustomParams createCustomParams() {
        CustomParams customParams = new CustomParams();
        // Every account of the mail account type is sent as an email targeting value; with no
        // accounts an empty array is passed.
        customParams.setEmails(getAccountNames());
        String installCampaignId = getInstallCampaignId();
        // The campaign parameter is added only when Distributors returns a non-null, non-empty id.
        if (!TextUtils.isEmpty(installCampaignId)) {
            customParams.setCustomParam("install_compaign_id", installCampaignId);
        }
        return customParams;
    }

    private static String getInstallCampaignId() {
        return Distributors.getCampaignId();
    }

    private String[] getAccountNames() {
        Account[] accounts = Authenticator.getAccountManager(context).getAccountsByType("com.my.mail");
        String[] accountNames = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            accountNames[i] = accounts[i].name;
        }
        return accountNames;
    }

    private String getSlotId() {
        // Falls back to the string resource when the preference key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("adman_slot_key", context.getString(R.string.adman_default_slot));
    }

    @Override
    public void handleBannerClick(NativeAppwallBanner banner) {
        appwallAd.handleBannerClick(banner);
    }

    @Override
    public void handleBannerShow(NativeAppwallBanner banner) {
        appwallAd.handleBannerShow(banner);
    }

    /**
     * Runs the ad load synchronously on the executing thread and returns a list with at most one
     * AppwallSection.
     */
    private static class AppwallCommand extends Command {
        private final Context context;
        private NativeAppwallAd appwallAd;

        AppwallCommand(Context context, NativeAppwallAd appwallAd) {
            super(null);
            this.context = context;
            this.appwallAd = appwallAd;
        }

        protected List<AppwallSection> loadSections() {
            List<AppwallSection> sections = new ArrayList<>();
            final CountDownLatch latch = new CountDownLatch(1);

            // The listener is attached before load is called, so a callback fired during load
            // still releases the latch.
            appwallAd.setListener(new AppwallListener(latch));
            appwallAd.load();
            try {
                // Blocks without a timeout until onLoad or onNoAd counts the latch down; on
                // interrupt it restores the interrupt flag and returns the empty list.
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return sections;
            }

            // When there are no banners, for example after onNoAd, the list stays empty instead of
            // holding an empty section.
            if (appwallAd.getBanners().size() != 0) {
                AppwallSection section = new AppwallSection();
                section.setTitle(context.getResources().getString(R.string.adman_wall_section));
                // Each banner lands in exactly one place: sub-items go to the sub-item list and
                // the rest to the main list. Any one banner asking for category highlight marks
                // the whole section. With three banners of which one is a sub-item, the section
                // gets two banners and one sub-item.
                for (NativeAppwallBanner banner : appwallAd.getBanners()) {
                    if (banner.isRequireCategoryHighlight()) {
                        section.setHighlighted(true);
                    }
                    if (banner.isSubItem()) {
                        section.addSubItem(banner);
                    } else {
                        section.addBanner(banner);
                    }

                }
                sections.add(section);
            }

            return sections;
        }

        @Override
        protected Object onExecute() {
            return loadSections();
        }

        /**
         * Success and no-ad both release the latch, so the waiting command resumes whichever
         * outcome arrives; dialog and click events are ignored.
         */
        private static class AppwallListener implements NativeAppwallAd.AppwallAdListener {
            private final CountDownLatch latch;

            AppwallListener(CountDownLatch latch) {
                this.latch = latch;
            }

            @Override
            public void onLoad(NativeAppwallAd nativeAppwallAd) {
                latch.countDown();
            }

            @Override
            public void onNoAd(String s, NativeAppwallAd nativeAppwallAd) {
                latch.countDown();
            }

            @Override
            public void onDismissDialog(NativeAppwallAd nativeAppwallAd) {
                //empty
            }

            @Override
            public void onClick(NativeAppwallBanner nativeAppwallBanner, NativeAppwallAd nativeAppwallAd) {
                //empty
            }
        }
    }
}
