package ru.pelraro.util;

import android.content.Context;
import android.os.Build;

/**
 * Device facts that go with network events. init is cheap after the first call.
 */
public class ConnectionInfo {

    private static final long YEAR_MILLIS = 365L * 24 * 60 * 60 * 1000;
    private static volatile int sDeviceAge = -1;
    private static volatile boolean sInitialized;

    public static void init(Context context) {
        if (!sInitialized) {
            // Age of the system build in whole years; -1 when the build time is unknown.
            sDeviceAge = Build.TIME > 0 ? (int) ((System.currentTimeMillis() - Build.TIME) / YEAR_MILLIS) : -1;
            sInitialized = true;
        }
    }

    public static int getDeviceAge() {
        return sDeviceAge;
    }
}
