package ru.pelraro.mailbox.cmd;

/**
 * The command that sends one message; the outbox shows its progress.
 */
public interface SendMailCommand {

    /**
     * Bytes of the message's attachments uploaded so far.
     */
    long getProgress();
}
