/*
 * Runs the given commands in order and, after each one, hands that command and its result to every
 * registered listener.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Group that hands each finished command and its result to its single-complete listeners.
 */
public class CommandBatch extends CommandGroup {

    /**
     * Copy-on-write lets a listener be added while another thread is iterating to notify.
     */
    private final List<SingleCompleteListener> mListeners = new CopyOnWriteArrayList<>();

    public CommandBatch(Command<?, ?>... commands) {
        for (Command<?, ?> command : commands) {
            addCommand(command);
        }
    }

    public void add(SingleCompleteListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        for (SingleCompleteListener listener : mListeners) {
            // Called on the group's running thread, in the order listeners were added. A failed
            // submitted command arrives with a null result.
            listener.onSingleComplete(command, result);
        }
        return result;
    }
}
