/*
 * Tests how SyncCacheController orders sync, load and push commands. In the first test a
 * LoadCommand cancels a running copyable Sync and any earlier load, and a load's future stays
 * unfinished until onRequestComplete is called. In the second test two overlapping
 * InsertPushCommands cancel the running Sync, and after both finish exactly one copy of it is
 * handed to the callback's requeue. Sync waits on a latch until cancelled and returns "cancelled"
 * or "synced", so the outcome shows whether cancellation reached it.
 */
package ru.pelraro.mailbox.serverapi.request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CopyableCommand;
import ru.pelraro.mailbox.cmd.LoadCommand;
import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.Priority;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncCacheControllerTest {

    @Test
    public void loadCommandCancelsPreviousLoadAndPendingCopyableCommands() throws Exception {
        RequestArbitor arbitor = RequestArbitorTest.arbitor();
        Sync sync = new Sync("inbox");
        Future<String> syncFuture = arbitor.submitDefault(sync);
        // Waits until the sync is really executing, so the load below meets a running command and
        // not a queued one.
        assertTrue(sync.started.await(5, SECONDS));

        LoadCommand first = new LoadCommand("a@example.org");
        Future<Void> firstFuture = arbitor.submit(first, Priority.HIGH);
        // The sync's future returning "cancelled" shows that submitting the load cancelled it
        // while it ran.
        assertEquals("cancelled", syncFuture.get(5, SECONDS));

        LoadCommand second = new LoadCommand("b@example.org");
        Future<Void> secondFuture = arbitor.submit(second, Priority.HIGH);
        // The first load completes because the second one cancelled it, while the second is not
        // done, so a load does not finish on its own.
        firstFuture.get(5, SECONDS);
        assertTrue(first.isCancelled() && !secondFuture.isDone());

        // onRequestComplete is what lets the second load's future finish, and it ends without
        // being cancelled.
        second.onRequestComplete();
        secondFuture.get(5, SECONDS);
        assertTrue(!second.isCancelled());
    }

    @Test
    public void overlappingPushInsertsReplayTheCancelledSyncOnce() {
        // The controller is driven directly, without an arbitor, and the callback only records
        // what would be requeued.
        SyncCacheController controller = new SyncCacheController();
        Sync sync = new Sync("inbox");
        InsertPushCommand first = new InsertPushCommand(RuntimeEnvironment.getApplication(), Collections.<MailMessage>emptyList());
        InsertPushCommand second = new InsertPushCommand(RuntimeEnvironment.getApplication(), Collections.<MailMessage>emptyList());
        final List<Command<?, ?>> requeued = new ArrayList<>();
        RequestArbitor.CompletionCallback callback = new RequestArbitor.CompletionCallback() {
            public void release() {
            }

            public void requeue(Command<?, ?> cmd) {
                requeued.add(cmd);
            }
        };
        // Both pushes start while the sync is running and finish one after the other, so their
        // lifetimes overlap.
        controller.onCommandStarted(sync);
        controller.onCommandStarted(first);
        controller.onCommandStarted(second);
        controller.onCommandFinished(first, callback);
        controller.onCommandFinished(second, callback);

        assertTrue(sync.isCancelled());
        // Two pushes overlapped the sync, yet only one replay is requeued, and it is a Sync for
        // the same folder.
        assertEquals(1, requeued.size());
        assertEquals("inbox", ((Sync) requeued.get(0)).getParams());
    }

    /** A sync that waits until it is cancelled. */
    static class Sync extends CopyableCommand<String, String, Sync> {
        /**
         * started opens when onExecute begins; cancelled opens only through cancel(), which ends
         * the wait.
         */
        final CountDownLatch started = new CountDownLatch(1);
        private final CountDownLatch cancelled = new CountDownLatch(1);

        Sync(String folder) {
            super(folder);
        }

        @Override
        protected String onExecute() {
            started.countDown();
            try {
                // The 5 second cap ends the wait if no one cancels; the command then returns
                // "synced".
                cancelled.await(5, SECONDS);
            } catch (InterruptedException ignored) {
            }
            return isCancelled() ? "cancelled" : "synced";
        }

        @Override
        public void cancel() {
            super.cancel();
            cancelled.countDown();
        }

        @Override
        public Sync copy() {
            // The replayed command is this new Sync with the same folder and its own unopened
            // latches.
            return new Sync(getParams());
        }
    }
}
