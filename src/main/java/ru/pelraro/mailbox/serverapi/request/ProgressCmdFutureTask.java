/*
 * Future task that RequestArbitor builds for commands that are ProgressObservable. When an equal
 * command is submitted while this one runs, the arbitor passes the new command's observers here
 * and they are added to the running command, so both callers receive its progress.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObserver;

class ProgressCmdFutureTask<T> extends ControllableFutureTask<T> {

    public ProgressCmdFutureTask(Callable<T> callable, Command<?, T> command, RequestArbitor.CacheController controller, RequestArbitor.CompletionCallback callback) {
        super(callable, command, controller, callback);
    }

    @SuppressWarnings("unchecked")
    void addProgressObservers(List<ProgressObserver<?>> progressObservers) {
        for (ProgressObserver<?> observer : progressObservers) {
            // The cast holds because the arbitor builds this task type only for ProgressObservable
            // commands.
            ProgressObservable<T> progressOwner =
                    (ProgressObservable<T>) getCommand();
            progressOwner.addObserver((ProgressObserver<T>) observer);
        }
    }
}
