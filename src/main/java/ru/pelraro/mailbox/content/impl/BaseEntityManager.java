/*
 * Base classes for mail entity loaders written as chained builders: limit and request initiator
 * are set first, then load() runs the access checks and the subclass's loadInternal. Cache loaders
 * return lists directly and count them by loading. Async loaders return null and submit commands
 * through the data manager: a get-more loader asks for one page at an offset, and a refresh loader
 * starts at offset 0 and combines a local command with a sync command. After a non-cancelled sync,
 * the auth-completion listener calls the subclass's onSyncCompleted hook.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.SyncLoadCommand;
import ru.pelraro.mailbox.cmd.CopyableCommand;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.MailboxSyncCommand;
import ru.pelraro.mailbox.cmd.server.LocalThenSyncCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseEntityManager")
abstract class BaseEntityManager<T extends MailItem<?>, ID> implements EntityManager<T, ID> {

    /**
     * Default page size for async loaders, used whenever no positive limit is given.
     */
    public static final int LIMIT_FOR_ONE_PAGE = 60;
    static final int ABSENT_CONTAINER = -1;
    private final CommonDataManager mDataManager;

    public abstract static class BaseLoader<ID, R, T extends BaseLoader<ID, R, ?>> extends ActionBuilderImpl<T> implements EntityManager.EntityLoader<R, T> {

        /**
         * Query value passed unchanged into the LoadMailsParams built by async loaders.
         */
        final ID mQueryParam;
        int mLimit;
        CommonDataManager mManager;
        RequestInitiator mRequestInitiator;

        BaseLoader(Context context, CommonDataManager manager, ID queryParam) {
            super(context, manager);
            mQueryParam = queryParam;
            mManager = manager;
        }

        @Override
        public T limit(int limit) {
            mLimit = limit;
            return (T) this;
        }

        @Override
        public T requestInitiator(RequestInitiator requestInitiator) {
            mRequestInitiator = requestInitiator;
            return (T) this;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return mRequestInitiator;
        }

        @Override
        public final R load() throws AccessibilityException {
            addLoadAccessChecking(getAccessChecker()).executeChecks();
            return loadInternal();
        }

        @Override
        public final int countOf() throws AccessibilityException {
            // Counting runs only the base checks, not the load-only ones added through
            // addLoadAccessChecking.
            getAccessChecker().executeChecks();
            return countOfInternal();
        }

        /**
         * Hook for subclasses to add checks that apply to load() only. By default the checker is
         * returned unchanged.
         */
        protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
            return checker;
        }

        protected abstract R loadInternal() throws AccessibilityException;

        protected abstract int countOfInternal() throws AccessibilityException;
    }

    BaseEntityManager(CommonDataManager manager) {
        mDataManager = manager;
    }

    CommonDataManager getDataManager() {
        return mDataManager;
    }

    abstract static class FromCacheLoader<ID, R, T extends BaseLoader<ID, List<R>, ?>> extends BaseLoader<ID, List<R>, T> {
        FromCacheLoader(Context context, CommonDataManager manager, ID queryParam) {
            super(context, manager, queryParam);
        }

        @Override
        protected int countOfInternal() throws AccessibilityException {
            // Counts by performing a full load, so countOf costs as much as load().
            return loadInternal().size();
        }
    }

    abstract static class AsyncLoader<ID, T, B extends AsyncLoader<ID, T, ?>> extends BaseLoader<ID, Void, B> {
        public AsyncLoader(Context context, CommonDataManager manager, ID queryParam) {
            super(context, manager, queryParam);
            // Starts at a page of 60, so load() works even if limit() is never called.
            mLimit = LIMIT_FOR_ONE_PAGE;
        }

        @Override
        public B limit(int limit) {
            // Non-positive limits fall back to the page size: limit(0) or limit(-5) gives 60,
            // while limit(20) stays 20.
            limit = (limit > 0) ? limit : LIMIT_FOR_ONE_PAGE;
            return super.limit(limit);
        }

        DefaultDataManagerImpl.OnAuthCommandCompletedWithListener createAuthCompletedListener(final MailboxProfile profile, final Command<?, ?> syncCmd,
                                                                       final LoadMailsParams<ID> params) {
            return new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(getAccessCallBackHolder(), profile, mManager, getCmdCompleteListener()) {
                @Override
                public void onCommandComplete(Command command) {
                    // The base listener handles the completion first. The sync hook is then
                    // skipped for a cancelled command.
                    super.onCommandComplete(command);
                    if (!command.isCancelled()) {
                        onSyncCompleted(params, syncCmd);
                    }
                }
            };
        }

        abstract void onSyncCompleted(LoadMailsParams<ID> params, Command<?, ?> syncCommand);

        abstract CopyableCommand<?, ?, ?> createSyncCmd(LoadMailsParams<ID> params, RequestInitiator requestInitiator);

        abstract DbStatusHelper<LoadMailsParams<ID>, T, Integer> createLocalCmd(LoadMailsParams<ID> params);
    }

    abstract static class GetMoreLoader<ID, T> extends AsyncLoader<ID, T, GetMoreLoader<ID, T>> {

        private final int mOffset;

        GetMoreLoader(Context context, CommonDataManager manager, ID queryParam, int offset) {
            super(context, manager, queryParam);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            final MailboxProfile profile = getMailboxContext().getProfile();
            // The offset comes from the constructor and the page size from mLimit, for example
            // offset 60 with the default limit of 60.
            final LoadMailsParams<ID> params = new LoadMailsParams<>(getMailboxContext(), mQueryParam, mOffset, mLimit);
            final CopyableCommand<?, ?, ?> syncCmd = createSyncCmd(params, mRequestInitiator);

            @SuppressWarnings("unchecked")
            SyncLoadCommand<T, Integer> cmd = new SyncLoadCommand<>(
                    mManager.getApplicationContext(), getMailboxContext(),
                    createLocalCmd(params), syncCmd);
            // The profile may be null here, since it is only handed on to the completion listener.
            mManager.submitRequest(cmd, createAuthCompletedListener(profile, syncCmd, params));
            return null;
        }
    }

    abstract static class RefreshLoader<ID, T> extends AsyncLoader<ID, T, RefreshLoader<ID, T>> {

        RefreshLoader(Context context, CommonDataManager manager, ID queryParam) {
            super(context, manager, queryParam);
        }

        @Override
        protected Void loadInternal() {
            final MailboxProfile profile = getMailboxContext().getProfile();
            // Unlike GetMoreLoader, this dereferences the profile, so a mailbox profile must exist
            // before load() is called.
            final String login = profile.getLogin();
            // A refresh always starts at offset 0 with the current limit.
            final LoadMailsParams<ID> params = new LoadMailsParams<>(getMailboxContext(), mQueryParam, 0, mLimit);
            MailboxSyncCommand<T, Integer> syncCommand = new MailboxSyncCommand<>(
                    getContext(), getMailboxContext(), createSyncCmd(params, mRequestInitiator));
            LocalThenSyncCommand cmd = new LocalThenSyncCommand(
                    createLocalCmd(params), syncCommand);
            // The single-command callback reacts only to non-cancelled local database commands;
            // single results of the sync command are not forwarded here.
            mManager.submitRequest(cmd, createAuthCompletedListener(profile, syncCommand, params), new DefaultDataManagerImpl.OnSingleCommandCompleted(login, getSingleCommandCallback()) {
                @Override
                public <V> void onSingleComplete(Command<?, V> command, V result) {
                    if (!command.isCancelled() && command instanceof DbStatusHelper) {
                        super.onSingleComplete(command, result);
                        // The onLocalCmdCompleted hook runs only when the local response did not
                        // fail; by default it does nothing.
                        if (!((AsyncDbHandler.CommonResponse) result).isFailed()) {
                            onLocalCmdCompleted(params, result);
                        }
                    }
                }
            });
            return null;
        }

        <V> void onLocalCmdCompleted(LoadMailsParams<ID> params, V result) {
        }
    }
}
