package ru.pelraro.filemanager.loaders;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on two background threads, the waiting ones in their priority order.
 */
public class AsyncExecutor {

    public interface PriorityTask extends Runnable, Comparable<PriorityTask> {
        int getPriority();

        void cancel();

        Long getId();
    }

    private static final int THREADS = 2;

    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(THREADS, THREADS, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());

    public void execute(PriorityTask task) {
        mExecutor.execute(task);
    }

    /**
     * Drops the task if it has not started yet.
     */
    public void cancel(PriorityTask task) {
        mExecutor.remove(task);
    }
}
