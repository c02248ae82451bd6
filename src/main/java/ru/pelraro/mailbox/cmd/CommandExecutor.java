/*
 * Submits single commands for a Future result; groups go through executeGroup instead.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

public interface CommandExecutor {
    <T> Future<T> submit(Command<?, T> command);

    Object executeGroup(CommandGroup group);
}
