package ru.pelraro.mailbox.cmd;

import java.util.concurrent.CountDownLatch;

import ru.pelraro.mailbox.serverapi.request.CacheControllerClass;
import ru.pelraro.mailbox.serverapi.request.SyncCacheController;

/**
 * Holds server loads of an account back while an edit request runs: when it starts, the cache
 * controller cancels the previous LoadCommand and the pending copyable commands. It then waits
 * until the request completes or it is cancelled.
 */
@CacheControllerClass(controller = SyncCacheController.class)
public class LoadCommand extends Command<String, Void> implements RequestCompleteListener {

    private final CountDownLatch mRequestDone = new CountDownLatch(1);

    public LoadCommand(String accountName) {
        super(accountName);
    }

    @Override
    protected Void onExecute() {
        try {
            mRequestDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public void onRequestComplete() {
        mRequestDone.countDown();
    }

    @Override
    public void cancel() {
        super.cancel();
        mRequestDone.countDown();
    }
}
