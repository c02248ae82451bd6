package ru.pelraro.mailbox;

/**
 * A search of the mailbox by its text, with the number of mails the server found for it. Searches
 * with the same text are equal.
 */
public class MailboxSearch {

    private final String mQuery;
    private int mServerItemsCount;

    public MailboxSearch(String query) {
        mQuery = query;
    }

    public MailboxSearch(MailboxSearch search) {
        this(search.mQuery);
        mServerItemsCount = search.mServerItemsCount;
    }

    public String getQuery() {
        return mQuery;
    }

    public int getServerItemsCount() {
        return mServerItemsCount;
    }

    public void setServerItemsCount(int serverItemsCount) {
        mServerItemsCount = serverItemsCount;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MailboxSearch && mQuery.equals(((MailboxSearch) o).mQuery);
    }

    @Override
    public int hashCode() {
        return mQuery.hashCode();
    }

    @Override
    public String toString() {
        return "MailboxSearch{" + mQuery + "}";
    }
}
