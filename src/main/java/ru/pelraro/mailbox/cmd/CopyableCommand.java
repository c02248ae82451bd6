package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.mailbox.serverapi.request.CacheControllerClass;
import ru.pelraro.mailbox.serverapi.request.SyncCacheController;

/**
 * Command that gives a fresh copy of itself (of type T), so a cancelled run can be replayed.
 */
@CacheControllerClass(controller = SyncCacheController.class)
public abstract class CopyableCommand<P, R, T> extends Command<P, R> implements Copyable<T> {

    public CopyableCommand(P params) {
        super(params);
    }

    /**
     * A cancelled command is not equal to its fresh copy, so a replayed copy runs while the
     * cancelled original is still registered in the arbitor.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o) && isCancelled() == ((Command<?, ?>) o).isCancelled();
    }
}
