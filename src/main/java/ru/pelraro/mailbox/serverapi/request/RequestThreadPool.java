/*
 * Thread pool for request tasks that times each ControllableFutureTask and, for loggable commands,
 * records the finished request for subclasses. beforeExecute initialises connection info and
 * stamps the start time. afterExecute stamps the finish time and, under the pool lock, stores the
 * command's name, elapsed time and the command itself, then calls onTaskFinished, whose overrides
 * read them through the protected getters. Threads are named after the pool.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.mailbox.cmd.LoggableCommand;
import ru.pelraro.mailbox.content.ConnectionClassManagerWrapper;
import ru.pelraro.util.ConnectionInfo;

public class RequestThreadPool extends ThreadPoolExecutor {

    private final Context appContext;
    /**
     * This field and the next two hold the last finished loggable task; they are written under the
     * pool lock.
     */
    private String requestName;
    private long elapsedTime;
    private LoggableCommand lastCommand;

    public RequestThreadPool(Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, String poolName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new NamedThreadFactory(poolName));
        // Only the application context is kept.
        appContext = context.getApplicationContext();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Runs on the worker thread before every task, so connection info is initialised before
        // any command executes.
        ConnectionInfo.init(appContext);
        super.beforeExecute(t, r);
        if (r instanceof ControllableFutureTask) {
            ControllableFutureTask<?> task = (ControllableFutureTask<?>) r;
            task.setStartTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (r instanceof ControllableFutureTask) {
            ControllableFutureTask<?> task = (ControllableFutureTask<?>) r;
            task.setFinishTime(System.currentTimeMillis());
            // Commands that are not LoggableCommand still get timings but no onTaskFinished call.
            if (task.getCommand() instanceof LoggableCommand) {
                LoggableCommand loggableCommand = (LoggableCommand) task.getCommand();
                // The pool lock keeps another worker from overwriting the fields before they are read.
                synchronized (this) {
                    requestName = loggableCommand.getNameForEventLogger();
                    elapsedTime = task.getFinishTime() - task.getStartTime();
                    lastCommand = loggableCommand;
                    onTaskFinished();
                }
            }
        }
    }

    protected void onTaskFinished() {
    }

    protected String getRequestName() {
        return requestName;
    }

    /**
     * Boxed from the primitive field.
     */
    protected Long getElapsedTime() {
        return elapsedTime;
    }

    protected Map<String, String> getLoggerParams() {
        // Valid only after a loggable task has finished; before that lastCommand is null.
        return lastCommand.getParamsForLogger();
    }

    protected Context getContext() {
        return appContext;
    }

    protected String getDeviceAge() {
        int age = ConnectionInfo.getDeviceAge();
        // A value of -1 from ConnectionInfo becomes an empty string; any other value becomes its
        // decimal text.
        return age == -1 ? "" : String.valueOf(age);
    }

    protected String getNetworkQuality() {
        return ConnectionClassManagerWrapper.getCurrentBandwidthQuality().name();
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger threadCounter;
        private final String poolName;

        public NamedThreadFactory(String poolName) {
            this.threadCounter = new AtomicInteger(0);
            this.poolName = poolName;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Numbers threads from 0 per factory, e.g. a pool named Default yields Default#0,
            // Default#1.
            return new Thread(r, poolName + "#" + threadCounter.getAndIncrement());
        }
    }
}
