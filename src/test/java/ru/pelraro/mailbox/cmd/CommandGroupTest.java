/*
 * Tests of the command classes. CommandGroup runs its commands in order, including commands added
 * while it runs, and starts none after cancel. Arbitor and default executors run commands on pool
 * threads. RbRequestCmd chains a request. CommandChain keeps the result of a given class and stops
 * at a failed status. Step records its params in ran and its thread name in threads; both are
 * instance fields, so each test starts with empty lists. Fixed lets a test choose the status each
 * command returns.
 */
package ru.pelraro.mailbox.cmd;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.TestMail;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.serverapi.request.DefaultRequestExecutor;
import ru.pelraro.mailbox.serverapi.request.RequestArbitorTest;
import ru.pelraro.util.Priority;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommandGroupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> ran = new ArrayList<>();

    @Test
    public void groupRunsCommandsInOrderIncludingThoseAddedWhileRunning() {
        CommandGroup group = new CommandGroup() {
            @Override
            protected <T> T onExecuteCommand(Command<?, T> command) {
                // Adding Step b when "a" finishes appends it after c, so the order is a, c, b.
                // Because setResult is called for each command, the group's result is the last
                // one, "b".
                T result = super.onExecuteCommand(command);
                if ("a".equals(result)) {
                    addCommand(new Step("b"));
                }
                setResult(result);
                return result;
            }
        };
        group.addCommand(new Step("a"));
        group.addCommand(new Step("c"));
        assertEquals("b", group.execute());
        assertEquals("[a, c, b]", ran.toString());
    }

    @Test
    public void cancelledGroupStartsNoFurtherCommand() {
        final CommandGroup group = new CommandGroup() { };
        group.addCommand(new Step("a") {
            @Override
            protected String onExecute() {
                // The cancel happens inside the first command. This override does not call super,
                // so nothing is recorded for a, and an empty list means b never started.
                group.cancel();
                return isCancelled() ? null : "not cancelled";
            }
        });
        group.addCommand(new Step("b"));
        group.execute();
        assertTrue(ran.isEmpty());
    }

    @Test
    public void executorsRunCommandsOnArbitorPools() throws Exception {
        CommandGroup group = new CommandGroup() { };
        group.addCommand(new Step("a"));
        group.addCommand(new Step("b"));
        // The group is handed to a HIGH-priority executor. Then c is submitted to the default
        // executor, and the test waits up to 5 seconds for its result. The test expects a, b, c in
        // that order.
        RequestArbitorTest.arbitor().createExecutor(Priority.HIGH).executeGroup(group);
        assertEquals("c", new DefaultRequestExecutor(app).submit(new Step("c")).get(5, SECONDS));
        assertEquals("[a, b, c]", ran.toString());
        // Each entry must be a one-character name, then "@Default#" and one digit, so every
        // command ran on a thread whose name matches that pattern.
        assertTrue(threads.toString(), threads.toString().matches("\\[(\\w@Default#\\d(, )?)+]"));
    }

    @Test
    public void chainedCommandRunsEachStepOnTheResultOfItsCommand() throws Exception {
        // The server is started and stopped at once, so its URL no longer answers, and the chained
        // request is expected to end in a connection timeout status.
        TestMail.startServer(app).stop();
        // the first step chains the config request; the second step sets its status as the result
        Object result = new RbRequestCmd(app).execute();
        assertTrue(String.valueOf(result), result instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT);
    }

    @Test
    public void commandChainKeepsResultOfItsClassAndStopsAtFailedStatus() {
        CommandChain chain = new CommandChain(app, null, Target.class);
        chain.addCommand(new Target(new CommandStatus.OK<>("x")));
        chain.addCommand(new Other(new CommandStatus.OK<>("y")));
        // Other ran after Target, yet the chain returns Target's status, "x", because it keeps the
        // result of the given class.
        assertEquals("x", ((CommandStatus<?>) chain.execute()).getData());

        CommandChain failing = new CommandChain(app, null, Target.class);
        CommandStatus<?> error = new CommandStatus.ERROR<>("no");
        Target target = new Target(new CommandStatus.OK<>("x"));
        failing.addCommand(new Other(error));
        failing.addCommand(target);
        // Other fails first, so the chain returns that error and never runs target, whose result
        // stays null.
        assertEquals(error, failing.execute());
        assertEquals(null, target.getResult());
    }

    /**
     * Filled by Step with entries like "a@<thread name>" for the regex check.
     */
    private final List<String> threads = new ArrayList<>();

    class Step extends Command<String, String> {
        Step(String params) {
            super(params);
        }

        @Override
        protected String onExecute() {
            ran.add(getParams());
            threads.add(getParams() + "@" + Thread.currentThread().getName());
            return getParams();
        }
    }

    /**
     * Returns its params as the result, so each test sets the status directly. Target and Other
     * differ only in class, which is what CommandChain filters on.
     */
    static class Fixed extends Command<CommandStatus<?>, CommandStatus<?>> {
        Fixed(CommandStatus<?> status) {
            super(status);
        }

        @Override
        protected CommandStatus<?> onExecute() {
            return getParams();
        }
    }

    static class Target extends Fixed {
        Target(CommandStatus<?> status) {
            super(status);
        }
    }

    static class Other extends Fixed {
        Other(CommandStatus<?> status) {
            super(status);
        }
    }
}
