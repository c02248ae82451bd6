/*
 * Holds one page of search results: the mails from one server response, the total count the server
 * reported, and the search they belong to. getItems and getSearches expose these through
 * SearchChunk, with the search returned as a one-element list.
 */
package ru.pelraro.mailbox.cmd;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.SearchChunk;
import ru.pelraro.mailbox.content.MailMessage;

public class MailsChunkResult implements SearchChunk<MailMessage, MailboxSearch>
{

    private final List<MailMessage> mails;
    private final int serverItemsCount;
    private final MailboxSearch search;

    public MailsChunkResult(List<MailMessage> mails, int totalCount, MailboxSearch search)
    {
        // This is a read-only view, so later changes the owner makes to the passed list still show
        // through.
        this.mails = Collections.unmodifiableList(mails);
        // This is the total across all pages, not the size of this chunk.
        serverItemsCount = totalCount;
        this.search = search;
    }

    public int getServerItemsCount()
    {
        return serverItemsCount;
    }

    public List<MailMessage> getMails()
    {
        return mails;
    }

    @Override
    public Collection<MailboxSearch> getSearches()
    {
        return Collections.singletonList(search);
    }

    @Override
    public Collection getItems()
    {
        return getMails();
    }
}
