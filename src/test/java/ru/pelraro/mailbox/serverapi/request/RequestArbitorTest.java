/*
 * Exercises RequestArbitor, obtained through the application, mostly with Probe commands that
 * record the name of the thread that runs them and can block on a latch until released or
 * cancelled. The tests cover background execution with callbacks on the main thread, dropping
 * commands while paused, cancelAll, serial order in QueuedAsyncCmd, pool choice from ExecutionPool
 * with Analytics logs for a missing or unknown pool, sharing one future between equal in-flight
 * commands, batch progress, the main-thread-only arbitor, and timing, event logging and bandwidth
 * sampling around network requests. Worker threads and main-thread callbacks both append to one
 * events list, and results that arrive asynchronously are awaited by polling with waitFor.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;
import android.os.Looper;

import com.facebook.network.connectionclass.DeviceBandwidthSampler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.*;
import java.util.concurrent.*;

import ru.pelraro.mailbox.cmd.*;
import ru.pelraro.mailbox.cmd.database.SelectConfigurationCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.GetUserDataCommand;
import ru.pelraro.mailbox.cmd.server.NetworkRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.Priority;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.TestMail.waitFor;

@RunWith(RobolectricTestRunner.class)
public class RequestArbitorTest {

    private RequestArbitor arbitor;
    /**
     * Synchronized because pool threads and main-thread callbacks append to it concurrently.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        arbitor = arbitor();
        // Clears earlier output so the Analytics log checks see only what this test produced.
        ShadowLog.clear();
    }

    /** The arbitor MailApplication registers. */
    public static RequestArbitor arbitor() {
        return RequestArbitor.from(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addCommandRunsInBackgroundAndCallsBackOnMainThread() throws Exception {
        Probe cmd = new Probe("a", false);
        // The callback appends the result plus whether it ran on the main looper; a Probe returns
        // its params followed by "!", so "a" gives "a!@true".
        arbitor.addCommandWithCallback(cmd, command -> events.add(command.getResult() + "@" + isMain()));
        waitFor(() -> !events.isEmpty());
        assertEquals("[a!@true]", events.toString());
        // The thread name is recorded inside onExecute, so a name different from the test thread's
        // proves the command ran in the background.
        assertTrue(!cmd.thread.equals(Thread.currentThread().getName()));
    }

    @Test
    public void pausedArbitorDropsNewCommands() throws Exception {
        arbitor.setPaused(true);
        Probe cmd = new Probe("a", false);
        arbitor.addCommand(cmd);
        // Gives a worker time to run the command if pausing did not drop it; thread stays null
        // only if onExecute never ran.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, cmd.thread);
    }

    @Test
    public void cancelAllCancelsWhatRuns() throws Exception {
        // A blocking probe waits on its gate, so it is still running when cancelAll is called; its
        // cancel() opens the gate so the callback arrives quickly.
        Probe cmd = new Probe("a", true);
        arbitor.addCommandWithCallback(cmd, command -> events.add("cancelled=" + command.isCancelled()));
        waitFor(() -> cmd.thread != null);
        assertTrue(!arbitor.hasNoActiveRequests());
        arbitor.cancelAll();
        waitFor(() -> !events.isEmpty());
        assertEquals("[cancelled=true]", events.toString());
        assertTrue(arbitor.hasNoActiveRequests());
    }

    @Test
    public void queuedAsyncCmdRunsCommandsOneAtATimeInOrder() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Each probe logs start and end around a 20 ms sleep; if two ran at once, one start
            // would fall between another's start and end.
            new QueuedAsyncCmd(new Probe("q" + i, false) {
                @Override
                protected String onExecute() {
                    events.add("start " + getParams());
                    try { Thread.sleep(20); } catch (InterruptedException ignored) { }
                    events.add("end " + getParams());
                    return null;
                }
            }).execute();
        }
        waitFor(() -> events.size() == 6);
        // getParams gives "q0", "q1" and "q2", so strict alternation in submit order shows one
        // command at a time.
        assertEquals("[start q0, end q0, start q1, end q1, start q2, end q2]", events.toString());
    }

    @Test
    public void submitRunsOnItsPoolAndReportsUnknownOrMissingPool() throws Exception {
        Probe net = new NetProbe();
        // NetProbe's annotation names the NETWORK pool, so its thread name starts with "NETWORK#",
        // and a known pool logs nothing to Analytics.
        assertEquals("n!", arbitor.submitDefault(net).get(5, SECONDS));
        assertTrue(net.thread.startsWith("NETWORK#") && ShadowLog.getLogsForTag("Analytics").isEmpty());

        Probe plain = new Probe("p", false);
        Probe foo = new FooProbe();
        // A plain Probe has no ExecutionPool and FooProbe names the unknown pool "Foo"; both fall
        // back to the Default pool, and each case writes its own Invalid_Execution_Pool_Error to
        // Analytics.
        arbitor.submit(plain, Priority.LOW).get(5, SECONDS);
        arbitor.submitDefault(foo).get(5, SECONDS);
        assertTrue(plain.thread.startsWith("Default#") && foo.thread.startsWith("Default#"));
        String log = ShadowLog.getLogsForTag("Analytics").toString();
        assertTrue(log, log.contains("Invalid_Execution_Pool_Error {Error_Info=executionPoolIsNull}"));
        assertTrue(log, log.contains("Invalid_Execution_Pool_Error {Error_Info=executionPoolUnknown_Foo}"));
    }

    @Test
    public void appCommandsRunOnTheirNamedPools() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] threads = new String[2];
        // Each anonymous subclass records its worker thread and then runs the real command; the
        // DB# and NETWORK# prefixes come from the pools the arbitor picks for these command
        // classes.
        arbitor.submitDefault(new SelectConfigurationCommand(app) {
            @Override
            protected AsyncDbHandler.CommonResponse<ConfigurationContent, Integer> onExecute() {
                threads[0] = Thread.currentThread().getName();
                return super.onExecute();
            }
        }).get(5, SECONDS);
        arbitor.submitDefault(new GetUserDataCommand(app, new ServerCommandEmailParams(new BaseMailboxContext(new MailboxProfile("a@example.org")))) {
            @Override
            protected CommandStatus<?> onExecute() {
                threads[1] = Thread.currentThread().getName();
                return super.onExecute();
            }
        }).get(5, SECONDS);
        assertTrue(threads[0].startsWith("DB#") && threads[1].startsWith("NETWORK#"));
        assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
    }

    @Test
    public void equalCommandInFlightGetsSameFutureAndHandsOverObservers() throws Exception {
        // ProgressProbe blocks on its gate, so first is still in flight when the duplicate with
        // the same params "x" is submitted and receives the same future.
        ProgressProbe first = new ProgressProbe();
        Future<String> running = arbitor.submitDefault(first);
        ProgressProbe duplicate = new ProgressProbe();
        // This observer is added only to the duplicate; the "half" event reaching it from first
        // shows the arbitor moved it to the running command.
        duplicate.addObserver(events::add);
        assertSame(running, arbitor.submitDefault(duplicate));
        first.notifyObservers("half");
        assertEquals("[half]", events.toString());
        // Opening the gate lets first finish with "x!".
        first.gate.countDown();
        assertEquals("x!", running.get(5, SECONDS));
        // released once finished, so an equal command runs again
        waitFor(() -> arbitor.submitDefault(new Probe("x", false)) != running);
    }

    @Test
    public void addCommandWithProgressHandsEachResultToSingleListenerOnMainThread() throws Exception {
        // Two probes in one batch: the single listener gets each result on the main thread, and
        // the completion callback fires after both.
        CommandBatch batch = new CommandBatch(new Probe("local", false), new Probe("remote", false));
        arbitor.addCommandWithProgress(batch, command -> events.add("complete"), new SingleCompleteListener() {
            @Override
            public <T> void onSingleComplete(Command<?, T> command, T result) {
                events.add(result + "@" + isMain());
            }
        });
        waitFor(() -> events.contains("complete"));
        assertEquals("[local!@true, remote!@true, complete]", events.toString());
    }

    @Test
    public void mainThreadArbitorRefusesQueueAddsOffMainThread() throws Exception {
        // Built directly instead of taken from the application; adding from a non-main thread
        // throws IllegalStateException, and join() makes the event visible before the assertion.
        RequestArbitor mainThreadArbitor = new MainThreadRequestArbitor(RuntimeEnvironment.getApplication());
        Thread t = new Thread(() -> {
            try {
                mainThreadArbitor.addCommand(new Probe("a", false));
            } catch (IllegalStateException e) {
                events.add("refused");
            }
        });
        t.start();
        t.join();
        assertEquals("[refused]", events.toString());
    }

    @Test
    public void poolStampsTimesReportsLoggableCommandAndSamplesAroundNetworkRequests() throws Exception {
        LoggedNetProbe cmd = new LoggedNetProbe();
        // The cast relies on submitDefault returning a ControllableFutureTask, which carries the
        // start and finish times checked below.
        ControllableFutureTask<String> task = (ControllableFutureTask<String>) arbitor.submitDefault(cmd);
        assertEquals("n!", task.get(5, SECONDS));
        // The event log may be written after get() returns, so it is polled.
        waitFor(() -> ShadowLog.getLogsForTag("Analytics").toString().contains("Network_Request_Event"));
        String log = ShadowLog.getLogsForTag("Analytics").toString();
        // The logged event joins the name from getNameForEventLogger, the map from
        // getParamsForLogger and an elapsed time.
        assertTrue(log, log.contains("Network_Request_Event {folder=inbox, request_name=probe, time="));
        assertTrue(task.getStartTime() > 0 && task.getFinishTime() >= task.getStartTime());
        // sampling was read inside onExecute, so true there and false afterwards shows the sampler
        // runs only around a NetworkRequest command.
        assertTrue(cmd.sampling && !DeviceBandwidthSampler.getInstance().isSampling());
    }

    private static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    static class Probe extends Command<String, String> {
        /**
         * The count is 0 for non-blocking probes, so await returns at once; blocking ones wait for
         * countDown.
         */
        final CountDownLatch gate;
        volatile String thread;

        Probe(String params, boolean blocking) {
            super(params);
            gate = new CountDownLatch(blocking ? 1 : 0);
        }

        @Override
        protected String onExecute() {
            thread = Thread.currentThread().getName();
            try {
                // The 5 second timeout stops a probe that nobody releases from hanging the test.
                gate.await(5, SECONDS);
            } catch (InterruptedException ignored) {
            }
            return getParams() + "!";
        }

        @Override
        public void cancel() {
            super.cancel();
            // The gate opens after super.cancel(), so a blocked onExecute wakes with the cancelled
            // flag already set.
            gate.countDown();
        }
    }

    @ExecutionPool(pool = "NETWORK")
    static class NetProbe extends Probe {
        NetProbe() { super("n", false); }
    }

    @ExecutionPool(pool = "Foo")
    static class FooProbe extends Probe {
        FooProbe() { super("f", false); }
    }

    @NetworkRequest
    static class LoggedNetProbe extends NetProbe implements LoggableCommand {
        volatile boolean sampling;

        @Override
        protected String onExecute() {
            // Captured during execution, when the arbitor would be sampling if it does so around
            // network requests.
            sampling = DeviceBandwidthSampler.getInstance().isSampling();
            return super.onExecute();
        }

        public String getNameForEventLogger() { return "probe"; }
        public Map<String, String> getParamsForLogger() { return Collections.singletonMap("folder", "inbox"); }
    }

    static class ProgressProbe extends Probe implements ProgressObservable<String> {
        private final ProgressObserverList<String> observers = new ProgressObserverList<>();

        ProgressProbe() { super("x", true); }

        public void addObserver(ProgressObserver<String> o) { observers.addObserver(o); }
        public void removeObserver(ProgressObserver<String> o) { observers.removeObserver(o); }
        public List<ProgressObserver<String>> getObservers() { return observers.getObservers(); }
        public void notifyObservers(String progress) { observers.notifyObservers(progress); }
    }
}
