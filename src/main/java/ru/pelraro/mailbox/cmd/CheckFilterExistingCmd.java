/*
 * Reads the shared filters cache after pointing it at the mailbox's login. It returns the first
 * filter whose senders are the same addresses as those in the params, ignoring order and
 * duplicates, and makes no network call.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.HashSet;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Looks among the account's loaded filters for one on the same senders; the result is that
 * filter, or null.
 */
public class CheckFilterExistingCmd extends Command<FilterParameters, Filter> {

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    public CheckFilterExistingCmd(Context context, MailboxContext mailboxContext, FilterParameters parameters) {
        super(parameters);
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    @Override
    protected Filter onExecute() {
        FiltersCache cache = CommonDataManager.from(mContext).getCache().getFiltersCache();
        // Switches the shared cache's account before reading, so getAll returns this mailbox's
        // filters.
        cache.setAccountName(mMailboxContext.getProfile().getLogin());
        for (Filter filter : cache.getAll()) {
            // Compared as sets, so [a, b, a] matches [b, a] but [a] does not match [a, b]. Folder
            // and read flag play no part.
            if (new HashSet<>(filter.getParameters().getSenders()).equals(new HashSet<>(getParams().getSenders()))) {
                return filter;
            }
        }
        // Null means no cached filter has these senders.
        return null;
    }
}
