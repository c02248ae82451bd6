/*
 * Runs a chain of sub-commands one after another on the calling thread and remembers the running
 * one so cancel can reach it. A search gets a session id first, then runs SearchMailsCmd with it.
 * Other kinds load mails or threads and, if the load succeeds and nothing was cancelled, merge
 * them into the database at the params' offset. equals and hashCode include the kind, so equal
 * params of different kinds count as different commands.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CopyableCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SearchMailsCmd;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Loads a page of a list (MergeChunkToDb's kinds) from the server and stores it. A search first
 * opens a search session and pages through SearchMailsCmd. The result is the server's status; a
 * cancelled sync stores nothing and fails.
 * As a copyable command, a push insert cancels it and replays its copy.
 */
public class SyncMailsCommand<ID> extends CopyableCommand<LoadMailsParams<ID>, CommandStatus<?>, SyncMailsCommand<ID>> {

    private final Context mContext;
    private final String mKind;
    private final RequestInitiator mInitiator;
    /**
     * Volatile because cancel may be called on a different thread from execute. It points at the
     * sub-command started last and is not cleared when that sub-command ends.
     */
    private volatile Command<?, ?> mCurrent;

    public SyncMailsCommand(Context context, LoadMailsParams<ID> params, String kind, RequestInitiator initiator) {
        super(params);
        mContext = context;
        mKind = kind;
        mInitiator = initiator;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        CommandStatus<?> status = sync();
        // A cancel that lands after the last sub-command finished still turns a good status into
        // ERROR, so a cancelled run never reports success.
        return isCancelled() ? new CommandStatus.ERROR<>() : status;
    }

    @SuppressWarnings("unchecked")
    private CommandStatus<?> sync() {
        LoadMailsParams<ID> params = getParams();
        if (MergeChunkToDb.KIND_SEARCH.equals(mKind)) {
            CommandStatus<?> status = run(new GetSearchSessionIdCommand(mContext,
                    new GetSearchSessionIdCommand.Params(params.getMailboxContext())));
            // A failed session request is returned as it is. A cancelled one also returns its
            // status, which onExecute then replaces with ERROR.
            if (!CommandStatusHelper.statusOK(status) || isCancelled()) {
                return status;
            }
            int session = ((GetSearchSessionIdCommand.OkData) status.getData()).getSessionId();
            Object result = run(new SearchMailsCmd(mContext, (LoadMailsParams<MailboxSearch>) params, session, mInitiator));
            // A CommandStatus from SearchMailsCmd is passed on directly. Any other result is
            // judged with DbStatusHelper, and on success the session status is returned.
            if (result instanceof CommandStatus) {
                return (CommandStatus<?>) result;
            }
            return DbStatusHelper.statusOK(result) ? status : new CommandStatus.ERROR<>(result);
        }
        LoadMailsCommand.Params request = new LoadMailsCommand.Params(mKind, params);
        // Threads use LoadThreadsCommand and MergeThreads, whose params are typed by Long ids.
        // Every other kind goes through LoadMailsCommand and MergeMailItems with the kind.
        boolean threads = MergeChunkToDb.KIND_THREADS.equals(mKind);
        CommandStatus<?> status = run(threads ? new LoadThreadsCommand(mContext, request) : new LoadMailsCommand(mContext, request));
        if (CommandStatusHelper.statusOK(status) && !isCancelled()) {
            Command<?, ?> merge = threads
                    ? new MergeThreads(mContext, new MergeMailItems.Params<>((List<MailThreadRepresentation>) status.getData(),
                    (LoadMailsParams<Long>) params, params.getOffset()))
                    : new MergeMailItems<>(mContext, new MergeMailItems.Params<>((List<MailMessage>) status.getData(),
                    params, params.getOffset()), mKind);
            // A failed merge returns ERROR carrying the merge's own result. On success the load
            // status is returned with its data.
            if (!DbStatusHelper.statusOK(run(merge))) {
                return new CommandStatus.ERROR<>(merge.getResult());
            }
        }
        return status;
    }

    /**
     * Sets mCurrent before execute, so a cancel that arrives while this command runs reaches it.
     */
    private <R> R run(Command<?, R> command) {
        mCurrent = command;
        return command.execute();
    }

    @Override
    public void cancel() {
        // Marks this command cancelled first, then cancels the running child through a local copy
        // of the volatile field, so the null check and the call see the same command.
        super.cancel();
        Command<?, ?> current = mCurrent;
        if (current != null) {
            current.cancel();
        }
    }

    @Override
    public SyncMailsCommand<ID> copy() {
        // The copy shares the context, params, kind and initiator but is a new command, not
        // cancelled, that can be run again.
        return new SyncMailsCommand<>(mContext, getParams(), mKind, mInitiator);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && mKind.equals(((SyncMailsCommand<?>) o).mKind);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + mKind.hashCode();
    }
}
