// Stand-in for the ad SDK's app-wall ad (com.my.target.nativeads). No ad service is asked: a load serves the
// banners that stubs/sdk/appwall-banners.txt (read from the working directory) lists for the slot, or calls
// onNoAd when it lists none. Loads are kept per slot for the cache period. Shows and clicks are only recorded.
package com.my.target.nativeads;

import android.content.Context;

import com.my.target.ads.CustomParams;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAppwallAd {
    private static final File BANNERS_FILE = new File("stubs/sdk/appwall-banners.txt");

    private static final Map<Integer, Long> sLoadTimes = new HashMap<>();
    private static final Map<Integer, List<NativeAppwallBanner>> sLoaded = new HashMap<>();

    private final int slotId;
    private final CustomParams customParams;
    private long cachePeriod;
    private AppwallAdListener listener;
    private List<NativeAppwallBanner> banners = new ArrayList<>();
    private final List<NativeAppwallBanner> shownBanners = new ArrayList<>();
    private final List<NativeAppwallBanner> clickedBanners = new ArrayList<>();

    public interface AppwallAdListener {
        void onLoad(NativeAppwallAd ad);

        void onNoAd(String reason, NativeAppwallAd ad);

        void onDismissDialog(NativeAppwallAd ad);

        void onClick(NativeAppwallBanner banner, NativeAppwallAd ad);
    }

    public NativeAppwallAd(int slotId, Context context, CustomParams customParams) {
        this.slotId = slotId;
        this.customParams = customParams;
    }

    public void setCachePeriod(long cachePeriod) {
        this.cachePeriod = cachePeriod;
    }

    public void setListener(AppwallAdListener listener) {
        this.listener = listener;
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    /**
     * Answers on the calling thread.
     */
    public void load() {
        synchronized (sLoaded) {
            Long loadTime = sLoadTimes.get(slotId);
            if (loadTime == null || System.currentTimeMillis() - loadTime >= cachePeriod) {
                sLoaded.put(slotId, readBanners(slotId));
                sLoadTimes.put(slotId, System.currentTimeMillis());
            }
            banners = new ArrayList<>(sLoaded.get(slotId));
        }
        if (listener == null) {
            return;
        }
        if (banners.isEmpty()) {
            listener.onNoAd("No ad", this);
        } else {
            listener.onLoad(this);
        }
    }

    public List<NativeAppwallBanner> getBanners() {
        return banners;
    }

    public void handleBannerShow(NativeAppwallBanner banner) {
        shownBanners.add(banner);
    }

    /**
     * A click opens nothing in this stub: it is kept in clickedBanners and passed to the listener,
     * unlike the SDK's handleBannerClick, which also reports the click and opens the banner's
     * link.
     */
    public void handleBannerClick(NativeAppwallBanner banner) {
        clickedBanners.add(banner);
        if (listener != null) {
            listener.onClick(banner, this);
        }
    }

    public List<NativeAppwallBanner> getShownBanners() {
        return shownBanners;
    }

    public List<NativeAppwallBanner> getClickedBanners() {
        return clickedBanners;
    }

    // Line form: slot|banner id|flags, flags among "sub" and "highlight"; '#' starts a comment line.
    private static List<NativeAppwallBanner> readBanners(int slotId) {
        List<NativeAppwallBanner> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(BANNERS_FILE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\\|", -1);
                if (line.startsWith("#") || fields.length < 3 || !fields[0].trim().equals(String.valueOf(slotId))) {
                    continue;
                }
                List<String> flags = Arrays.asList(fields[2].trim().split(","));
                result.add(new NativeAppwallBanner(fields[1].trim(), flags.contains("sub"), flags.contains("highlight")));
            }
        } catch (IOException e) {
            // No data file: no ad
        }
        return result;
    }
}
