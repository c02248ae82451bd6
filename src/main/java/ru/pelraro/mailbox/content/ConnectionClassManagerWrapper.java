package ru.pelraro.mailbox.content;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

/**
 * Bandwidth class that the connection-class library measured around network requests.
 */
public class ConnectionClassManagerWrapper {

    public static ConnectionQuality getCurrentBandwidthQuality() {
        return ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
    }
}
