package ru.pelraro.mailbox.cmd;

/**
 * Told when a submitted request has completed.
 */
public interface RequestCompleteListener {
    void onRequestComplete();
}
