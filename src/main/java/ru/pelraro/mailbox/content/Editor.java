package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;

/**
 * Changes the marks of the items it was made for. With an undo listener, the change is offered
 * for undo once it is done.
 */
public interface Editor<T> extends ActionBuilder<T> {

    T withUndoListener(UndoListener listener);

    UndoableCommand read() throws AccessibilityException;

    UndoableCommand unread() throws AccessibilityException;

    UndoableCommand flag() throws AccessibilityException;

    UndoableCommand unflag() throws AccessibilityException;

    UndoableCommand mark(MarkOperation operation) throws AccessibilityException;
}
