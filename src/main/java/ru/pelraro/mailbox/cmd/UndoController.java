package ru.pelraro.mailbox.cmd;

/**
 * Offers one undo at a time: registering a change cancels the undo of the one before.
 */
public class UndoController {

    private UndoableCommand mCurrent;

    public synchronized void register(UndoableCommand undoable) {
        UndoableCommand previous = mCurrent;
        mCurrent = undoable;
        if (previous != null) {
            previous.cancelUndo();
        }
    }
}
