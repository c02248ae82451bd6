package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SearchChunk;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads a list page by page from the server and then merges what it loaded into the database.
 * A subclass queues the first page (enqueueLoad), and from each chunk result the next page or the
 * merge; after the merge come the subclass's extra commands.
 */
@LogConfig(logLevel = Level.D, logTag = "PagedMailsCommand")
public abstract class PagedMailsCommand<T, ID, S> extends MailboxCommandBase {

    private static final Log LOG = Log.getLog(PagedMailsCommand.class);

    private final List<T> mLoadedMails = new ArrayList<>();
    private final RequestInitiator mInitiator;

    protected PagedMailsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        super(context, params.getMailboxContext());
        mInitiator = initiator;
    }

    protected abstract void enqueueLoad();

    abstract boolean hasMorePages(List<T> loaded, S container, int desiredLimit);

    abstract long getTotalItemsCount();

    abstract Command<?, ?> createLoadCommand(LoadMailsParams<ID> params, RequestInitiator initiator);

    abstract MergeChunkToDb<? extends MergeChunkToDb.Item<T>, T, Integer> createMergeTask(List<T> loaded, int cutOff);

    /**
     * Commands to run after the merge, for the folders and accounts whose lists changed.
     */
    protected abstract List<Command> createExtraCommands(Collection<Long> notifiedKeys, Collection<String> notifiedAccounts);

    Command<?, ?> createLoadCommand(LoadMailsParams<ID> params) {
        return createLoadCommand(params, mInitiator);
    }

    List<T> getLoadedMails() {
        return mLoadedMails;
    }

    /**
     * The items of a chunk join the loaded ones, which the paging and the merge go by.
     */
    void notifyMailsChanged(List<T> mails) {
        mLoadedMails.addAll(mails);
    }

    /**
     * Hears the containers of each chunk with the server's totals; nothing keeps them here.
     */
    void notifySearchChanged(List<S> containers) {
    }

    boolean isChunkResult(Command<?, ?> command, Object result) {
        return CommandStatusHelper.statusOK(result) && ((CommandStatus<?>) result).getData() instanceof SearchChunk;
    }

    boolean isFinalResult(Command<?, ?> command, Object result) {
        return command instanceof MergeChunkToDb;
    }

    @Override
    protected <V> V onExecuteCommand(Command<?, V> command) {
        V result = super.onExecuteCommand(command);
        if (isFinalResult(command, result)) {
            LOG.d("Merged " + mLoadedMails.size() + " of " + getTotalItemsCount());
            for (Command extra : createExtraCommands(Collections.singleton(getMailboxContext().getFolderId()),
                    Collections.singleton(getLogin()))) {
                addCommand(extra);
            }
        }
        return result;
    }
}
