/*
 * Base for mail editors: the read, unread, flag and unflag calls each map to a mark operation, and
 * submitRequest wraps any command in an undoable handle. When an undo listener was set beforehand,
 * the handle is registered with the undo controller. A load command for the current account is
 * then submitted at high priority before the edit command is sent.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.LoadCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.RequestCompleteListener;
import ru.pelraro.mailbox.cmd.UndoListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.cmd.UndoableCommandImpl;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.UndoCompleteListener;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.Priority;

abstract class BaseEditor<T extends BaseEditor<?>> extends ActionBuilderImpl<T> implements Editor<T> {

    private UndoListener mUndoListener;

    public BaseEditor(Context context, CommonDataManager dataManager) {
        super(context, dataManager);
    }

    @Override
    public T withUndoListener(UndoListener listener) {
        mUndoListener = listener;
        // Unchecked cast so chained calls return the concrete editor. The listener affects only
        // requests submitted after this call.
        return (T) this;
    }

    public UndoListener getUndoListener() {
        return mUndoListener;
    }

    @Override
    public UndoableCommand read() throws AccessibilityException {
        // Reading a mail clears its unread flag, hence UNREAD_UNSET rather than a "read"
        // operation.
        return mark(MarkOperation.UNREAD_UNSET);
    }

    @Override
    public UndoableCommand unread() throws AccessibilityException {
        return mark(MarkOperation.UNREAD_SET);
    }

    @Override
    public UndoableCommand flag() throws AccessibilityException {
        return mark(MarkOperation.FLAG_SET);
    }

    @Override
    public UndoableCommand unflag() throws AccessibilityException {
        return mark(MarkOperation.FLAG_UNSET);
    }

    /**
     * Subclasses supply the listener for the edit command. It receives both the undoable handle
     * and the load command built for the account.
     */
    abstract UndoCompleteListener createRequestCompleteListener(UndoableCommand command, RequestCompleteListener cmd);

    <V> UndoableCommand submitRequest(Command<?, ?> command, Class<V> type) throws AccessibilityException {
        UndoableCommand undoable = new UndoableCommandImpl<V>(getContext(), type);
        UndoListener listener = getUndoListener();
        LoadCommand cmd = new LoadCommand(BaseSettingsActivity.getAccountName(getContext()));
        requestServerApiSuspension(listener, undoable, cmd);
        // The edit command is submitted in every case; only the undo registration depends on a
        // listener being set.
        getDataManager().submitRequest(command, createRequestCompleteListener(undoable, cmd));
        return undoable;
    }

    private void requestServerApiSuspension(UndoListener listener, UndoableCommand undoable, LoadCommand cmd) {
        if (listener != null) {
            getDataManager().getUndoController().register(undoable);
            undoable.addUndoListener(listener);
            // Besides the caller's listener, an internal listener is added that detaches itself
            // when the undo is cancelled.
            undoable.addUndoListener(new UndoListenerImpl(undoable));
            RequestArbitor.from(getContext()).submit(cmd, Priority.HIGH);
        }
    }

    private static class UndoListenerImpl implements UndoListener {
        private final UndoableCommand mUndoable;

        private UndoListenerImpl(UndoableCommand undoable) {
            mUndoable = undoable;
        }

        @Override
        public void onUndoPrepared() {

        }

        @Override
        public void onUndoCancelled() {
            mUndoable.removeUndoListener(this);
        }
    }

}
