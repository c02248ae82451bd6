/*
 * Serves as the app's data manager on top of CommonDataManager. Most public operations run a chain
 * of access checks (data manager, PIN, authorization, and folder or permission where needed),
 * build a command or a CommandChain for an account context, and pass it to submitRequest.
 * Completion usually goes through OnAuthCommandCompletedWithListener or its unchecked parent,
 * which run the authorized-completion handling before forwarding to the caller's listener. Folder
 * lookups combine the cached real folders with three virtual folders held here. Logout clears
 * local state at once, queues database and server cleanup asynchronously, and switches to another
 * account; accounts marked as deleting in the account manager get their logout retried during
 * initialization. Configuration is read from the cache or database and written back, and the local
 * push polling schedule is set from its fetch period.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import ru.pelraro.CommandFactory;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.UnreadCountIndicator;
import ru.pelraro.fragments.mailbox.AccountStateStorage;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.FolderLoginData;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AsyncCmd;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.CheckEmailInAddressBookCmd;
import ru.pelraro.mailbox.cmd.CheckFilterExistingCmd;
import ru.pelraro.mailbox.cmd.CheckPinCmd;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandChain;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.CreateFilterCmd;
import ru.pelraro.mailbox.cmd.DeleteCredentialsCmd;
import ru.pelraro.mailbox.cmd.GetContactsCmd;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.LoadFoldersCmd;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.LoadMessageCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.QueuedAsyncCmd;
import ru.pelraro.mailbox.cmd.RbRequestCmd;
import ru.pelraro.mailbox.cmd.RefreshAttachLinksCmd;
import ru.pelraro.mailbox.cmd.RefreshFiltersCmd;
import ru.pelraro.mailbox.cmd.RefreshProfileCmd;
import ru.pelraro.mailbox.cmd.RemoveFolderMailItems;
import ru.pelraro.mailbox.cmd.SearchPeopleCmd;
import ru.pelraro.mailbox.cmd.SendAvatarCmd;
import ru.pelraro.mailbox.cmd.SendReplyCmd;
import ru.pelraro.mailbox.cmd.SetThreadsEnabledCmd;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.mailbox.cmd.SyncThreadsSettingCmd;
import ru.pelraro.mailbox.cmd.ThreadsSettingCmd;
import ru.pelraro.mailbox.cmd.UndoController;
import ru.pelraro.mailbox.cmd.UpdateFilterCmd;
import ru.pelraro.mailbox.cmd.database.ClearProfileDbCommand;
import ru.pelraro.mailbox.cmd.database.DbCommandGroup;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.database.SelectConfigurationCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.database.UpdateConfigurationCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.PersistSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.server.AccountParams;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.CancelSyncCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ChangeNameCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.server.GetUserDataCommand;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.cmd.server.LogoutCommand;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.SyncCommand;
import ru.pelraro.mailbox.cmd.server.TerminateSessionsCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.UpdateAvatarCmd;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SendMessagePersistParams;
import ru.pelraro.mailbox.content.ThreadManager;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.mailbox.content.cache.FoldersCache;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {
    /**
     * Virtual folders keyed by the ids -2, -3 and -4. getFolder checks this map before the folder
     * cache, so these ids never reach the cache. The LinkedHashMap keeps insertion order, so
     * getAllFolders appends them as all unread, all flagged, then with attachments.
     */
    private Map<Long, MailBoxFolder> virtualFolders = new LinkedHashMap<>();
    /**
     * Created in the constructor from the application context and returned by getPinStorage;
     * checkPin and savePin both hand this same instance to their commands.
     */
    private final PinStorage mAccountManagerPinStorage;
    /**
     * Decides from the cached folder list whether getFoldersInternal must submit a LoadFoldersCmd;
     * it is consulted on every folder list read.
     */
    private final ReloadFoldersStrategy mReloadFoldersStrategy;
    /**
     * One undo controller per manager, returned unchanged by getUndoController.
     */
    private final UndoController mUndoController = new UndoController();
    /**
     * The managers and loaders below each receive this instance while it is still being built:
     * field initializers run before the constructor body, so at that point virtualFolders is empty
     * and the pin storage and reload strategy fields are still null.
     */
    private final ThreadManager mThreadManager = new ThreadManagerImpl(this);
    private final MailManager mMailManager = new MailManagerImpl(this);
    private final AdsManager mAdsManager = new AdsManagerImpl(this);
    /**
     * Each loader is created once and the same instance is returned by its getter, so all callers
     * share whatever state it keeps.
     */
    private MessagesLoader mMessagesLoader = new MessagesLoader(this);
    private ThreadsLoader mThreadsLoader = new ThreadsLoader(this);
    private ThreadMessagesLoader mThreadMessagesLoader = new ThreadMessagesLoader(this);
    private SearchLoader mSearchLoader = new SearchLoader(this);

    /**
     * The base constructor must run first because initVirtualFolders reads string resources
     * through getApplicationContext. The folder names are resolved once here, so they stay in the
     * locale active at construction.
     */
    public DefaultDataManagerImpl(Application context, String dataBaseName) {
        super(context, dataBaseName);
        initVirtualFolders();
        mAccountManagerPinStorage = new PinStorage(context);
        mReloadFoldersStrategy = new ReloadFoldersStrategy();
    }

    /**
     * Fills the virtual folder map. Each MailBoxFolder carries the same id as its key, so a folder
     * taken from the map can be looked up again by its own id.
     */
    private void initVirtualFolders() {
        virtualFolders.put(-2L, new MailBoxFolder(getApplicationContext().getString(com.my.mail.R.string.mailbox_all_unread), -2L));
        virtualFolders.put(-3L, new MailBoxFolder(getApplicationContext().getString(com.my.mail.R.string.mailbox_all_flagged), -3L));
        virtualFolders.put(-4L, new MailBoxFolder(getApplicationContext().getString(com.my.mail.R.string.mailbox_all_with_attachments), -4L));
    }

    @Override
    public EntityManager<MailMessage, Long> getMessagesLoader() {
        return mMessagesLoader;
    }

    @Override
    public EntityManager<MailThreadRepresentation, Long> getThreadsLoader() {
        return mThreadsLoader;
    }

    @Override
    public EntityManager<MailMessage, String> getThreadMessagesLoader() {
        return mThreadMessagesLoader;
    }

    @Override
    public EntityManager<MailMessage, MailboxSearch> getSearchLoader() {
        return mSearchLoader;
    }

    @Override
    public void getMailMessage(AccessCallBackHolder holder, String mailId, CommandCompleteListener loaderListener, RequestInitiator initiator, SelectMailContent.ContentType... contentType) throws AccessibilityException {
        LoadMessageCommand.LoadMessageParams params = new LoadMessageCommand.LoadMessageParams(mailId, getMailboxContext().getProfile().getLogin(), contentType);
        getMailMessageInternal(holder, getCurrentFolderId(), params, loaderListener, initiator);
    }

    @Override
    public void getMailMessage(AccessCallBackHolder holder, MailViewFragment.HeaderInfo headerInfo, CommandCompleteListener loaderListener, RequestInitiator initiator, SelectMailContent.ContentType... contentType) throws AccessibilityException {
        LoadMessageCommand.LoadMessageParams params = new LoadMessageCommand.LoadMessageParams(headerInfo.getMailMessageId(), getMailboxContext().getProfile().getLogin(), contentType);
        getMailMessageInternal(holder, headerInfo.getFolderId(), params, loaderListener, initiator);
    }

    /**
     * The checks run in order and throw AccessibilityException before anything is built, so a
     * failed check submits no command. getFolder may itself queue a folder reload when the folder
     * is not yet cached, even if the folder check then fails. The checked wrapper forwards the
     * result to loaderListener only when the command was not cancelled.
     */
    private void getMailMessageInternal(AccessCallBackHolder holder, long folderId, LoadMessageCommand.LoadMessageParams params, CommandCompleteListener loaderListener, RequestInitiator initiator) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folderId));
        MailboxContext profile = getMailboxContext();
        LoadMessageCommand loadMessageCommand = new LoadMessageCommand(getApplicationContext(), profile, params, initiator);
        CommandCompleteListener onCompleteListener = new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(loadMessageCommand, onCompleteListener);
    }

    @Override
    public Cancelable replyMailMessage(AccessCallBackHolder holder, String login, final String mailId, String text, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(login);
        SendReplyCmd command = new SendReplyCmd(getApplicationContext(), profile, mailId, text);
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListenerUnchecked(
                holder, profile.getProfile(), this, loaderListener) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                if (command.isCancelled()) {
                    return;
                }
                DefaultDataManagerImpl.this.notifyResourceChanged(MailMessage.getContentUri(mailId));
            }
        };
        submitRequest(command, onCompleteListener);
        return command;
    }

    @Override
    public void getSearchSuggestion(AccessCallBackHolder holder, CommandCompleteListener listener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        MailboxContext profile = getMailboxContext();
        SearchPeopleCmd searchCmd = new SearchPeopleCmd(getApplicationContext(), profile);
        CommandCompleteListener onCompleteListener = new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, listener);
        submitRequest(searchCmd, onCompleteListener);
    }

    @Override
    public void getContacts(AccessCallBackHolder holder, CommandCompleteListener listener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        MailboxContext profile = getMailboxContext();
        GetContactsCmd searchCmd = new GetContactsCmd(getApplicationContext(), new GetContactsCmd.Params());
        CommandCompleteListener onCompleteListener = new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, listener);
        submitRequest(searchCmd, onCompleteListener);
    }

    @Override
    public List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException {
        List<MailBoxFolder> result = new ArrayList<>(getFoldersInternal(holder));
        if (getMailboxContext().isFeatureSupported(MailFeature.ATTACHMENTS_SEARCH)) {
            result.addAll(virtualFolders.values());
        } else {
            for (Long folderId : virtualFolders.keySet()) {
                if (folderId.longValue() != -4L) {
                    result.add(virtualFolders.get(folderId));
                }
            }
        }
        return result;
    }

    @Override
    public List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException {
        return getFoldersInternal(holder);
    }

    /**
     * Unlike message loading this skips the PIN check. The cached list is returned at once; when
     * the strategy asks for a reload, the new folders arrive later through
     * FoldersRequestCompleted, so the caller first sees whatever the cache holds now.
     */
    private List<MailBoxFolder> getFoldersInternal(AccessCallBackHolder holder) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess();
        List<MailBoxFolder> mailFolders = getCache().getFoldersCache().getAll();
        if (mReloadFoldersStrategy.needReloadFolders(mailFolders)) {
            MailboxContext profile = getMailboxContext();
            submitLoadFoldersRequest(holder, profile, profile.getProfile());
        }
        return mailFolders;
    }

    /**
     * After the folders load completes, FoldersRequestCompleted calls
     * ensureExistingFolderSelected, so a selected folder that vanished on the server gets
     * replaced.
     */
    protected void submitLoadFoldersRequest(AccessCallBackHolder holder,
                                            MailboxContext mailboxContext, MailboxProfile profile) {
        LoadFoldersCmd cmd = new LoadFoldersCmd(getApplicationContext(), mailboxContext);
        CommandCompleteListener onCompleteListener = new FoldersRequestCompleted(
                holder, profile, this);
        submitRequest(cmd, onCompleteListener);
    }


    @Override
    protected void notifyProfileChanged(MailboxProfile mailboxProfile) {
        super.notifyProfileChanged(mailboxProfile);
        submitLoadFoldersRequest(new AccessCallBackHolder(null, null), getMailboxContext(), mailboxProfile);
    }

    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId) {
        return getFolder(holder, folderId, getMailboxContext().getProfile());
    }

    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId, MailboxProfile profile) {
        MailBoxFolder folder;
        if (virtualFolders.containsKey(folderId)) {
            folder = virtualFolders.get(folderId);
        } else {
            FoldersCache cache = getCache().getFoldersCache();
            if (profile == null) {
                folder = cache.get(folderId);
            } else {
                folder = cache.get(folderId, profile.getLogin());
                if (folder == null) {
                    submitLoadFoldersRequest(holder, getMailboxContext(), profile);
                }
            }
        }
        return folder;
    }

    @Override
    public List<Filter> getFilters(String accountName) {
        FiltersCache cache = getCache().getFiltersCache();
        cache.setAccountName(accountName);
        return cache.getAll();
    }

    @Override
    public void refreshFilters(AccessCallBackHolder holder, final String accountName, CommandCompleteListener loaderListener) throws AccessibilityException {
        final MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        RefreshFiltersCmd refresh = new RefreshFiltersCmd(getApplicationContext(), profile);
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                if (command.isCancelled()) {
                    return;
                }
                DefaultDataManagerImpl.this.notifyResourceChanged(Filter.getContentUri(profile.getProfile().getLogin()));
            }
        };
        submitRequest(refresh, onCompleteListener);
    }

    @Override
    public void deleteFilter(AccessCallBackHolder holder, CommandCompleteListener listener, final String accountName, String... filterIds) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        CommandChain deleteChain = new CommandChain(getApplicationContext(), profile, DeleteFilter.class);
        deleteChain.addCommand(new DeleteFilter(getApplicationContext(), new DeleteFilter.Params(profile, filterIds)));
        deleteChain.addCommand(new RefreshFiltersCmd(getApplicationContext(), profile));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, listener);
        submitRequest(deleteChain, onCompleteListener);
    }

    @Override
    public void cleanFolder(AccessCallBackHolder holder, final long folderId, CommandCompleteListener loaderListener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folderId));
        BaseMailboxContext mailboxContext = (BaseMailboxContext) getMailboxContext();
        mailboxContext.setFolder(folderId);
        Command<?, ?> command = new RemoveFolderMailItems(getApplicationContext(), mailboxContext, folderId);
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, mailboxContext.getProfile(), this, loaderListener);
        submitRequest(command, onCompleteListener);
    }

    @Override
    public void updateFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxProfile profile = getAccount(folder.getAccountName());
        MailboxContext context = new BaseMailboxContext(profile);
        new MailboxAccessChecker(getApplicationContext(), context, this).checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess().checkFolderAccess(folder);
        CommandChain updateChain = new CommandChain(getApplicationContext(), context, UpdateFolder.class);
        UpdateFolder updateFolderCommand = new UpdateFolder(getApplicationContext(), new UpdateFolder.Params(context, folder.getId(), folder.getName()));
        updateChain.addCommand(updateFolderCommand);
        LoadMailsParams<Long> params = new LoadMailsParams<>(context, 0L, 0, 0);
        updateChain.addCommand(CommandFactory.from(getApplicationContext()).createLoadMailsCommand(params));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, context.getProfile(), this, loaderListener);
        submitRequest(updateChain, onCompleteListener);
    }

    @Override
    public void deleteFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxProfile profile = getAccount(folder.getAccountName());
        MailboxContext context = new BaseMailboxContext(profile);
        ((BaseMailboxContext) context).setFolder(folder.getId());
        new MailboxAccessChecker(getApplicationContext(), context, this).checkDataManagerAccess().checkAuthorizedAccess().checkFolderAccess(folder);
        CommandChain deleteChain = new CommandChain(getApplicationContext(), context, DeleteFolder.class);
        DeleteFolder updateFolderCommand = new DeleteFolder(getApplicationContext(), new DeleteFolder.Params(context, folder.getId()));
        deleteChain.addCommand(updateFolderCommand);
        LoadMailsParams<Long> params = new LoadMailsParams<>(context, 0L, 0, 0);
        deleteChain.addCommand(CommandFactory.from(getApplicationContext()).createLoadMailsCommand(params));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, context.getProfile(), this, loaderListener);
        submitRequest(deleteChain, onCompleteListener);
    }

    @Override
    public MailThread getThread(AccessCallBackHolder holder, final String threadId) {
        MailThread value = getCache().getMailThreadsCache().get(threadId);
        if (value == null) {
            MailboxProfile profile = getMailboxContext().getProfile();
            final String login = profile.getLogin();
            LoadThread loadThread = new LoadThread(getApplicationContext(), new AccountParams<>(threadId, login));
            CommandCompleteListener onCompleteListener = new OnAuthorizedCommandCompleted(
                    holder, profile, this) {
                @Override
                public void onCommandComplete(Command command) {
                    super.onCommandComplete(command);
                    if (command.isCancelled()) {
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    AsyncDbHandler.CommonResponse<MailThread, Integer> response =
                            (AsyncDbHandler.CommonResponse<MailThread, Integer>) ((LoadThread) command).getResult();
                    if (response != null) {
                        final MailThread item = response.getItem();
                        if (item != null) {
                            DefaultDataManagerImpl.this.onThreadLoaded(item.getId());
                        }
                    }
                }
            };
            submitRequest(loadThread, onCompleteListener);
        }
        return value;
    }

    @Override
    public void checkThreadsSenderInAddressbook(
            AccessCallBackHolder holder,
            CommandCompleteListener listener,
            ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver,
            String... emails) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContext();
        Command command = GetEmailsInAddressbookCmd.createForThreads(getApplicationContext(), mailboxContext, progressObserver, emails);
        submitRequest(command, listener);
    }

    @Override
    public void checkMailsSenderInAddressbook(
            AccessCallBackHolder holder,
            CommandCompleteListener listener,
            ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver,
            String... emails) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContext();
        Command command = GetEmailsInAddressbookCmd.createForMails(getApplicationContext(), mailboxContext, progressObserver, emails);
        submitRequest(command, listener);
    }

    @Override
    public void refreshUserDataWithoutAuth() {
        final MailboxContext profile = getMailboxContext();
        GetUserDataCommand cmd = new GetUserDataCommand(getApplicationContext(), new ServerCommandEmailParams(profile));
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, cmd));
    }

    @Override
    public void refreshUserData(final MailboxContext mailboxContext, final CommandCompleteListener completeListener) {
        final MailboxCommandBase request = MailboxCommandBase.createRequest(getApplicationContext(), mailboxContext);
        request.addCommand(new GetUserDataCommand(getApplicationContext(), new ServerCommandEmailParams(mailboxContext)));
        submitRequest(request, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (command.getResult() instanceof CommandStatus.NO_AUTH || command.getResult() instanceof CommandStatus.BAD_SESSION) {
                    setUnauthorizedData(new Account(mailboxContext.getProfile().getLogin(), "com.my.mail"), DefaultDataManagerImpl.this.getApplicationContext());
                }
                completeListener.onCommandComplete(command);
            }

            // Writes the unauthorized marker pair that terminateSession also writes after a
            // successful session termination.
            private void setUnauthorizedData(Account account, Context context) {
                AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
                accountManager.setPassword(account, null);
                accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    @Override
    public void changeName(final String account, AccessCallBackHolder holder, String firstName, String lastName, CommandCompleteListener listener)
            throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(account);
        CommandChain result = new CommandChain(getApplicationContext(), profile, ChangeNameCommand.class);
        result.addCommand(new ChangeNameCommand(getApplicationContext(), new ChangeNameCommand.Params(profile, firstName, lastName)));
        result.addCommand(new RefreshProfileCmd(getApplicationContext(), new RefreshProfileCmd.Params(profile.getProfile().getLogin())));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListenerUnchecked(
                holder, profile.getProfile(), this, listener) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                DefaultDataManagerImpl.this.notifyResourceChanged(MailboxProfile.getContentUri(account));
            }
        };
        submitRequest(result, onCompleteListener);
    }

    @Override
    public PinStorage getPinStorage() {
        return mAccountManagerPinStorage;
    }

    @Override
    public void checkPin(PinCode pinCode, CommandCompleteListener listener) {
        CheckPinCmd cmd = new CheckPinCmd(getPinStorage(), pinCode);
        submitRequest(cmd, listener);
    }

    @Override
    public void savePin(PinCode pinCode, CommandCompleteListener listener) {
        DeleteCredentialsCmd cmd = new DeleteCredentialsCmd((MailApplication) getApplicationContext(), getPinStorage(), pinCode);
        submitRequest(cmd, listener);
    }

    @Override
    public Cancelable startSendingAvatarImage(
            final String account,
            AccessCallBackHolder holder,
            String path,
            ProgressObserver<ChangeAvatarCommand.ProgressData> progressObserver,
            CommandCompleteListener listener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(account);
        SendAvatarCmd changeAvatarCommand = new SendAvatarCmd(getApplicationContext(), profile, path, progressObserver);
        CommandCompleteListener onCompleteListener = new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, listener);
        submitRequest(changeAvatarCommand, onCompleteListener);
        return changeAvatarCommand;
    }

    @Override
    public Cancelable addAvatar(
            MailboxContext profile,
            String path,
            ProgressObserver<ChangeAvatarCommand.ProgressData> progressObserver,
            CommandCompleteListener listener) {
        CommandChain result = new CommandChain(getApplicationContext(), profile, ChangeAvatarCommand.class);
        result.addCommand(new ChangeAvatarCommand(getApplicationContext(), new ChangeAvatarCommand.Params(profile, path), progressObserver));
        result.addCommand(new UpdateAvatarCmd(path));
        submitRequest(result, listener);
        return result;
    }

    @Override
    public void deleteProfile(MailboxProfile profile, DataManager.LogoutLastAccountListener logoutLastAccountObserver) {
        logout(new BaseMailboxContext(profile), null, logoutLastAccountObserver);
    }

    @Override
    public void requestLogout(DataManager.LogoutLastAccountListener logoutLastAccountObserver) {
        logout(getMailboxContext(), new LogoutCommand(getApplicationContext(),
                getMailboxContextOrigin().getProfile()), logoutLastAccountObserver);
    }

    @Override
    protected Command<?, ?> createInitializationCommand() {
        return new LogoutRetryCommandGroup(super.createInitializationCommand());
    }

    @Override
    public void requestLogoutAll() {
        cancelRequests();
        CommandGroup commandGroup = new CommandGroup() {};
        for (MailboxProfile profile : getAccounts()) {
            cleanProfile(profile);
            commandGroup.addCommand(new DeleteAllSendMessageParamsCmdByLogin(getApplicationContext(), profile.getLogin()));
            commandGroup.addCommand(new ClearProfileDbCommand(getApplicationContext(), profile));
            commandGroup.addCommand(new LogoutCommand(getApplicationContext(), profile));
        }
        cleanCommonData();
        setAccount(null);
        new AsyncCmd(commandGroup) {
            @Override
            protected void onAsyncCommandCompleted() {
                RequestArbitor.from(DefaultDataManagerImpl.this.getApplicationContext()).setPaused(true);
            }

        }.execute();
    }

    /**
     * Removes the account without a callback or handler, so the removal result is not observed
     * here.
     */
    private void removeFromAccountManager(MailboxProfile profile) {
        Account account = new Account(profile.getLogin(), "com.my.mail");
        Authenticator.getAccountManagerWrapper(getApplicationContext()).removeAccount(account, null, null);
    }

    /**
     * Order matters: requests are cancelled before the profile is cleaned so in-flight commands
     * stop for the old account, and the next account is chosen after the old one is gone from the
     * caches. Common data is cleared only when no account remains. Database cleanup and the
     * optional server logout run asynchronously; the arbiter is paused afterwards only if the
     * account list is empty by then. The last-account observer is called right away, before that
     * cleanup finishes.
     */
    private void logout(MailboxContext context, final Command logoutCommand, DataManager.LogoutLastAccountListener logoutLastAccountObserver) {
        logoutFromSmartLock(context);
        cancelRequests();
        onLogout();
        final MailboxProfile currentProfile = context.getProfile();
        cleanProfile(currentProfile);
        final MailboxProfile nextProfile = switchToNextAccount(currentProfile);
        if (nextProfile == null) {
            cleanCommonData();
        }
        new AsyncCmd(new CommandGroup() {{
            addCommand(new DeleteAllSendMessageParamsCmdByLogin(DefaultDataManagerImpl.this.getApplicationContext(), currentProfile.getLogin()));
            addCommand(new ClearProfileDbCommand(DefaultDataManagerImpl.this.getApplicationContext(), currentProfile));
            if (logoutCommand != null) {
                addCommand(logoutCommand);
            }
        }}) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (DefaultDataManagerImpl.this.getAccounts().size() == 0) {
                    RequestArbitor.from(DefaultDataManagerImpl.this.getApplicationContext()).setPaused(true);
                }
            }
        }.execute();
        if (nextProfile == null) {
            if (logoutLastAccountObserver != null) {
                logoutLastAccountObserver.onLogout(currentProfile);
            }
        }
    }

    /**
     * Clears notifications, stored state and settings for the login. The deleting mark is written
     * before the account removal is requested, so an account still present at the next
     * initialization with that mark gets a logout retry from LogoutRetryCommandGroup. The send
     * service is told about the logout so it can stop work for this login.
     */
    private void cleanProfile(MailboxProfile profile) {
        ShowNotificationTask.clearActionErrorNotification(getApplicationContext(), profile.getLogin());
        ShowNotificationTask.clearNotification(new ShowNotificationTask.ClearNotificationConfig.Builder(getApplicationContext(), profile.getLogin()).build());
        AccountStateStorage.removeAccount(profile.getLogin());
        markProfileAsDeleting(profile);
        removeAccountFromCache(profile);
        BaseSettingsActivity.clearAccountSettings(getApplicationContext(), profile.getLogin());
        removeFromAccountManager(profile);
        SendMailService.startAccountLogout(getApplicationContext(), profile.getLogin());
        clearContactShortcuts();
    }

    /**
     * Called only when no account is left: it clears the unread badge, unregisters push on the
     * MailApplication transport, drops registrations, removes the saved current login and resets
     * the banners flag.
     */
    private void cleanCommonData() {
        UnreadCountIndicator.clear(getApplicationContext());
        ((MailApplication) getApplicationContext()).getPushTransport().unregister();
        unregisterAll();
        deleteSavedProfile();
        clearFirstLaunchBannersDownloadFlag();
    }

    /**
     * Completion of the configuration write: records the update time and refreshes the unread
     * indicator with all accounts' counts, but only for DbCommandGroup commands, the type
     * updateConfiguration submits, and only while the application context exists.
     */
    private class UpdateConfigurationCompleteListener implements CommandCompleteListener {

        @Override
        public void onCommandComplete(Command command) {
            Application appContext = DefaultDataManagerImpl.this.getApplicationContext();
            if (command instanceof DbCommandGroup && appContext != null) {
                BaseSettingsActivity.setLastConfigurationUpdateTime(appContext, System.currentTimeMillis());
                UnreadCountIndicator.update(appContext, DefaultDataManagerImpl.this.getAccountsUnreadCount());
            }
        }

    }

    /**
     * Completion of requestConfiguration: when an RbRequestCmd finished with an OK status, its
     * data is cast to ConfigurationContent and stored through updateConfiguration, whose write is
     * then handled by UpdateConfigurationCompleteListener.
     */
    private class RequestConfigurationCompleteListener implements CommandCompleteListener {

        @Override
        public void onCommandComplete(Command command) {
            Object result = command.getResult();
            if (CommandStatusHelper.statusOK(result) && command instanceof RbRequestCmd) {
                ConfigurationContent content = (ConfigurationContent) ((CommandStatus.OK) result).getData();
                DefaultDataManagerImpl.this.updateConfiguration(content, new UpdateConfigurationCompleteListener());
            }
        }
    }

    /**
     * Marks the account in the account manager so that an interrupted logout can be retried.
     */
    private void markProfileAsDeleting(MailboxProfile profile) {
        // The key and value written here are the pair LogoutRetryCommandGroup compares against
        // when it collects accounts to retry.
        Account account = new Account(profile.getLogin(), "com.my.mail");
        Authenticator.getAccountManagerWrapper(getApplicationContext()).setUserData(account, "account_key_deleted", "account_value_deleted");
    }

    /**
     * setAccount is called only when the next profile differs from the current origin profile.
     * When no other account exists, nextProfile is null and the current account is set to null.
     * With no current profile, the next one, if any, is set.
     */
    private MailboxProfile switchToNextAccount(MailboxProfile oldProfile) {
        final MailboxProfile nextProfile = getNextMailboxProfile(oldProfile);
        MailboxProfile current = getMailboxContextOrigin().getProfile();
        // Example: accounts A and B with A current, removing A: next is B, which differs from A,
        // so setAccount(B). With only A, next is null and A is not null, so setAccount(null).
        if (current == null ? nextProfile != null : !current.equals(nextProfile)) {
            setAccount(nextProfile);
        }
        return nextProfile;
    }

    @Override
    public void terminateSession(final String login, final CommandCompleteListener listener) {
        RequestArbitor.from(getApplicationContext()).cancelAll();
        MailboxProfile profile = getAccount(login);
        MailboxContext context = new BaseMailboxContext(profile);
        final Context appContext = getApplicationContext();
        final CommandChain terminateGroup = new CommandChain(appContext, context, TerminateSessionsCommand.class);
        terminateGroup.addCommand(new TerminateSessionsCommand(appContext, new TerminateSessionsCommand.Params(context)));
        context.getProfile().clearPassword();
        submitRequest(terminateGroup, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (CommandStatusHelper.statusOK(terminateGroup.getResult())) {
                    clearSessionInAccountManager();
                }
                listener.onCommandComplete(command);
            }

            // Each listed token type is set to null for this account, then the password is cleared
            // and the unauthorized marker pair written, the same pair refreshUserData writes.
            private void clearSessionInAccountManager() {
                AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(appContext.getApplicationContext());
                Account account = new Account(login, "com.my.mail");
                String[] keys = {
                        "ru.pelraro",
                        "security_tokens_extra",
                        "ru.pelraro.mpop.token",
                        "ru.pelraro.oauth2.access",
                        "ru.pelraro.oauth2.refresh"
                };
                for (String key : keys) {
                    accountManager.setAuthToken(account, key, null);
                }
                accountManager.setPassword(account, null);
                accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    @Override
    public void requestSync(final Account account, final String authority, final Bundle extras) {
        new QueuedAsyncCmd(new CommandGroup() {{
            SyncCommand.SyncParams params = new SyncCommand.SyncParams(account, authority, extras);
            addCommand(new SyncCommand(DefaultDataManagerImpl.this.getApplicationContext(), params));
        }}).execute();
    }

    @Override
    public void requestUrgentSync(String authority) {
        MailboxProfile profile = getMailboxContext().getProfile();
        if (profile != null) {
            Account account = new Account(profile.getLogin(), "com.my.mail");
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            requestSync(account, authority, extras);
        }
    }

    /**
     * apply writes the preference change asynchronously, so the removal of the saved login is not
     * on disk yet when this returns.
     */
    private void deleteSavedProfile() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("cur_account_login");
        editor.apply();
    }

    /**
     * Stores true under the banners download key, also written asynchronously by apply.
     */
    private void clearFirstLaunchBannersDownloadFlag() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("banners_download", true);
        editor.apply();
    }

    /**
     * Removes the profile from both the original cache and the accounts cache by login, so
     * getAccounts no longer returns it.
     */
    private void removeAccountFromCache(MailboxProfile profile) {
        getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
        getCache().getAccountsCache().remove(profile.getLogin());
    }

    /**
     * Returns the first account other than the current one.
     *
     * @return mailbox profile or null;
     */
    public MailboxProfile getNextMailboxProfile() {
        return getNextMailboxProfile(getMailboxContextOrigin().getProfile());
    }

    /**
     * @param current mailbox profile
     * @return first account different from {@code current}, or null;
     */
    public MailboxProfile getNextMailboxProfile(MailboxProfile current) {
        // The order of getAccounts decides which account comes next; the first profile not equal
        // to current wins, and with current null any first account is returned.
        for (MailboxProfile newProfile : getAccounts()) {
            if (!newProfile.equals(current)) {
                return newProfile;
            }
        }
        return null;
    }

    @Override
    public void addMessageToQueueForSending(SendMessagePersistParams messageParams, CommandCompleteListener listener) throws AccessibilityException {
        PersistSendMessageCmd cmd = new PersistSendMessageCmd(getApplicationContext(), messageParams);
        submitRequest(cmd, listener);
    }

    @Override
    public Cancelable loadAttaches(
            AccessCallBackHolder holder,
            Collection<AttachInformation> attachesList,
            String folder,
            String originalId,
            String subject,
            ProgressObserver<LoadAttachesCommand.ProgressData> progressObserver,
            CommandCompleteListener loadListener) throws AccessibilityException {
        // Besides the usual checks this requires the WRITE_EXTERNAL_STORAGE permission. The
        // command is returned so the download can be cancelled, and loadListener gets the result
        // without the authorized wrapper.
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess().checkPermissions(Permission.WRITE_EXTERNAL_STORAGE);
        final LoadAttachesCommand cmd = new LoadAttachesCommand(getApplicationContext(), getMailboxContext(), attachesList, folder, originalId, subject, progressObserver);
        submitRequest(cmd, loadListener);
        return cmd;
    }

    @Override
    public void refreshAttachLinks(
            AccessCallBackHolder holder,
            MailMessageContent mailContent,
            final CommandCompleteListener listener) throws AccessibilityException {
        // The link load command is not submitted on its own; it is built for the message's attach
        // link group and handed to RefreshAttachLinksCmd together with the message content.
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess();
        AttachLinkLoadCommand.Params params = new AttachLinkLoadCommand.Params(getMailboxContext(), mailContent.getAttachLinkGroupId());
        AttachLinkLoadCommand attachLinkLoadCommand = new AttachLinkLoadCommand(getApplicationContext(), params);
        submitRequest(new RefreshAttachLinksCmd(getApplicationContext(), getMailboxContext(), mailContent, attachLinkLoadCommand), listener);
    }

    @Override
    public void saveAttachmentToCloud(
            AccessCallBackHolder holder,
            final CommandCompleteListener listener,
            Collection<Attach> attaches) throws AccessibilityException {
        // The target cloud folder name comes from a string resource, so it follows the current
        // locale; the chain holds just the save command.
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        final MailboxContext mailboxContext = getMailboxContext();
        CommandChain cmd = new CommandChain(getApplicationContext(), mailboxContext, SaveAttachmentsToCloudCommand.class);
        String folderName = getApplicationContext().getString(com.my.mail.R.string.cloud_folder_to_save);
        SaveAttachmentsToCloudCommand.Params params = new SaveAttachmentsToCloudCommand.Params(mailboxContext, attaches, folderName);
        cmd.addCommand(new SaveAttachmentsToCloudCommand(getApplicationContext(), params));
        submitRequest(cmd, listener);
    }

    @Override
    public void createFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(folder.getAccountName());
        CommandChain createChain = new CommandChain(getApplicationContext(), profile, CreateFolder.class);
        CreateFolder createFolderCommand = new CreateFolder(getApplicationContext(), new CreateFolder.Params(profile, folder.getName()));
        createChain.addCommand(createFolderCommand);
        LoadMailsParams<Long> params = new LoadMailsParams<>(profile, 0L, 0, 0);
        createChain.addCommand(CommandFactory.from(getApplicationContext()).createLoadMailsCommand(params));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(createChain, onCompleteListener);
    }

    @Override
    public Command shareApp(AccessCallBackHolder holder, Command command, CommandCompleteListener loaderListener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        MailboxCommandBase processor = MailboxCommandBase.createRequest(getApplicationContext(), getMailboxContext(), command);
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListenerUnchecked(
                holder, getMailboxContext().getProfile(), this, loaderListener);
        submitRequest(processor, onCompleteListener);
        return processor;
    }

    @Override
    public void loginInFolder(AccessCallBackHolder holder, MailboxContext context, FolderLoginData loginData, CommandCompleteListener loaderListener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        CommandChain folderLoginChain = new CommandChain(getApplicationContext(), context, FolderLoginCommand.class);
        FolderLoginCommand folderLoginCommand = new FolderLoginCommand(getApplicationContext(), new FolderLoginCommand.Params(context, loginData));
        folderLoginChain.addCommand(folderLoginCommand);
        submitRequest(folderLoginChain, loaderListener);
    }

    @Override
    public void createFilter(final String accountName, AccessCallBackHolder holder, FilterParameters parameters, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        CreateFilterCmd createCommand = new CreateFilterCmd(getApplicationContext(), profile, parameters);
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(createCommand, onCompleteListener);
    }

    @Override
    public void updateFilter(final String accountName, AccessCallBackHolder holder, FilterParameters parameters, String filterId, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        UpdateFilterCmd updateCommand = new UpdateFilterCmd(getApplicationContext(), profile, parameters, filterId);
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(updateCommand, onCompleteListener);
    }

    @Override
    public void checkFilterExisting(FilterParameters parameters, CommandCompleteListener loaderListener) {
        MailboxContext context = getMailboxContext();
        CheckFilterExistingCmd resolveRecipients = new CheckFilterExistingCmd(getApplicationContext(), context, parameters);
        submitRequest(resolveRecipients, loaderListener);
    }

    @Override
    public void deleteAccount(AccessCallBackHolder holder, final String accountName, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        DeleteAccountCommand deleteAccountCommand = new DeleteAccountCommand(getApplicationContext(), new DeleteAccountCommand.Params(profile));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, deleteAccountCommand), onCompleteListener);
    }

    @Override
    public void callForDeleteAccount(AccessCallBackHolder holder, String accountName, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        String deviceId = AccountPhoneSettingsActivity.getPhone(getApplicationContext(), accountName);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(), new TokensSendCommand.Params(profile, captchaCode, TokensSendCommand.Target.DELETE_ACCOUNT, deviceId));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, command), onCompleteListener);
    }

    @Override
    public void callForCheckPhone(AccessCallBackHolder holder, String accountName, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        String deviceId = AccountPhoneSettingsActivity.getPhone(getApplicationContext(), accountName);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(), new TokensSendCommand.Params(profile, captchaCode, TokensSendCommand.Target.CHECK_PHONE, deviceId));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, command), onCompleteListener);
    }

    @Override
    public void callForChangePhone(AccessCallBackHolder holder, String accountName, String captchaCode, String phone, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(), new TokensSendCommand.Params(profile, captchaCode, TokensSendCommand.Target.CHANGE_PHONE, phone));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, command), onCompleteListener);
    }

    @Override
    public void checkPhone(AccessCallBackHolder holder, String accountName, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        CheckPhoneCommand command = new CheckPhoneCommand(getApplicationContext(), new DeleteAccountCommand.Params(profile));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, command), onCompleteListener);
    }

    @Override
    public void checkPhoneConfirm(AccessCallBackHolder holder, String accountName, String phone, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        CheckPhoneConfirmCommand command = new CheckPhoneConfirmCommand(getApplicationContext(), new DeleteAccountConfirmCommand.Params(profile, phone, captchaCode));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, command), onCompleteListener);
    }

    @Override
    public void checkEmailInSystemAddressBook(String emailToCheck, CommandCompleteListener loaderListener) {
        submitRequest(new CheckEmailInAddressBookCmd(getApplicationContext(), emailToCheck), loaderListener);
    }

    @Override
    public void changePhone(AccessCallBackHolder holder, String accountName, String captchaCode, String phone, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        ChangePhoneCommand command = new ChangePhoneCommand(getApplicationContext(), new ChangePhoneCommand.Params(profile, captchaCode, phone));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, command), onCompleteListener);
    }

    @Override
    public void changePhoneConfirm(AccessCallBackHolder holder, String accountName, String phone, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        ChangePhoneConfirmCommand command = new ChangePhoneConfirmCommand(getApplicationContext(), new DeleteAccountConfirmCommand.Params(profile, phone, captchaCode));
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, command), onCompleteListener);
    }

    @Override
    public void deleteAccountConfirm(AccessCallBackHolder holder, String accountName, String phone, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException {
        MailboxContext profile = getMailboxContextAndCheckAccess(accountName);
        DeleteAccountConfirmCommand command = new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CommandResult>(getApplicationContext(), new DeleteAccountConfirmCommand.Params(profile, phone, captchaCode)) {
            @Override
            protected CommandResult onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
                return new CommandResult();
            }
        };
        CommandCompleteListener onCompleteListener = new OnAuthCommandCompletedWithListener(
                holder, profile.getProfile(), this, loaderListener);
        submitRequest(MailboxCommandBase.createRequest(getApplicationContext(), profile, command), onCompleteListener);
    }

    @Override
    public void setThreadsEnable(String accountName, boolean setEnabled, CommandCompleteListener loaderListener) {
        ThreadsSettingCmd.Params params = new ThreadsSettingCmd.Params(new BaseMailboxContext(getAccount(accountName)), setEnabled);
        SetThreadsEnabledCmd command = new SetThreadsEnabledCmd(getApplicationContext(), params);
        submitRequest(command, loaderListener);
    }

    @Override
    public void requestThreadsSettingSync(final MailboxContext context) {
        submitRequest(new SyncThreadsSettingCmd(getApplicationContext(), context));
    }

    @Override
    public void getSendMessagePersistParams(long paramsId, CommandCompleteListener loaderListener) {
        Command command = new SelectSendMessagePersistParamsById(getApplicationContext(), paramsId);
        submitRequest(command, loaderListener);
    }

    @Override
    public void deleteSendMessagePersistParams(long paramsId) {
        Command command = new DeleteSendMessageParamsCmd(getApplicationContext(), paramsId);
        submitRequest(command);
    }

    @Override
    public ConfigurationContent getConfiguration() {
        return getConfiguration(null);
    }

    @Override
    public ConfigurationContent getConfiguration(final DataManager.ConfigurationAcquiredListener configurationAcquiredListener) {
        ConfigurationContent content = getOriginalCache().get(ConfigurationContent.class, 1L);
        if (content == null) {
            CommandGroup selectCmd = DbCommandGroup.create(new SelectConfigurationCommand(getApplicationContext()));
            // on the main thread the configuration is loaded asynchronously and only reported to the listener
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                submitRequest(selectCmd, configurationAcquiredListener == null ? null : new CommandCompleteListener() {
                    @Override
                    public void onCommandComplete(Command command) {
                        if (!command.isCancelled()) {
                            AsyncDbHandler.CommonResponse<ConfigurationContent, Integer> result = (AsyncDbHandler.CommonResponse<ConfigurationContent, Integer>) command.getResult();
                            if (result != null && DbStatusHelper.statusOK(result) && result.getItem() != null) {
                                configurationAcquiredListener.onConfigurationLoaded(result.getItem());
                                return;
                            }
                        }
                        configurationAcquiredListener.onConfigurationLoadingFailed();
                    }
                });
            } else {
                selectCmd.execute();
                AsyncDbHandler.CommonResponse<ConfigurationContent, Integer> response = (AsyncDbHandler.CommonResponse<ConfigurationContent, Integer>) selectCmd.getResult();
                if (response != null && DbStatusHelper.statusOK(response) && response.getItem() != null) {
                    content = response.getItem();
                }
            }
        }
        return content;
    }

    @Override
    public void requestConfiguration(Context context) {
        RbRequestCmd command = new RbRequestCmd(context);
        submitRequest(command, new RequestConfigurationCompleteListener());
    }

    @Override
    public void updateConfiguration(ConfigurationContent content, CommandCompleteListener listener) {
        CommandGroup cmd = DbCommandGroup.create(new UpdateConfigurationCommand(getApplicationContext(), content));
        submitRequest(cmd, listener);

        scheduleLocalPushPolling(content.getFetchPeriod());
    }

    /**
     * A positive interval schedules a periodic sync for the local pushes authority with a null
     * account; zero or a negative value cancels it. Example: a fetch period of 0 cancels polling.
     */
    private void scheduleLocalPushPolling(int interval) {
        if (interval > 0) {
            submitRequest(new SyncCommand(getApplicationContext(), new SyncCommand.SyncParams(
                    null, "com.my.mail.local_pushes", new Bundle(), interval)));
        } else {
            submitRequest(new CancelSyncCommand(getApplicationContext(), new CancelSyncCommand.Params("com.my.mail.local_pushes")));
        }
    }

    @Override
    public MailboxProfile getAccountFromDB(String accountName) {
        List<MailboxProfile> profiles = getAccountsFromDB();
        for (MailboxProfile profile : profiles) {
            if (accountName.equals(profile.getLogin())) {
                return profile;
            }
        }
        return null;
    }

    @Override
    public List<MailboxProfile> getAccountsFromDB() {
        RequestArbitor arbitor = RequestArbitor.from(getApplicationContext());
        LoadAccountsInMailCacheCmd cmd = new LoadAccountsInMailCacheCmd(getApplicationContext());
        try {
            AsyncDbHandler.CommonResponse result = (AsyncDbHandler.CommonResponse) arbitor.submitDefault(cmd).get();
            if (!result.isFailed()) {
                return result.getList();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignore) {
        }
        return new ArrayList<>();
    }

    /**
     * Builds a new context for the login instead of using the current one, and applies the data
     * manager, PIN and authorization checks, but no folder check.
     */
    private MailboxContext getMailboxContextAndCheckAccess(String login) throws AccessibilityException {
        BaseMailboxContext baseContext = new BaseMailboxContext(getAccount(login));
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), baseContext, this);
        checker.checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        return baseContext;
    }

    public void requestSyncOfflineData(String login) {
        // The sync type follows the threads setting, and the folder is the current one. Example:
        // with threads enabled the extras carry the threads sync type plus the current folder id.
        Bundle extras = new Bundle();
        extras.putString("sync_type_extra",
                BaseSettingsActivity.isThreadsEnabled(getApplicationContext()) ? "sync_type_threads" : "sync_type_messages");
        extras.putLong("sync_folder_extra", getCurrentFolderId());
        requestSyncOffline(login, extras);
    }

    /**
     * Adds the manual and expedited flags to the caller's bundle, so the bundle passed in is
     * changed, then requests a sync of the offline authority for this login.
     */
    private void requestSyncOffline(String login, Bundle extras) {
        Account account = new Account(login, "com.my.mail");
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        requestSync(account, "com.my.mailbox.offline", extras);
    }

    /**
     * Final step of a logout retry, run inside the group created by createLogoutRetryCommand.
     */
    private class SwitchToNextAccountCmd extends Command<MailboxProfile, Void> {

        public SwitchToNextAccountCmd(MailboxProfile param) {
            super(param);
        }

        @Override
        protected Void onExecute() {
            // The profile is dropped from the original cache before switching, so
            // getNextMailboxProfile cannot pick it again. Then it leaves the account manager, as in
            // cleanProfile, so its deleted mark starts no further retry.
            MailboxProfile oldProfile = getParams();
            DefaultDataManagerImpl.this.getOriginalCache().remove(MailboxProfile.class, oldProfile.getLogin());
            DefaultDataManagerImpl.this.switchToNextAccount(oldProfile);
            DefaultDataManagerImpl.this.removeFromAccountManager(oldProfile);
            return null;
        }

    }

    /**
     * Initialization group that also finishes logouts of accounts still marked as deleted.
     */
    private class LogoutRetryCommandGroup extends CommandGroup implements DataManagerInitializationCommand {

        private final Command mBaseInitializationCommand;

        /**
         * The base initialization is added first, so retries run after it. Marked accounts are
         * collected here, when createInitializationCommand is called, not when the group runs;
         * each gets its own retry group, in the order the account manager lists them.
         */
        public LogoutRetryCommandGroup(Command initializationCommand) {
            mBaseInitializationCommand = initializationCommand;
            addCommand(mBaseInitializationCommand);
            List<Command> commands = collectLogoutRetryCommands();
            for (Command command : commands) {
                addCommand(command);
            }
        }

        /**
         * Selects accounts of the app's account type whose deleting mark matches the value written
         * by markProfileAsDeleting; unmarked accounts are skipped.
         */
        private List<Command> collectLogoutRetryCommands() {
            List<Command> commands = new ArrayList<>();
            AccountManagerWrapper authenticator = Authenticator.getAccountManagerWrapper(DefaultDataManagerImpl.this.getApplicationContext());
            for (Account account : authenticator.getAccountsByType("com.my.mail")) {
                String delete = authenticator.getUserData(account, "account_key_deleted");
                if ("account_value_deleted".equals(delete)) {
                    commands.add(createLogoutRetryCommand(DefaultDataManagerImpl.this.getAccount(account.name)));
                }
            }
            return commands;
        }

        /**
         * Steps run in order: delete stored credentials for the login, delete its queued send
         * parameters, clear its database data, log out on the server, then switch away from it.
         */
        private Command createLogoutRetryCommand(final MailboxProfile profile) {
            return new CommandGroup() {{
                addCommand(new DeleteCredentialsCmd(new DeleteCredentialsCmd.Params(DefaultDataManagerImpl.this.getApplicationContext(), profile.getLogin())));
                addCommand(new DeleteAllSendMessageParamsCmdByLogin(DefaultDataManagerImpl.this.getApplicationContext(), profile.getLogin()));
                addCommand(new ClearProfileDbCommand(DefaultDataManagerImpl.this.getApplicationContext(), profile));
                addCommand(new LogoutCommand(DefaultDataManagerImpl.this.getApplicationContext(), profile));
                addCommand(new SwitchToNextAccountCmd(profile));
            }};
        }

        @Override
        public boolean getAllAccountsInAccountManager() {
            return ((DataManagerInitializationCommand) mBaseInitializationCommand).getAllAccountsInAccountManager();
        }

    }

    /**
     * Logout never waits on Smart Lock. The client is disconnected after its two results or a failed
     * connection; a suspension is ignored.
     */
    @LogConfig(logLevel = Level.D, logTag = "SmartLockLogoutConnectionCallback")
    private static class SmartLockLogoutConnectionCallback implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            ResultCallback<Status> {

        /**
         * Set by logoutFromSmartLock after construction and before connect, so every callback
         * finds it assigned.
         */
        private GoogleApiClient client;

        /**
         * Credential with the login as id and no password, saved once the client connects.
         */
        private Credential credential;

        /**
         * Counts results from the save and disable auto sign-in calls; both report to onResult.
         */
        private int results;

        @Override
        public void onConnected(Bundle bundle) {
            // Saves the credential built without a password, then turns off automatic sign-in.
            // Both results go to onResult, which disconnects the client after the second.
            PendingResult<Status> res = Auth.CredentialsApi.save(client, credential);
            res.setResultCallback(this);
            PendingResult<Status> autoSignInResult = Auth.CredentialsApi.disableAutoSignIn(client);
            autoSignInResult.setResultCallback(this);
        }

        @Override
        public void onConnectionSuspended(int i) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            client.disconnect();
        }

        @Override
        public void onResult(Status status) {
            // Example: the first result raises the count to 1 and keeps the client connected; the
            // second raises it to 2 and disconnects it.
            if (++results == 2) {
                client.disconnect();
            }
        }

    }

    /**
     * Listener that keeps a login with an optional callback; each single completion is forwarded
     * only when the callback is not null.
     */
    public static class OnSingleCommandCompleted implements SingleCompleteListener {

        private final String mLogin;

        private final SingleCompleteListener mCallback;

        public OnSingleCommandCompleted(String login, SingleCompleteListener callback) {
            mLogin = login;
            mCallback = callback;
        }

        @Override
        public <T> void onSingleComplete(Command<?, T> command, T result) {
            if (mCallback != null) {
                mCallback.onSingleComplete(command, result);
            }
        }

        /**
         * Returns the login given at construction; it plays no part in forwarding.
         */
        public String getLogin() {
            return mLogin;
        }

    }

    /**
     * Narrows the parent so cancelled commands are not forwarded to the caller's listener; the
     * authorized-completion handling in the base class still runs for them.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {

        public OnAuthCommandCompletedWithListener(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager dataManager, CommandCompleteListener listener) {
            super(holder, profile, dataManager, listener);
        }

        @Override
        protected boolean isAllowed(Command command) {
            return !command.isCancelled();
        }

    }

    @LogConfig(logLevel = Level.D, logTag = "OnAuthCommandCompletedWithListenerUnchecked")
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {

        private CommandCompleteListener listener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager dataManager, CommandCompleteListener listener) {
            super(holder, profile, dataManager);
            this.listener = listener;
        }

        @Override
        public void onCommandComplete(Command command) {
            super.onCommandComplete(command);
            if (isAllowed(command) && listener != null) {
                listener.onCommandComplete(command);
            }
        }

        /**
         * Accepts every command here, so cancelled results are forwarded too; subclasses override
         * it to filter.
         */
        protected boolean isAllowed(Command command) {
            return true;
        }

    }

    /**
     * After the authorized handling, makes sure the selected folder still exists, whether or not
     * the folders load was cancelled.
     */
    private class FoldersRequestCompleted extends OnAuthorizedCommandCompleted {
        public FoldersRequestCompleted(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager dataManager) {
            super(holder, profile, dataManager);
        }

        @Override
        public void onCommandComplete(Command command) {
            super.onCommandComplete(command);
            DefaultDataManagerImpl.this.ensureExistingFolderSelected();
        }
    }

    @Override
    public AdsManager getAdsManager() {
        return mAdsManager;
    }

    @Override
    public ThreadManager getThreadManager() {
        return mThreadManager;
    }

    @Override
    public MailManager getMailManager() {
        return mMailManager;
    }

    /**
     * The callback's fields are filled before connect so they are in place when onConnected runs.
     * connect returns at once, so logout carries on without waiting for the credential save or the
     * auto sign-in change.
     */
    private void logoutFromSmartLock(MailboxContext profile) {
        String account = profile.getProfile().getLogin();
        Credential credential = new Credential.Builder(account).setPassword(null).build();
        SmartLockLogoutConnectionCallback callback = new SmartLockLogoutConnectionCallback();
        GoogleApiClient credentialsApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(callback)
                .addOnConnectionFailedListener(callback)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        callback.client = credentialsApiClient;
        callback.credential = credential;
        credentialsApiClient.connect();
    }

    @Override
    public UndoController getUndoController() {
        return mUndoController;
    }
}
