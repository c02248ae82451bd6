package ru.pelraro;

import android.content.Context;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs, on the calling thread, the task registered for the best connection quality that the
 * current connection reaches. With an unknown quality, or one below every task, nothing runs.
 */
@LogConfig(logLevel = Level.D, logTag = "ConditionalRunner")
public class ConditionalRunner<V> {
    private static final Log LOG = Log.getLog(ConditionalRunner.class);

    private final TreeMap<ConnectionQuality, Callable<? extends V>> mTasks;

    private ConditionalRunner(TreeMap<ConnectionQuality, Callable<? extends V>> tasks) {
        mTasks = tasks;
    }

    public V run() {
        ConnectionQuality current = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
        Map.Entry<ConnectionQuality, Callable<? extends V>> task = current == ConnectionQuality.UNKNOWN
                ? null : mTasks.floorEntry(current);
        if (task == null) {
            LOG.d("No task for connection quality " + current);
            return null;
        }
        try {
            return task.getValue().call();
        } catch (Exception e) {
            LOG.e("Task failed", e);
            return null;
        }
    }

    public static class Builder<V> {
        private final TreeMap<ConnectionQuality, Callable<? extends V>> mTasks = new TreeMap<>();

        // The context is taken for conditions that need one; connection quality does not.
        public Builder(Context context) {
        }

        public Builder<V> addTask(ConnectionQuality quality, Callable<? extends V> task) {
            mTasks.put(quality, task);
            return this;
        }

        public ConditionalRunner<V> build() {
            return new ConditionalRunner<>(mTasks);
        }
    }
}
