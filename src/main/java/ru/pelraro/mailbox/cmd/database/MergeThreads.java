/*
 * Binds the chunk merge to threads under the threads kind: each MailThreadRepresentation becomes
 * an Item by delegating its id and content values to the thread. The rows go to the thread table,
 * and the thread content URI is notified. The params' container id is a folder id, which
 * SelectMailItems also matches against each thread's folder column when reading.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Stores loaded threads of a folder as that folder's thread list.
 */
public class MergeThreads extends MergeChunkToDb<MergeChunkToDb.Item<MailThreadRepresentation>, MailThreadRepresentation, Integer> {

    public MergeThreads(Context context, MergeMailItems.Params<MailThreadRepresentation, Long> params) {
        super(context, params, KIND_THREADS);
    }

    @Override
    protected Item<MailThreadRepresentation> createItem(final MailThreadRepresentation thread) {
        return new Item<MailThreadRepresentation>() {
            @Override
            public String getId() {
                return thread.getId();
            }

            @Override
            public ContentValues toContentValues() {
                return thread.toContentValues();
            }
        };
    }

    @Override
    protected String getTableName() {
        return MailThreadRepresentation.TABLE_NAME;
    }

    @Override
    protected Uri getContentUri() {
        return MailThreadRepresentation.getContentUri();
    }
}
