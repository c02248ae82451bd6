/*
 * One-method callback that receives a command, but no result value.
 */
package ru.pelraro.mailbox.cmd;

public interface CommandCompleteListener {
    void onCommandComplete(Command<?, ?> command);
}
