/*
 * Keeps the folders of all accounts in one list, guarded by the instance lock, and filters it by
 * account name on each read. putAll swaps one account's folders, and setAccountName picks the
 * account that the no-argument getAll uses.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The loaded folders of every account. getAll answers the current account's folders.
 */
public class FoldersCache {

    private final List<MailBoxFolder> mFolders = new ArrayList<>();
    /**
     * Volatile because setAccountName is not synchronized, while getAll reads the field under the
     * lock.
     */
    private volatile String mAccountName;

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public synchronized List<MailBoxFolder> getAll() {
        return getAll(mAccountName);
    }

    public synchronized List<MailBoxFolder> getAll(String login) {
        List<MailBoxFolder> result = new ArrayList<>();
        for (MailBoxFolder folder : mFolders) {
            // A null login matches no folder, so with no account set getAll returns an empty list.
            if (login != null && login.equals(folder.getAccountName())) {
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * The first folder with this id, whatever its account.
     */
    public synchronized MailBoxFolder get(long folderId) {
        for (MailBoxFolder folder : mFolders) {
            if (folder.getId() == folderId) {
                return folder;
            }
        }
        return null;
    }

    public synchronized MailBoxFolder get(long folderId, String login) {
        for (MailBoxFolder folder : getAll(login)) {
            if (folder.getId() == folderId) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Replaces the folders of the account with these.
     */
    public synchronized void putAll(String login, List<MailBoxFolder> folders) {
        // Removing first stops one account's folders from piling up across loads. The new folders
        // are appended as given, with no check that their account name equals login.
        mFolders.removeAll(getAll(login));
        mFolders.addAll(folders);
    }

    public synchronized void clear() {
        mFolders.clear();
    }
}
