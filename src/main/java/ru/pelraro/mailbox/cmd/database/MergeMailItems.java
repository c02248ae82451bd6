/*
 * Binds the chunk merge to mails: each MailMessage becomes an Item by delegating its id and
 * content values to the mail. The rows go to the mail table, and the mail content URI is notified.
 * The kind passed in picks which list the mails fill. Params carries the loaded items, the load
 * params that name the account and container, and the cut-off.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Merges loaded mails into the mail table and into the list of their kind.
 */
public class MergeMailItems<S> extends MergeChunkToDb<MergeChunkToDb.Item<MailMessage>, MailMessage, Integer> {

    public MergeMailItems(Context context, Params<MailMessage, S> params, String kind) {
        super(context, params, kind);
    }

    @Override
    protected Item<MailMessage> createItem(final MailMessage mail) {
        // The adapter keeps only the mail and reads it again on each call, so it gives the mail's
        // state at the moment the merge asks.
        return new Item<MailMessage>() {
            @Override
            public String getId() {
                return mail.getId();
            }

            @Override
            public ContentValues toContentValues() {
                return mail.toContentValues();
            }
        };
    }

    @Override
    protected String getTableName() {
        return MailMessage.TABLE_NAME;
    }

    @Override
    protected Uri getContentUri() {
        return MailMessage.getContentUri();
    }

    /**
     * The items loaded for a list's load params, to be stored from the cut-off position on.
     */
    public static class Params<T, S> {
        private final List<T> mItems;
        private final LoadMailsParams<S> mLoadParams;
        /**
         * Position of the first loaded item in the list; the entries of that list at this position
         * or beyond are replaced.
         */
        private final int mCutOff;

        public Params(List<T> items, LoadMailsParams<S> loadParams, int cutOff) {
            mItems = items;
            mLoadParams = loadParams;
            mCutOff = cutOff;
        }

        public List<T> getItems() {
            return mItems;
        }

        public LoadMailsParams<S> getLoadParams() {
            return mLoadParams;
        }

        public int getCutOff() {
            return mCutOff;
        }
    }
}
