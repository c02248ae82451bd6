/*
 * Builds each arbitor pool as a ConnectionAwareExecutor whose core and maximum sizes are equal, so
 * its thread count stays fixed, fed by a priority queue. The queue treats any task that is not a
 * PriorityRunnable as MEDIUM. It registers itself on each queued PriorityRunnable, so a later
 * priority change moves the task while it still waits.
 */
package ru.pelraro.util;

import android.content.Context;

import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.serverapi.request.ConnectionAwareExecutor;

/**
 * Builds the arbitor's pools: a fixed number of threads taking queued tasks by priority.
 */
public class ExecutorFactory {

    public static ExecutorService create(Context context, int poolSize, String poolName) {
        return new ConnectionAwareExecutor(context, poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
                new PriorityQueue(), poolName);
    }

    private static Priority priorityOf(Runnable r) {
        return r instanceof PriorityRunnable ? ((PriorityRunnable) r).getPriority() : Priority.MEDIUM;
    }

    /**
     * HIGH first. A waiting task whose priority changes is put back at its new place.
     */
    private static class PriorityQueue extends PriorityBlockingQueue<Runnable>
            implements PriorityChangeListener<PriorityRunnable> {

        PriorityQueue() {
            super(11, new Comparator<Runnable>() {
                @Override
                public int compare(Runnable lhs, Runnable rhs) {
                    // The arguments are swapped so the higher enum ordinal comes first: HIGH
                    // before MEDIUM before LOW. Tasks of equal priority have no set order.
                    return priorityOf(rhs).compareTo(priorityOf(lhs));
                }
            });
        }

        @Override
        public boolean offer(Runnable r) {
            if (r instanceof PriorityRunnable) {
                ((PriorityRunnable) r).setPriorityUpdateListener(this);
            }
            return super.offer(r);
        }

        @Override
        public void onPriorityChanged(Priority oldPriority, PriorityRunnable item) {
            // Only a task that is still waiting is re-offered; once a task has been taken, remove
            // fails and the task is left alone.
            if (remove(item)) {
                super.offer(item);
            }
        }
    }
}
