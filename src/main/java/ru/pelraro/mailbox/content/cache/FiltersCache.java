package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Filter;

/**
 * The loaded filters of every account; getAll answers those of the account name set last.
 */
public class FiltersCache {

    private final List<Filter> mFilters = new ArrayList<>();
    private volatile String mAccountName;

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public synchronized List<Filter> getAll() {
        List<Filter> result = new ArrayList<>();
        for (Filter filter : mFilters) {
            if (mAccountName != null && mAccountName.equals(filter.getAccountName())) {
                result.add(filter);
            }
        }
        return result;
    }

    /**
     * Replaces the filters of the account with these.
     */
    public synchronized void putAll(String login, List<Filter> filters) {
        for (int i = mFilters.size() - 1; i >= 0; i--) {
            if (login.equals(mFilters.get(i).getAccountName())) {
                mFilters.remove(i);
            }
        }
        mFilters.addAll(filters);
    }

    public synchronized void clear() {
        mFilters.clear();
    }
}
