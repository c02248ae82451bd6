/*
 * Loads search results from the server in pages of 100 and merges them into the database. The
 * constructor queues the first load. Each OK chunk result that passes through onExecuteCommand
 * goes to handleSearchResult. That method publishes the server total, tags the mails with the
 * search and notifies listeners. It then queues either the next page load or, once paging stops, a
 * merge of all loaded mails. When the final result arrives, it becomes this command's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeSearchMessages;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SearchChunk;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchMailsCmd extends PagedMailsCommand<MailMessage, MailboxSearch, MailboxSearch>
{
    private final int offset;
    private final int limit;
    /**
     * This is sent with every page request built by createLoadCommand.
     */
    private int searchSessionId;
    private final LoadMailsParams<MailboxSearch> params;

    public SearchMailsCmd(Context context, LoadMailsParams<MailboxSearch> params, int searchSessionId, RequestInitiator initiator)
    {
        super(context, params, initiator);
        this.searchSessionId = searchSessionId;
        this.params = params;
        offset = params.getOffset();
        limit = params.getLimit();
        enqueueLoad();
    }

    @Override
    protected void enqueueLoad()
    {
        addCommand(createLoadCommand(params));
    }

    @Override
    boolean hasMorePages(List<MailMessage> loaded, MailboxSearch mailboxSearch, int desiredLimit)
    {
        int mailsSize = loaded.size();
        // Paging continues only when this page was full (exactly 100 mails) and fewer than
        // desiredLimit mails are loaded. Example: with desiredLimit 250, a full page continues
        // while the loaded count is under 250, and a page of 60 stops.
        return mailsSize > 0 && getLoadedMails().size() < desiredLimit && mailsSize == 100;
    }

    @Override
    long getTotalItemsCount()
    {
        return params.getContainerId().getServerItemsCount();
    }

    @Override
    Command<?, ?> createLoadCommand(LoadMailsParams<MailboxSearch> params, RequestInitiator initiator)
    {
        // Pages are numbered from 1. Offset 0 with nothing loaded gives (0+0+100)/100 = 1, and 100
        // loaded gives page 2. Offset 50 with 100 loaded gives 250/100 = 2, because integer
        // division drops the remainder.
        int page = (params.getOffset() + getLoadedMails().size() + 100) / 100;
        return params.getMailboxContext().getTransport()
                .createSearchCommand(mContext, params.getMailboxContext(), page,
                        100, searchSessionId, params.getContainerId());
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.Item<MailMessage>, MailMessage, Integer> createMergeTask(
            final List<MailMessage> loaded, final int cutOff)
    {
        return new MergeSearchMessages(mContext, new MergeMailItems.Params<MailMessage, MailboxSearch>(loaded, params, cutOff));
    }

    @Override
    protected <V> V onExecuteCommand(Command<?, V> command)
    {
        V result = super.onExecuteCommand(command);
        if (isChunkResult(command, result))
        {
            CommandStatus.OK status = (CommandStatus.OK) result;
            SearchChunk<MailMessage, MailboxSearch> chunkResult = (SearchChunk<MailMessage, MailboxSearch>) status.getData();
            handleSearchResult(chunkResult);
        }
        else if (isFinalResult(command, result))
        {
            setResult(result);
        }
        return result;
    }

    void handleSearchResult(SearchChunk<MailMessage, MailboxSearch> result)
    {
        MailsChunkResult mailResult = (MailsChunkResult) result;
        // A new search built from the one in params carries the server total; listeners receive
        // it, and every mail in this chunk is tagged with it.
        MailboxSearch searchLine = new MailboxSearch(params.getContainerId());
        searchLine.setServerItemsCount(mailResult.getServerItemsCount());
        notifySearchChanged(Collections.singletonList(searchLine));


        // The search that came back with the chunk, not searchLine, drives the next page request.
        MailboxSearch search = mailResult.getSearches().iterator().next();
        List<MailMessage> mails = new ArrayList<MailMessage>(result.getItems());
        attachSearch(mails, searchLine);

        notifyMailsChanged(mails);

        if (hasMorePages(mails, search, limit))
        {
            // The next load reuses the original offset and limit; createLoadCommand adds the
            // loaded count to pick the page.
            addCommand(createLoadCommand(new LoadMailsParams<MailboxSearch>(getMailboxContext(), search,
                    params.getOffset(), params.getLimit())));
        }
        else
        {
            // Only after paging stops are all loaded mails merged, with the first requested offset
            // passed as the cut-off.
            addCommand(createMergeTask(getLoadedMails(), offset));
        }
    }

    private void attachSearch(List<MailMessage> mails, MailboxSearch searchLine)
    {
        for (MailMessage mail : mails)
        {
            mail.setMailboxSearch(searchLine);
        }
    }

    @Override
    protected List<Command> createExtraCommands(Collection<Long> notifiedKeys, Collection<String> notifiedAccounts)
    {
        // No extra commands follow the notifications for search results.
        return new ArrayList<Command>();
    }
}
