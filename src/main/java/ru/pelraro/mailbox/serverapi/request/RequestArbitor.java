/*
 * Routes commands to execution along two paths. The queue path wraps a command in an AsyncCmd,
 * pushes it on a pending stack, starts it at once and tracks it in a running set until its
 * completion hook removes it. The submit path wraps a command in a future task and keeps one
 * active future per equal command. It notifies the cache controller named by the command's
 * annotation and runs the task on the executor for the command's execution pool.
 * hasNoActiveRequests checks both paths.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import ru.pelraro.Locator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsContextMarker;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.AsyncCmd;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.ObservedAsyncCmd;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.util.ExecutorFactory;
import ru.pelraro.util.Priority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 *
 * Request router / balancer
 */
@LogConfig(logTag = "RequestArbitor", logLevel = Level.V)
public class RequestArbitor {

    private final Context context;
    /**
     * A Stack, so startNext pops the most recently pushed command first.
     */
    private final Stack<AsyncCmd> pendingCommands = new Stack<>();
    /**
     * Wrapped in a synchronized set; cancelRunning copies it before iterating.
     */
    private final Set<AsyncCmd> runningCommands =
            Collections.synchronizedSet(new HashSet<AsyncCmd>());
    /**
     * Holds one controller instance per controller class, created lazily by getController.
     */
    private final Map<Class<? extends CacheController>, CacheController> controllers =
            new Hashtable<>();
    /**
     * Maps pool name to executor; runOnPool falls back to "Default" when a name is not found.
     */
    private final Map<String, ExecutorService> poolExecutors = new HashMap<>();
    /**
     * Keyed by command equality. An entry stays until the controller calls release on the
     * command's callback, and while it is present submit hands back the running future for an
     * equal command.
     */
    private final ConcurrentMap<Command<?, ?>, Future<?>> activeFutures;

    /** While set, new commands are dropped and queued ones are not started */
    private volatile boolean paused;

    public RequestArbitor(Context context, PoolConfig... poolConfigs) {
        this.context = context;
        registerPools(context, poolConfigs);
        // Put after the configured pools, so a PoolConfig named "Default" is replaced by this
        // executor.
        this.poolExecutors.put("Default", ExecutorFactory.create(context, 3, "Default"));
        this.activeFutures = new ConcurrentHashMap<>();
    }

    private void registerPools(Context context, PoolConfig[] poolConfigs) {
        for (PoolConfig poolConfig : poolConfigs) {
            poolExecutors.put(poolConfig.getPoolName(), poolConfig.create(context));
        }
    }

    public static RequestArbitor from(Context context) {
        Locator locator = Locator.from(context);
        return locator.locate(RequestArbitor.class);
    }

    /**
     * Drops both queues without cancelling anything and leaves activeFutures as it is.
     */
    public void clearQueues() {
        pendingCommands.clear();
        runningCommands.clear();
    }

    @Keep
    public boolean hasNoActiveRequests() {
        // Also false while any submitted future has not completed, even when both queues are
        // empty.
        return pendingCommands.isEmpty() && runningCommands.isEmpty() && !hasRunningFutures();
    }

    @VisibleForTesting
    protected boolean hasRunningFutures() {
        // Iterates over a copy of the entries; an entry whose future is done but not yet released
        // does not count as running.
        List<Map.Entry<Command<?, ?>, Future<?>>> state = new ArrayList<>(activeFutures.entrySet());
        for (Map.Entry<Command<?, ?>, Future<?>> entry : state) {
            if (!entry.getValue().isDone()) {
                return true;
            }
        }
        return false;
    }

    public Context getContext() {
        return context;
    }

    public void setPaused(boolean pause) {
        paused = pause;
    }

    private boolean isPaused() {
        return paused;
    }

    public void addCommand(Command<?, ?> cmd) {
        addCommandWithCallback(cmd, null);
    }

    /**
     * requeue is true, so completion also removes the wrapper from the running set and starts the
     * next pending one.
     */
    public void addCommandWithCallback(Command<?, ?> cmd, CommandCompleteListener callback) {
        AsyncCmd asyncCmd = wrapCommand(cmd, callback, true);
        enqueue(asyncCmd);
    }

    public void addCommandWithProgress(CommandBatch command,
                                       CommandCompleteListener listener,
                                       SingleCompleteListener progressListener) {
        enqueue(wrapProgressCommand(command, listener, progressListener, true));
    }

    /**
     * While paused the command is dropped without calling its listener. Otherwise it is pushed and
     * startNext runs at once; with calls on one thread, the command just pushed is the one popped
     * and executed.
     */
    private void enqueue(AsyncCmd asyncCmd) {
        if (!isPaused()) {
            pendingCommands.push(asyncCmd);
            startNext();
            onQueueChanged();
        }
    }

    private AsyncCmd wrapCommand(Command<?, ?> cmd, final CommandCompleteListener callback,
                                 final boolean requeue) {
        return new AsyncCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                super.onAsyncCommandCompleted();
                // The listener is called before the running set is updated.
                onCommandFinished(this, getCommand(), callback, requeue);
            }
        };
    }

    private AsyncCmd wrapProgressCommand(CommandBatch cmd, final CommandCompleteListener listener,
                                         final SingleCompleteListener progressListener,
                                         final boolean requeue) {
        ObservedAsyncCmd asyncCmd = new ObservedAsyncCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                logEvent(getCommand(), "Async command completed ");
                super.onAsyncCommandCompleted();
                onCommandFinished(this, getCommand(), listener, requeue);
            }

            @Override
            protected <T> void onProgress(Command<?, T> command, T progress) {
                super.onProgress(command, progress);
                if (progressListener != null) {
                    progressListener.onSingleComplete(command, progress);
                }
            }
        };
        cmd.add(asyncCmd);
        return asyncCmd;
    }

    private void onCommandFinished(AsyncCmd cmd, Command<?, ?> command,
                                   CommandCompleteListener listener, boolean requeue) {
        if (listener != null) {
            listener.onCommandComplete(command);
        }
        if (requeue) {
            onCommandCompleted(cmd);
        }
    }

    private void onQueueChanged() {

    }

    /**
     * The wrapper goes into the running set only after execute() returns.
     */
    private void startNext() {
        if (!pendingCommands.isEmpty()) {
            AsyncCmd cmd = pendingCommands.pop();
            if (cmd != null) {
                cmd.execute();
                runningCommands.add(cmd);
            }
        }
        onQueueChanged();
    }

    /**
     * Public so that callers can report completion; the completion hooks from wrapCommand and
     * wrapProgressCommand call it when requeue is true.
     */
    public void onCommandCompleted(AsyncCmd cmd) {
        runningCommands.remove(cmd);
        if (!isPaused()) {
            startNext();
            onQueueChanged();
        }
    }

    public void cancelAll() {
        cancelRunning();
    }

    public void cancelRunning() {
        // Iterates over a copy, so changes to the set during cancel() do not disturb the loop.
        List<AsyncCmd> cmds = new ArrayList<>(runningCommands);
        for (Command<?, ?> command : cmds) {
            command.cancel();
        }
        // Pending commands are cleared without being cancelled, and submitted futures are not
        // touched.
        clearQueues();
    }

    public <T> Future<T> submitDefault(Command<?, T> command) {
        return submit(command, Priority.MEDIUM);
    }

    /**
     * Example: equal commands A1 and A2 are submitted while A1 runs. A1 stores its task in
     * activeFutures, notifies its controller and runs. A2 finds A1's future, passes its progress
     * observers to it if it is progress-observable, and gets A1's future back, so A2 itself is
     * never executed.
     */
    public <T> Future<T> submit(final Command<?, T> command, Priority priority) {
        Callable<T> cmd = new Callable<T>() {
            @Override
            public T call() throws InterruptedException {
                logEvent(command, "execute command");
                return command.execute();
            }
        };
        // Resolved before the duplicate check, so even a duplicate submission creates its
        // controller if none exists yet.
        CacheController controller = resolveController(command);
        CompletionCallback callback = new CommandCallback(command);
        Future<T> result;
        ControllableFutureTask<T> futureTask;
        if (command instanceof ProgressObservable) {
            ProgressCmdFutureTask<T> progressFutureTask =
                    new ProgressCmdFutureTask<>(cmd, command, controller, callback);
            futureTask = progressFutureTask;
            result = progressFutureTask;
        } else {
            futureTask = new ControllableFutureTask<>(cmd, command, controller, callback);
            result = futureTask;
        }
        // The priority is set before the task reaches an executor.
        futureTask.setPriority(priority);
        logEvent(command, "Add task to future pool ");
        Future<T> alreadyExecuting = (Future<T>) activeFutures.putIfAbsent(command, result);
        if (alreadyExecuting == null) {
            logEvent(command, "Execute task on pool");
            // The controller hears of the start before the task is handed to a pool.
            futureTask.notifyStarted();
            runOnPool(futureTask, command.getExecutionPool());
        } else {
            logEvent(command, "command already executing ClassName = ");
            attachObservers(command, alreadyExecuting);
            result = alreadyExecuting;
        }
        return result;
    }

    private <T> void attachObservers(Command<?, T> command, Future<T> runningFuture) {
        // runningFuture came from a submit of an equal command; it is a ProgressCmdFutureTask when
        // that command was also ProgressObservable.
        if (command instanceof ProgressObservable) {
            List<ProgressObserver<?>> observers =
                    new ArrayList<ProgressObserver<?>>(((ProgressObservable<?>) command).getObservers());
            ((ProgressCmdFutureTask<T>) runningFuture).addProgressObservers(observers);
        }
    }

    @Analytics
    private <T> void runOnPool(PrioritizedFutureTask<T> futureTask, ExecutionPool executionPool) {
        // Both an unknown pool name and a null pool run on "Default".
        if (executionPool != null) {
            ExecutorService poolExecutor = poolExecutors.get(executionPool.pool());
            if (poolExecutor != null) {
                poolExecutor.execute(futureTask);
            } else {
                poolExecutors.get("Default").execute(futureTask);
            }
        } else {
            poolExecutors.get("Default").execute(futureTask);
        }
        final Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        ExecutionPoolChecker executionPoolChecker = new ExecutionPoolChecker();
        // Reporting is separate from the routing above. A name registered here but missing from
        // the Pool enum is reported as invalid, while a Pool name with no registered executor
        // falls back to Default without any report.
        params.put("Error_Info", String.valueOf(executionPoolChecker.describePool(executionPool)));
        boolean isValidPool = executionPoolChecker.isValidPool();
        if (!(context instanceof AnalyticsContextMarker) && !isValidPool) {
            AnalyticsTracker.get(context).send("Invalid_Execution_Pool_Error", params);
        }
    }

    /**
     * describePool must run before isValidPool, because a fresh checker reports false. The
     * description is empty for a valid pool, "executionPoolIsNull" for null, and
     * "executionPoolUnknown_" followed by the name for an unknown pool.
     */
    static class ExecutionPoolChecker {

        private boolean isValid;

        public String describePool(ExecutionPool executionPool) {
            String result = "";
            if (executionPool != null) {
                try {
                    Pool.valueOf(executionPool.pool());
                    isValid = true;
                } catch (IllegalArgumentException iae) {
                    result = "executionPoolUnknown" + "_" + executionPool.pool();
                }
            } else {
                result = "executionPoolIsNull";
            }
            return result;

        }
        public boolean isValidPool() {
            return isValid;
        }
    }

    public CommandExecutor createExecutor(Priority priority) {
        return new PriorityRequestExecutor(priority, context);
    }

    private void logEvent(Command<?, ?> command, String message) {
    }

    /**
     * Commands without CacheControllerClass use DefaultCacheController; the method is synchronized
     * so that two submits cannot create two controllers of one class.
     */
    private synchronized CacheController resolveController(Command<?, ?> command) {
        CacheControllerClass annotation = command.getClass().getAnnotation(CacheControllerClass.class);
        Class<? extends CacheController> controllerClass = annotation != null
                ? annotation.controller()
                : DefaultCacheController.class;
        return getController(controllerClass);
    }

    /**
     * Returns the shared controller instance, creating and caching it on the first request.
     */
    public <T extends CacheController> T getController(Class<T> controllerClass) {
        CacheController ctrl = controllers.get(controllerClass);
        if (ctrl == null) {
            ctrl = createController(controllerClass);
            controllers.put(controllerClass, ctrl);
        }
        return (T) ctrl;
    }

    /**
     * Requires an accessible no-argument constructor; reflection failures are rethrown as
     * unchecked exceptions.
     */
    private CacheController createController(Class<? extends CacheController> controllerClass) {
        try {
            return controllerClass.newInstance();
        } catch (InstantiationException ie) {
            throw new RuntimeException(ie);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        }
    }

    /**
     * Interface for specification cache behaviour for current command
     */
    public interface CacheController {
        /**
         * Notification about command has started execution
         */
        void onCommandStarted(Command<?, ?> cmd);

        /**
         *  Notification about command has finished execution
         *
         *  @param cmd command which has prev added into cache
         */
        void onCommandFinished(Command<?, ?> cmd, CompletionCallback callback);
    }

    /**
     * A new callback is built on each submit and bound to that submit's command.
     */
    private class CommandCallback implements CompletionCallback {

        private final Command<?, ?> command;

        public CommandCallback(Command<?, ?> command) {
            this.command = command;
        }

        @Override
        public void release() {
            // Removing the entry lets the next submit of an equal command run again instead of
            // joining the old future.
            activeFutures.remove(command);
        }

        @Override
        public void requeue(Command<?, ?> cmd) {
            // Requeued commands always go at MEDIUM, whatever priority the original had.
            submitDefault(cmd);
        }
    }

    public interface CompletionCallback {
        void release();

        void requeue(Command<?, ?> cmd);

    }

    /**
     * Does nothing on start and releases on finish, so an equal command can run again as soon as
     * one finishes.
     */
    public static class DefaultCacheController implements CacheController {

        @Override
        public void onCommandStarted(Command<?, ?> cmd) {

        }

        @Override
        public void onCommandFinished(Command<?, ?> cmd, CompletionCallback callback) {
            callback.release();
        }
    }
}
