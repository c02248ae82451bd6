/*
 * Immutable settings of one advertising content: when it was fetched, which folder ids may show
 * it, and whether a foreground reload may replace it.
 */
package ru.pelraro.mailbox.content;

import java.util.Set;

public class AdvertisingSettingsImpl implements AdvertisingSettings {
    private final long mLastRefresh;
    private final Set<Long> mAllowedFolders;
    private final boolean mForegroundReloadEnabled;

    public AdvertisingSettingsImpl(long lastRefresh, Set<Long> allowedFolders, boolean foregroundReloadEnabled) {
        mLastRefresh = lastRefresh;
        mAllowedFolders = allowedFolders;
        mForegroundReloadEnabled = foregroundReloadEnabled;
    }

    @Override
    public long getLastRefresh() {
        return mLastRefresh;
    }

    @Override
    public boolean isFolderAllowed(long folderId) {
        // The long id is boxed to Long for contains, so the set must hold Long values; a null set
        // throws here.
        return mAllowedFolders.contains(folderId);
    }

    /**
     * Whether content fetched while the app is in front may replace what is shown.
     */
    public boolean isForegroundReloadEnabled() {
        return mForegroundReloadEnabled;
    }
}
