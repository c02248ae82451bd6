package ru.pelraro.util.push;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Network-bound retries are scheduled through Google Play services; they can be only where its
 * package is installed.
 */
public class GcmNetworkManager {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private final Context mContext;

    public GcmNetworkManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isNetworkMonitoringAvailable() {
        try {
            mContext.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
