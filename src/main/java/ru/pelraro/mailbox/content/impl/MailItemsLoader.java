/*
 * Builds the three loaders the data manager hands out for one kind of stored mail list: a read of
 * the local store, a refresh, and a load of the next page from an offset. The anonymous refresh
 * and more loaders hand their hooks back to this class, so their local reads go through
 * SelectMailItems and their syncs through SyncMailsCommand, both given this loader's kind. Stored
 * counts come from that same select. After a sync whose status is OK, a change is announced on the
 * list's content uri so its observers can reload.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CopyableCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.SelectMailItems;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncMailsCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailItem;

/**
 * Loaders of one kind of stored list (MergeChunkToDb's kinds): from the database, refreshed from
 * the first page, or the next page. A finished sync is announced on the list's uri.
 */
abstract class MailItemsLoader<T extends MailItem<?>, ID> extends BaseEntityManager<T, ID> {

    /**
     * The stored-list kind, fixed per subclass, passed to both commands and used to build the
     * notification uri.
     */
    private final String mKind;

    MailItemsLoader(CommonDataManager manager, String kind) {
        super(manager);
        mKind = kind;
    }

    /**
     * The uri on which a list's observers hear that it was synced.
     */
    private static Uri getListUri(String kind, Object containerId) {
        // Uri.encode escapes characters such as '/' in the container key, so the key stays a
        // single path segment after the table name; an observer must register on this same string
        // to be told of a sync.
        return Uri.parse("content://com.my.mailbox.content/" + MergeChunkToDb.TABLE_NAME + "/"
                + Uri.encode(MergeChunkToDb.containerOf(kind, containerId)));
    }

    private Context getContext() {
        return getDataManager().getApplicationContext();
    }

    @Override
    public EntityLoader<List<T>, ?> getFromCache(ID id) {
        return new FromCacheLoader<ID, T, FromCacheLoader<ID, T, ?>>(getContext(), getDataManager(), id) {
            @Override
            protected List<T> loadInternal() {
                // Selects the stored items for the loader's query value, passing 0 and mLimit as
                // the range; a failed select gives an empty list, so callers never receive null
                // here.
                AsyncDbHandler.CommonResponse<T, Integer> response = createLocalCmd(
                        new LoadMailsParams<>(getMailboxContext(), mQueryParam, 0, mLimit)).execute();
                return response.isFailed() ? new ArrayList<T>() : response.getList();
            }
        };
    }

    @Override
    public EntityLoader<Void, ?> refresh(ID id) {
        return new RefreshLoader<ID, T>(getContext(), getDataManager(), id) {
            @Override
            protected int countOfInternal() {
                // The loader reads how many items are already stored through the same select that
                // the local reads use.
                return countStored(mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<ID> params, Command<?, ?> syncCommand) {
                MailItemsLoader.this.onSyncCompleted(params, syncCommand);
            }

            @Override
            CopyableCommand<?, ?, ?> createSyncCmd(LoadMailsParams<ID> params, RequestInitiator requestInitiator) {
                return MailItemsLoader.this.createSyncCmd(params, requestInitiator);
            }

            @Override
            DbStatusHelper<LoadMailsParams<ID>, T, Integer> createLocalCmd(LoadMailsParams<ID> params) {
                return MailItemsLoader.this.createLocalCmd(params);
            }
        };
    }

    @Override
    public EntityLoader<Void, ?> getMore(ID id, int offset) {
        return new GetMoreLoader<ID, T>(getContext(), getDataManager(), id, offset) {
            @Override
            protected int countOfInternal() {
                return countStored(mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<ID> params, Command<?, ?> syncCommand) {
                MailItemsLoader.this.onSyncCompleted(params, syncCommand);
            }

            @Override
            CopyableCommand<?, ?, ?> createSyncCmd(LoadMailsParams<ID> params, RequestInitiator requestInitiator) {
                return MailItemsLoader.this.createSyncCmd(params, requestInitiator);
            }

            @Override
            DbStatusHelper<LoadMailsParams<ID>, T, Integer> createLocalCmd(LoadMailsParams<ID> params) {
                return MailItemsLoader.this.createLocalCmd(params);
            }
        };
    }

    /**
     * Runs the select with 0 for both range numbers and reads only its count; a failed select
     * counts as 0 items, so a broken store looks empty instead of throwing.
     */
    private int countStored(ID id) {
        AsyncDbHandler.CommonResponse<T, Integer> response = createLocalCmd(
                new LoadMailsParams<>(getDataManager().getMailboxContext(), id, 0, 0)).execute();
        return response.isFailed() ? 0 : response.getCount();
    }

    private void onSyncCompleted(LoadMailsParams<ID> params, Command<?, ?> syncCommand) {
        // Only an OK sync result notifies, so observers do not reload after a failed request; the
        // uri comes from the params' container id, not from the loader's id.
        if (CommandStatusHelper.statusOK(syncCommand.getResult())) {
            getDataManager().notifyResourceChanged(getListUri(mKind, params.getContainerId()));
        }
    }

    private CopyableCommand<?, ?, ?> createSyncCmd(LoadMailsParams<ID> params, RequestInitiator requestInitiator) {
        return new SyncMailsCommand<>(getContext(), params, mKind, requestInitiator);
    }

    private DbStatusHelper<LoadMailsParams<ID>, T, Integer> createLocalCmd(LoadMailsParams<ID> params) {
        return new SelectMailItems<>(getContext(), params, mKind);
    }
}
