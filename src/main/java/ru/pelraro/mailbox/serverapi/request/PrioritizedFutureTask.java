/*
 * FutureTask that carries a Priority, MEDIUM until changed, and at most one listener for priority
 * changes.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ru.pelraro.util.Priority;
import ru.pelraro.util.PriorityChangeListener;
import ru.pelraro.util.PriorityRunnable;

public class PrioritizedFutureTask<T> extends FutureTask<T> implements PriorityRunnable {

    private Priority mPriority;
    private PriorityChangeListener<PriorityRunnable> mListener;

    public PrioritizedFutureTask(Callable<T> callable) {
        super(callable);
        mPriority = Priority.MEDIUM;
    }


    @Override
    public Priority getPriority() {
        return mPriority;
    }

    @Override
    public void setPriority(Priority value) {
        // Changes the priority without telling the listener; update() is the path that notifies.
        mPriority = value;
    }

    /**
     * Stores the new priority first and then passes the old one to the listener, so the listener
     * sees the task already at its new priority. E.g. moving from MEDIUM to HIGH calls
     * onPriorityChanged(MEDIUM, this) while getPriority() already returns HIGH.
     */
    public void update(Priority value) {
        Priority oldPriority = mPriority;
        mPriority = value;
        if (mListener != null){
            mListener.onPriorityChanged(oldPriority, this);
        }
    }

    @Override
    public void setPriorityUpdateListener(PriorityChangeListener<PriorityRunnable> listener) {
        // Replaces any previous listener.
        mListener = listener;
    }

    @Override
    public void removePriorityUpdateListener(PriorityChangeListener<PriorityRunnable> listener) {
        // Clears the listener only if the given one equals the current one; passing a different
        // listener leaves it in place.
        if (mListener != null && mListener.equals(listener)){
            mListener = null;
        }
    }
}
