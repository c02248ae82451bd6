/*
 * Every tracker call goes to one process-wide instance, which writes each event and its parameters
 * as one info-level log line. The context arguments are ignored, and getInstance and sendEvent
 * only forward to get and send.
 */
package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The app's analytics facade. Events are recorded to the log under the tag "Analytics".
 */
@LogConfig(logTag = "Analytics", logLevel = Level.I)
public class AnalyticsTracker {

    private static final Log LOG = Log.getLog(AnalyticsTracker.class);
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker get(Context context) {
        return INSTANCE;
    }

    public static AnalyticsTracker getInstance(Context context) {
        return get(context);
    }

    public void send(String event, Map<String, String> params) {
        // For example, event "open" with a HashMap holding src=push logs "open {src=push}", and a
        // null map logs "open null".
        LOG.i(event + " " + params);
    }

    public void sendEvent(String event, Map<String, String> params) {
        send(event, params);
    }
}
