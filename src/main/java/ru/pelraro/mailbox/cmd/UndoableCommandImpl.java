/*
 * Keeps a list of undo listeners and fans prepare and cancelUndo out to each of them, logging both
 * events. The item type only names the command in the log text.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Undoable change of items of type V. Listeners may remove themselves while they are told.
 */
@LogConfig(logLevel = Level.D, logTag = "UndoableCommandImpl")
public class UndoableCommandImpl<V> implements UndoableCommand {

    private static final Log LOG = Log.getLog(UndoableCommandImpl.class);

    private final Class<V> mType;
    /**
     * A copy-on-write list: each loop walks a snapshot, so a listener that removes itself or adds
     * another during a callback doesn't break the iteration, and the change takes effect from the
     * next notification.
     */
    private final List<UndoListener> mListeners = new CopyOnWriteArrayList<>();

    public UndoableCommandImpl(Context context, Class<V> type) {
        mType = type;
    }

    @Override
    public void addUndoListener(UndoListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeUndoListener(UndoListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void prepare() {
        LOG.d("Undo prepared " + this);
        for (UndoListener listener : mListeners) {
            listener.onUndoPrepared();
        }
    }

    @Override
    public void cancelUndo() {
        LOG.d("Undo cancelled " + this);
        for (UndoListener listener : mListeners) {
            listener.onUndoCancelled();
        }
    }

    @Override
    public String toString() {
        // For a Class<V> of MailMessage this gives "Undoable MailMessage", which is the text the
        // log lines show.
        return "Undoable " + mType.getSimpleName();
    }
}
