/*
 * Extends the request pool with bandwidth sampling and per-request analytics. Around each task it
 * checks whether the task's command class carries @NetworkRequest and, if so, starts or stops the
 * shared DeviceBandwidthSampler. When the base pool reports a finished loggable command,
 * onTaskFinished builds an event from that command's logger params, its name, elapsed time,
 * network class and device age.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import com.facebook.network.connectionclass.DeviceBandwidthSampler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsContextMarker;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.TimeSpanMeter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.NetworkRequest;

public class ConnectionAwareExecutor extends RequestThreadPool {

    /**
     * getInstance returns one shared sampler, so concurrent network tasks, even on different
     * pools, start and stop the same sampler.
     */
    private final DeviceBandwidthSampler bandwidthSampler = DeviceBandwidthSampler.getInstance();

    public ConnectionAwareExecutor(final Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, String poolName) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, poolName);
    }

    @Analytics
    @Override
    protected void onTaskFinished() {
        // Runs inside the base pool's synchronized block, so the name, elapsed time and params
        // read here all belong to the same finished task.
        super.onTaskFinished();
        final Context context = getContext();
        Map<String, String> map = new LinkedHashMap<>();
        // Logger params go in first, so a later key with the same name overwrites them;
        // LinkedHashMap keeps this insertion order in the event.
        map.putAll(getLoggerParams());
        map.put("request_name", String.valueOf(getRequestName()));
        TimeSpanMeter timeSpanMeter = new TimeSpanMeter("100");
        // The meter's result for the elapsed time becomes the time value, and the meter's active
        // state afterwards decides whether the event is sent.
        map.put("time", String.valueOf(timeSpanMeter.since(getElapsedTime())));
        boolean isLargeResponseTime = timeSpanMeter.isActive();
        map.put("Network class", String.valueOf(getNetworkQuality()));
        map.put("Device Age", String.valueOf(getDeviceAge()));
        // The event is sent only when the context is not an AnalyticsContextMarker and the meter
        // is not active; getContext returns the application context.
        if (!(context instanceof AnalyticsContextMarker) && !isLargeResponseTime) {
            AnalyticsTracker.get(context).send("Network_Request_Event", map);
        }
    }


    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        boolean isNetworkCmd = false;
        // Only a ControllableFutureTask carries a command, so any other runnable never starts
        // sampling.
        if (r instanceof ControllableFutureTask) {
            Command command = ((ControllableFutureTask) r).getCommand();
            NetworkRequest annotation = command.getClass().getAnnotation(NetworkRequest.class);
            isNetworkCmd = annotation != null;
        }
        if (isNetworkCmd) {
            // Paired with stopSampling() in afterExecute for the same annotated commands.
            bandwidthSampler.startSampling();
        }
        // Sampling starts before super.beforeExecute, so the base pool takes its start time with
        // sampling already running.
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        boolean isNetworkCmd = false;
        if (r instanceof ControllableFutureTask) {
            Command command = ((ControllableFutureTask) r).getCommand();
            NetworkRequest annotation = command.getClass().getAnnotation(NetworkRequest.class);
            isNetworkCmd = annotation != null;
        }
        if (isNetworkCmd) {
            bandwidthSampler.stopSampling();
        }
        // The sampler is stopped before super.afterExecute, so onTaskFinished reads network
        // quality after sampling has ended.
        super.afterExecute(r, t);

    }
}
