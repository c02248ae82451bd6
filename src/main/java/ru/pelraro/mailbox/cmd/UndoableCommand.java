package ru.pelraro.mailbox.cmd;

/**
 * A change whose undo is offered to listeners once the change is done, until it is cancelled.
 */
public interface UndoableCommand {

    void addUndoListener(UndoListener listener);

    void removeUndoListener(UndoListener listener);

    /**
     * The change is done: its listeners hear that the undo can be offered.
     */
    void prepare();

    /**
     * The undo is no longer offered: its listeners hear it cancelled.
     */
    void cancelUndo();
}
