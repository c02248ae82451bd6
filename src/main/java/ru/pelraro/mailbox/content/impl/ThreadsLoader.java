/*
 * Loads a folder's thread list, keyed by a Long folder id, as MailThreadRepresentation items under
 * the threads kind.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;

/**
 * The threads of a folder, latest first.
 */
public class ThreadsLoader extends MailItemsLoader<MailThreadRepresentation, Long> {

    public ThreadsLoader(CommonDataManager manager) {
        super(manager, MergeChunkToDb.KIND_THREADS);
    }
}
