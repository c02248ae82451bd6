package ru.pelraro.mailbox.cmd;

import java.util.LinkedList;
import java.util.concurrent.ExecutionException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs its commands one by one in the order added, including commands added while it runs. Each
 * goes through onExecuteCommand, directly or, with an executor set, through that executor.
 */
@LogConfig(logTag = "CommandGroup", logLevel = Level.D)
public abstract class CommandGroup extends Command<Void, Object> {

    private static final Log LOG = Log.getLog(CommandGroup.class);

    private final LinkedList<Command<?, ?>> mCommands = new LinkedList<>();
    private volatile Command<?, ?> mCurrent;
    private CommandExecutor mExecutor;

    public CommandGroup() {
        super(null);
    }

    public void addCommand(Command<?, ?> command) {
        synchronized (mCommands) {
            mCommands.add(command);
        }
    }

    public void removeAllCommands() {
        synchronized (mCommands) {
            mCommands.clear();
        }
    }

    public void setExecutor(CommandExecutor executor) {
        mExecutor = executor;
    }

    @Override
    protected Object onExecute() {
        Command<?, ?> command;
        while (!isCancelled() && (command = nextCommand()) != null) {
            mCurrent = command;
            onExecuteCommand(command);
        }
        mCurrent = null;
        return getResult();
    }

    private Command<?, ?> nextCommand() {
        synchronized (mCommands) {
            return mCommands.poll();
        }
    }

    /**
     * Runs one command and gives its result; a command that fails on the executor gives null.
     */
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(Command<?, T> command) {
        if (mExecutor == null) {
            return command.execute();
        }
        if (command instanceof CommandGroup) {
            return (T) mExecutor.executeGroup((CommandGroup) command);
        }
        try {
            return mExecutor.submit(command).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOG.e("command failed " + command, e.getCause());
        } catch (java.util.concurrent.CancellationException e) {
            LOG.d("command cancelled " + command);
        }
        return null;
    }

    /**
     * Identity: a group has no params, so two groups are never the same request.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return superHashCode();
    }

    /**
     * Also cancels the command that runs now; the rest do not start.
     */
    @Override
    public void cancel() {
        super.cancel();
        Command<?, ?> current = mCurrent;
        if (current != null) {
            current.cancel();
        }
    }
}
