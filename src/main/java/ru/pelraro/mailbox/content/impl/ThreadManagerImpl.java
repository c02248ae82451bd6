/*
 * Hands out editors that apply mark operations to whole threads: each edit call wraps the given
 * thread ids in a MarkEditor of the threads kind, typed as MailThreadRepresentation.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.cmd.server.MarkCommand;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.ThreadManager;

public class ThreadManagerImpl implements ThreadManager {

    private final CommonDataManager mDataManager;

    public ThreadManagerImpl(CommonDataManager dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public Editor<?> edit(String... threadIds) {
        return new MarkEditor<>(mDataManager, MarkCommand.KIND_THREADS, MailThreadRepresentation.class, threadIds);
    }
}
