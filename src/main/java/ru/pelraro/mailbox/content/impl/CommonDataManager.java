package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.TransportType;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

/**
 * What every data manager shares: the application, the current account and folder, the caches,
 * the access checks, submitting commands to the request arbitor, change notices to content
 * observers, and the initialization that loads the accounts.
 */
public abstract class CommonDataManager implements DataManager {

    private static final String PREF_CURRENT_LOGIN = "cur_account_login";

    private final Application mContext;
    private final MailCache mCache = new MailCache();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile BaseMailboxContext mMailboxContext = new BaseMailboxContext(null);

    public CommonDataManager(Application context, String dataBaseName) {
        mContext = context;
    }

    public static CommonDataManager from(Context context) {
        return Locator.from(context).locate(CommonDataManager.class);
    }

    public Application getApplicationContext() {
        return mContext;
    }

    /**
     * Runs createInitializationCommand. A PIN saved by then locks the data until it is entered.
     */
    public void initialize() {
        getPinStorage().lock();
        submitRequest(createInitializationCommand());
    }

    /**
     * Loads the accounts and selects the saved current account, or the first one, before any
     * command that follows it in the initialization runs.
     */
    protected Command<?, ?> createInitializationCommand() {
        return new LoadAccountsInMailCacheCmd(mContext) {
            @Override
            protected AsyncDbHandler.CommonResponse<MailboxProfile, String> request(SQLiteDatabase db) {
                AsyncDbHandler.CommonResponse<MailboxProfile, String> response = super.request(db);
                String saved = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_CURRENT_LOGIN, null);
                MailboxProfile profile = saved == null ? null : mCache.getAccountsCache().get(saved);
                List<MailboxProfile> accounts = getAccounts();
                if (profile == null && !accounts.isEmpty()) {
                    profile = accounts.get(0);
                }
                if (profile != null) {
                    setAccount(profile);
                }
                return response;
            }
        };
    }

    // accounts

    /**
     * A copy of the current context, so a caller may set its folder without touching the data
     * manager's own.
     */
    @Override
    public MailboxContext getMailboxContext() {
        BaseMailboxContext origin = mMailboxContext;
        BaseMailboxContext context = new BaseMailboxContext(origin.getProfile());
        context.setFolder(origin.getFolderId());
        return context;
    }

    public MailboxContext getMailboxContextOrigin() {
        return mMailboxContext;
    }

    /**
     * A loaded account, or for an account AccountManager holds but the profiles are not loaded
     * yet, a profile built from AccountManager; null for an unknown login.
     */
    @Override
    public MailboxProfile getAccount(String login) {
        MailboxProfile profile = mCache.getAccountsCache().get(login);
        if (profile == null && login != null) {
            AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(mContext);
            for (Account account : accountManager.getAccountsByType("com.my.mail")) {
                if (account.name.equals(login)) {
                    profile = new MailboxProfile(login, accountManager.getPassword(account));
                    String transport = accountManager.getUserData(account, "transport_type");
                    if (transport != null) {
                        profile.setTransportType(TransportType.valueOf(transport));
                    }
                }
            }
        }
        return profile;
    }

    @Override
    public List<MailboxProfile> getAccounts() {
        return mCache.getAccountsCache().getAll();
    }

    /**
     * Makes the profile current (null: none) and keeps its login for the next start. A new
     * account wakes the request arbitor that the last logout paused.
     */
    @Override
    public void setAccount(MailboxProfile profile) {
        BaseMailboxContext context = new BaseMailboxContext(profile);
        mMailboxContext = context;
        String login = profile == null ? null : profile.getLogin();
        mCache.getFoldersCache().setAccountName(login);
        if (profile == null) {
            return;
        }
        if (mCache.getAccountsCache().get(login) == null) {
            mCache.getAccountsCache().put(profile);
        }
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_CURRENT_LOGIN, login).apply();
        RequestArbitor.from(mContext).setPaused(false);
        notifyProfileChanged(profile);
    }

    protected void notifyProfileChanged(MailboxProfile mailboxProfile) {
        notifyResourceChanged(MailboxProfile.getContentUri(mailboxProfile.getLogin()));
    }

    public boolean isPinLocked() {
        return getPinStorage().isLocked();
    }

    // folder

    @Override
    public long getCurrentFolderId() {
        return mMailboxContext.getFolderId();
    }

    @Override
    public void setCurrentFolderId(long folderId) {
        mMailboxContext.setFolder(folderId);
    }

    /**
     * Falls back to the inbox (id 0) when the current folder is gone from the loaded folders.
     * Negative ids are the virtual folders, which always exist.
     */
    protected void ensureExistingFolderSelected() {
        long folderId = getCurrentFolderId();
        MailboxProfile profile = mMailboxContext.getProfile();
        if (folderId > 0 && profile != null && mCache.getFoldersCache().get(folderId, profile.getLogin()) == null) {
            setCurrentFolderId(0);
        }
    }

    /**
     * Unread mails of all accounts' loaded folders.
     */
    public int getAccountsUnreadCount() {
        int count = 0;
        for (MailboxProfile profile : getAccounts()) {
            for (MailBoxFolder folder : mCache.getFoldersCache().getAll(profile.getLogin())) {
                count += folder.getUnreadCount();
            }
        }
        return count;
    }

    // caches

    public MailCache getCache() {
        return mCache;
    }

    /**
     * The same store as getCache, used by key: profiles by login, the configuration under 1.
     */
    public MailCache getOriginalCache() {
        return mCache;
    }

    // access checks

    public MailboxAccessChecker getAccessChecker() {
        return new MailboxAccessChecker(mContext, getMailboxContext(), this);
    }

    // requests

    public void submitRequest(Command<?, ?> command) {
        RequestArbitor.from(mContext).addCommand(command);
    }

    public void submitRequest(Command<?, ?> command, CommandCompleteListener listener) {
        RequestArbitor.from(mContext).addCommandWithCallback(command, listener);
    }

    public void submitRequest(CommandBatch command, CommandCompleteListener listener, SingleCompleteListener singleListener) {
        RequestArbitor.from(mContext).addCommandWithProgress(command, listener, singleListener);
    }

    public void cancelRequests() {
        RequestArbitor.from(mContext).cancelAll();
    }

    // notices

    public void notifyResourceChanged(Uri uri) {
        mContext.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Tells the observers from the main thread, for callers on a worker thread.
     */
    public void postResourceInvalidated(final Uri uri) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyResourceChanged(uri);
            }
        });
    }

    protected void onThreadLoaded(String threadId) {
        notifyResourceChanged(Uri.withAppendedPath(MailThreadRepresentation.getContentUri(), threadId));
    }

    // logout hooks

    /**
     * The folders, filters and threads in memory belong to the account that leaves; they are
     * loaded again for the next one.
     */
    protected void onLogout() {
        mCache.getFoldersCache().clear();
        mCache.getFiltersCache().clear();
        mCache.getMailThreadsCache().clear();
    }

    /**
     * With no account left, nothing cached stays.
     */
    protected void unregisterAll() {
        mCache.clear();
    }

    protected void clearContactShortcuts() {
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                shortcutManager.removeAllDynamicShortcuts();
            }
        }
    }
}
