/*
 * Future task that carries its command, its start and finish times and the cache controller chosen
 * by RequestArbitor. The arbitor calls notifyStarted before handing the task to a pool, and the
 * pool's hooks fill in the two times around the run. On completion the controller gets
 * onCommandFinished with the completion callback, after which the task drops its controller
 * reference.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.Command;

class ControllableFutureTask<T> extends PrioritizedFutureTask<T> {

    /**
     * Wall-clock millis set by RequestThreadPool.beforeExecute; stays 0 if the task never runs on
     * such a pool.
     */
    private long mStartTime = 0;
    /**
     * Set by afterExecute; its difference from mStartTime is the logged elapsed time, e.g. 1500
     * and 1820 give 320.
     */
    private long mFinishTime = 0;
    private final RequestArbitor.CompletionCallback mCallback;

    private final Command<?, T> mCommand;
    /**
     * Not final because notifyFinished sets it to null, which also turns any later notifyStarted
     * into a no-op.
     */
    private RequestArbitor.CacheController mController;

    public ControllableFutureTask(Callable<T> callable, Command<?, T> command,  RequestArbitor.CacheController controller, RequestArbitor.CompletionCallback callback) {
        super(callable);
        mCommand = command;
        mController = controller;
        mCallback = callback;
    }

    /**
     * Finish is reported both here, once the task is done, and from done(). The controller still
     * hears it once, because notifyFinished clears mController after the first call. An
     * interrupted wait reports nothing.
     */
    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return super.get();
        } finally {
            if (isDone()) {
                notifyFinished();
            }
        }
    }

    /**
     * FutureTask calls done() after normal completion, after a thrown exception and after
     * cancellation, so the controller is told in all three cases.
     */
    @Override
    protected void done() {
        super.done();
        notifyFinished();
    }

    void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    void setFinishTime(long finishTime) {
        mFinishTime = finishTime;
    }

    public Command<?, T> getCommand() {
        return mCommand;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getFinishTime() {
        return mFinishTime;
    }

    /**
     * Synchronized with notifyFinished, so a start notification cannot interleave with the finish
     * that clears the controller.
     */
    public synchronized void notifyStarted() {
        if (mController != null) {
            mController.onCommandStarted(mCommand);
        }
    }

    private synchronized void notifyFinished() {
        if (mController != null) {
            mController.onCommandFinished(mCommand, mCallback);
            mController = null;
        }
    }
}
