package ru.pelraro.mailbox.cmd;

/**
 * Hears each command of a batch as it completes, with that command's result.
 */
public interface SingleCompleteListener {
    <T> void onSingleComplete(Command<?, T> command, T result);
}
