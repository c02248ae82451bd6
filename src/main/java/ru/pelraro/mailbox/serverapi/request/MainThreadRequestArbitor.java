/*
 * Arbitor variant that rejects queue additions made off the main thread. addCommand also passes
 * through the check, because it calls the overridden addCommandWithCallback; submit and the other
 * entry points are not checked.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;
import android.os.Looper;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;

public class MainThreadRequestArbitor extends RequestArbitor {

    public MainThreadRequestArbitor(Context context, PoolConfig... poolConfigs) {
        super(context, poolConfigs);
    }

    @Override
    public void addCommandWithCallback(Command<?, ?> cmd, CommandCompleteListener callback) {
        assertMainThread();
        super.addCommandWithCallback(cmd, callback);
    }

    @Override
    public void addCommandWithProgress(CommandBatch cmd, CommandCompleteListener callback, SingleCompleteListener progressListener) {
        assertMainThread();
        super.addCommandWithProgress(cmd, callback, progressListener);
    }

    /**
     * Compares the current thread with the main looper's thread and throws IllegalStateException
     * on any other thread, before the command is wrapped or queued.
     */
    private void assertMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("RequestArbitor.addTask() should be called only from UI thread");
        }
    }
}
