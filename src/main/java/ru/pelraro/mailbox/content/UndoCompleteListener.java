package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.RequestCompleteListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;

/**
 * Ends the request that held the server back, then prepares the undo of a change that succeeded
 * or cancels it, and last tells the caller's listener.
 */
public class UndoCompleteListener implements CommandCompleteListener {

    private final UndoableCommand mUndoable;
    private final RequestCompleteListener mRequestListener;
    private final CommandCompleteListener mListener;

    public UndoCompleteListener(UndoableCommand undoable, RequestCompleteListener requestListener,
                                CommandCompleteListener listener) {
        mUndoable = undoable;
        mRequestListener = requestListener;
        mListener = listener;
    }

    @Override
    public void onCommandComplete(Command<?, ?> command) {
        mRequestListener.onRequestComplete();
        if (!command.isCancelled() && CommandStatusHelper.statusOK(command.getResult())) {
            mUndoable.prepare();
        } else {
            mUndoable.cancelUndo();
        }
        if (mListener != null) {
            mListener.onCommandComplete(command);
        }
    }
}
