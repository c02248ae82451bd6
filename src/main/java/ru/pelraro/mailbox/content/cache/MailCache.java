/*
 * Holds one insertion-ordered map per class, keyed by whatever key the caller picks, plus four
 * typed caches. The generic methods lock the MailCache instance, while the folder, filter and
 * thread caches lock themselves. AccountsCache has no storage of its own: it stores profiles in
 * the MailboxProfile map under their login, so clear drops the accounts along with everything
 * else.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The data manager's in-memory store: loaded objects by class and key (profiles by login, the
 * configuration under id 1), and the typed caches of folders, filters, threads and accounts.
 */
public class MailCache {

    /**
     * Keyed by the exact Class passed in, so a value put under one class is not found through a
     * subclass or superclass key.
     */
    private final Map<Class<?>, Map<Object, Object>> mEntries = new LinkedHashMap<>();
    private final FoldersCache mFoldersCache = new FoldersCache();
    private final FiltersCache mFiltersCache = new FiltersCache();
    private final MailThreadsCache mMailThreadsCache = new MailThreadsCache();
    private final AccountsCache mAccountsCache = new AccountsCache();

    public synchronized <T> T get(Class<T> type, Object key) {
        Map<Object, Object> entries = mEntries.get(type);
        // Null for both an unknown class and an unknown key; cast checks the stored value against
        // type at run time.
        return entries == null ? null : type.cast(entries.get(key));
    }

    public synchronized <T> void put(Class<T> type, Object key, T value) {
        Map<Object, Object> entries = mEntries.get(type);
        // The inner map is created on the first put for a class, which is why get, remove and
        // getAll allow it to be absent.
        if (entries == null) {
            entries = new LinkedHashMap<>();
            mEntries.put(type, entries);
        }
        // Putting an existing key replaces its value but keeps its first position in getAll order,
        // as LinkedHashMap does.
        entries.put(key, value);
    }

    public synchronized void remove(Class<?> type, Object key) {
        Map<Object, Object> entries = mEntries.get(type);
        if (entries != null) {
            entries.remove(key);
        }
    }

    /**
     * In the order they were put.
     */
    public synchronized <T> List<T> getAll(Class<T> type) {
        List<T> result = new ArrayList<>();
        Map<Object, Object> entries = mEntries.get(type);
        if (entries != null) {
            for (Object value : entries.values()) {
                result.add(type.cast(value));
            }
        }
        return result;
    }

    public synchronized void clear() {
        mEntries.clear();
        mFoldersCache.clear();
        mFiltersCache.clear();
        mMailThreadsCache.clear();
    }

    public FoldersCache getFoldersCache() {
        return mFoldersCache;
    }

    public FiltersCache getFiltersCache() {
        return mFiltersCache;
    }

    public MailThreadsCache getMailThreadsCache() {
        return mMailThreadsCache;
    }

    public AccountsCache getAccountsCache() {
        return mAccountsCache;
    }

    /**
     * The profiles of this store, by login.
     */
    public class AccountsCache {

        public MailboxProfile get(String login) {
            return MailCache.this.get(MailboxProfile.class, login);
        }

        /**
         * The key is taken from getLogin at put time, so a profile whose login changes later stays
         * stored under the old key.
         */
        public void put(MailboxProfile profile) {
            MailCache.this.put(MailboxProfile.class, profile.getLogin(), profile);
        }

        public void remove(String login) {
            MailCache.this.remove(MailboxProfile.class, login);
        }

        public List<MailboxProfile> getAll() {
            return MailCache.this.getAll(MailboxProfile.class);
        }
    }

    /**
     * Static and locking on itself, unlike AccountsCache; putting a thread with an existing id
     * replaces the earlier one in place.
     */
    public static class MailThreadsCache {

        private final Map<String, MailThread> mThreads = new LinkedHashMap<>();

        public synchronized MailThread get(String threadId) {
            return mThreads.get(threadId);
        }

        public synchronized void put(MailThread thread) {
            mThreads.put(thread.getId(), thread);
        }

        public synchronized void clear() {
            mThreads.clear();
        }
    }
}
