/*
 * Applies one mark operation to a fixed set of ids after running the access checks that the base
 * editor holds. The command goes out through submitRequest, and its completion is wrapped in an
 * UndoCompleteListener so it can be undone.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.cmd.MarkMailsCmd;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.RequestCompleteListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.UndoCompleteListener;

/**
 * Marks the mails or threads (MarkCommand's kinds) of the given ids; V is the type of the items.
 */
class MarkEditor<V> extends BaseEditor<MarkEditor<V>> {

    private final String mKind;
    private final Class<V> mType;
    private final String[] mIds;

    MarkEditor(CommonDataManager dataManager, String kind, Class<V> type, String... ids) {
        super(dataManager.getApplicationContext(), dataManager);
        mKind = kind;
        mType = type;
        mIds = ids;
    }

    @Override
    public UndoableCommand mark(MarkOperation operation) throws AccessibilityException {
        // A failing check throws AccessibilityException before any command is built, so nothing is
        // submitted.
        getAccessChecker().executeChecks();
        return submitRequest(new MarkMailsCmd(getContext(), getMailboxContext(), mKind, operation, mIds), mType);
    }

    @Override
    UndoCompleteListener createRequestCompleteListener(UndoableCommand command, RequestCompleteListener cmd) {
        return new UndoCompleteListener(command, cmd, getCmdCompleteListener());
    }
}
