package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;

/**
 * The mails a search finds, in pages of 100 within a search session, each tagged with its search.
 */
public class SearchLoader extends MailItemsLoader<MailMessage, MailboxSearch> {

    public SearchLoader(CommonDataManager manager) {
        super(manager, MergeChunkToDb.KIND_SEARCH);
    }
}
