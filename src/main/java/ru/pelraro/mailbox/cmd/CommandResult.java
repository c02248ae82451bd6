package ru.pelraro.mailbox.cmd;

/**
 * Plain result of a command that completes without data to hand back.
 */
public class CommandResult {
}
