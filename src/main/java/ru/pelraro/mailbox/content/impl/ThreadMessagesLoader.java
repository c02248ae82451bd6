/*
 * Loads the mails of a single thread, keyed by a String thread id, through the thread kind of
 * stored list.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;

/**
 * The mails of a thread, oldest first.
 */
public class ThreadMessagesLoader extends MailItemsLoader<MailMessage, String> {

    public ThreadMessagesLoader(CommonDataManager manager) {
        super(manager, MergeChunkToDb.KIND_THREAD);
    }
}
