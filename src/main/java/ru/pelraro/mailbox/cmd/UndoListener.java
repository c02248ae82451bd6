package ru.pelraro.mailbox.cmd;

public interface UndoListener {

    /**
     * The change is done and can now be undone.
     */
    void onUndoPrepared();

    /**
     * The change can no longer be undone.
     */
    void onUndoCancelled();
}
