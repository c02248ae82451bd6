/*
 * Declares every mailbox operation the app uses: accounts and current folder, loaders and
 * managers, mails, attachments, folders, filters, contacts, profile, PIN, logout, phone and
 * account deletion, sync and configuration. Void operations report through the
 * CommandCompleteListener they take; those returning Cancelable can be stopped, and those taking a
 * ProgressObserver report progress. A passed AccessCallBackHolder is the one told when the server
 * refuses the account. Methods throwing AccessibilityException fail before submitting, so a caller
 * handles both the exception and the later listener call.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.mailbox.FolderLoginData;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.UndoController;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Every mailbox operation of the app. Calls marked with AccessibilityException run the access
 * checks first and submit nothing when one fails.
 */
public interface DataManager {

    /**
     * Observer passed to deleteProfile and requestLogout; it receives the MailboxProfile
     * concerned.
     */
    interface LogoutLastAccountListener {
        void onLogout(MailboxProfile profile);
    }

    /**
     * Passed to getConfiguration(listener); the failure call carries no argument, so no cause
     * reaches the caller.
     */
    interface ConfigurationAcquiredListener {
        void onConfigurationLoaded(ConfigurationContent content);

        void onConfigurationLoadingFailed();
    }

    // accounts
    MailboxContext getMailboxContext();

    MailboxProfile getAccount(String login);

    List<MailboxProfile> getAccounts();

    void setAccount(MailboxProfile profile);

    MailboxProfile getAccountFromDB(String accountName);

    List<MailboxProfile> getAccountsFromDB();

    /**
     * The current folder is a long id, the same kind of id that getFolder, cleanFolder and
     * AdvertisingSettings.isFolderAllowed take.
     */
    long getCurrentFolderId();

    void setCurrentFolderId(long folderId);

    // loaders and managers
    EntityManager<MailMessage, Long> getMessagesLoader();

    /**
     * The loaders differ by key: messages and threads by long, thread messages by String, search
     * results by a MailboxSearch.
     */
    EntityManager<MailThreadRepresentation, Long> getThreadsLoader();

    EntityManager<MailMessage, String> getThreadMessagesLoader();

    EntityManager<MailMessage, MailboxSearch> getSearchLoader();

    /**
     * Its trackers record shows, closes and errors of the advertising of one location.
     */
    AdsManager getAdsManager();

    ThreadManager getThreadManager();

    MailManager getMailManager();

    UndoController getUndoController();

    // mails
    void getMailMessage(AccessCallBackHolder holder, String mailId, CommandCompleteListener loaderListener, RequestInitiator initiator, SelectMailContent.ContentType... contentType) throws AccessibilityException;

    /**
     * Takes MailViewFragment.HeaderInfo in place of a mail id; contentType is varargs, so it may
     * be passed empty, and the mail arrives only through loaderListener.
     */
    void getMailMessage(AccessCallBackHolder holder, MailViewFragment.HeaderInfo headerInfo, CommandCompleteListener loaderListener, RequestInitiator initiator, SelectMailContent.ContentType... contentType) throws AccessibilityException;

    /**
     * Access is checked for {@code login}'s account; {@code mailId} is the mail replied to.
     */
    Cancelable replyMailMessage(AccessCallBackHolder holder, String login, String mailId, String text, CommandCompleteListener loaderListener) throws AccessibilityException;

    /**
     * getThread and both getFolder forms take a holder yet declare no AccessibilityException, and
     * return their answer directly rather than through a listener.
     */
    MailThread getThread(AccessCallBackHolder holder, String threadId);

    void getSearchSuggestion(AccessCallBackHolder holder, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Takes no holder, so no screen is told of an access refusal, though the access checks can
     * still throw before submission.
     */
    void addMessageToQueueForSending(SendMessagePersistParams messageParams, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * The persisted send parameters are addressed by a long id, the same id
     * deleteSendMessagePersistParams takes; neither declares AccessibilityException.
     */
    void getSendMessagePersistParams(long paramsId, CommandCompleteListener loaderListener);

    void deleteSendMessagePersistParams(long paramsId);

    // attachments
    Cancelable loadAttaches(AccessCallBackHolder holder, Collection<AttachInformation> attachesList, String folder, String originalId, String subject, ProgressObserver<LoadAttachesCommand.ProgressData> progressObserver, CommandCompleteListener loadListener) throws AccessibilityException;

    void refreshAttachLinks(AccessCallBackHolder holder, MailMessageContent mailContent, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * The listener comes before the attaches here, unlike most calls, which put it last.
     */
    void saveAttachmentToCloud(AccessCallBackHolder holder, CommandCompleteListener listener, Collection<Attach> attaches) throws AccessibilityException;

    // folders
    List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException;

    /**
     * Both folder lists are returned directly yet can throw AccessibilityException, so the access
     * checks run before any folder is returned.
     */
    List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException;

    MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId);

    /**
     * Names the profile to look in; the other form takes none.
     */
    MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId, MailboxProfile profile);

    void createFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener loaderListener) throws AccessibilityException;

    void updateFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener loaderListener) throws AccessibilityException;

    void deleteFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener loaderListener) throws AccessibilityException;

    /**
     * createFolder, updateFolder and deleteFolder take a whole MailBoxFolder, while cleanFolder
     * takes only its id.
     */
    void cleanFolder(AccessCallBackHolder holder, long folderId, CommandCompleteListener loaderListener) throws AccessibilityException;

    /**
     * Takes its own MailboxContext besides the holder, unlike the other folder calls.
     */
    void loginInFolder(AccessCallBackHolder holder, MailboxContext context, FolderLoginData loginData, CommandCompleteListener loaderListener) throws AccessibilityException;

    // filters
    List<Filter> getFilters(String accountName);

    /**
     * accountName sits second here, first in createFilter and updateFilter, and third in
     * deleteFilter; a swap with holder fails to compile, but in updateFilter accountName and
     * filterId are both String, so swapping them compiles.
     */
    void refreshFilters(AccessCallBackHolder holder, String accountName, CommandCompleteListener loaderListener) throws AccessibilityException;

    void createFilter(String accountName, AccessCallBackHolder holder, FilterParameters parameters, CommandCompleteListener loaderListener) throws AccessibilityException;

    void updateFilter(String accountName, AccessCallBackHolder holder, FilterParameters parameters, String filterId, CommandCompleteListener loaderListener) throws AccessibilityException;

    /**
     * filterIds is varargs, so one call can name several filters, and a call with none still
     * compiles.
     */
    void deleteFilter(AccessCallBackHolder holder, CommandCompleteListener listener, String accountName, String... filterIds) throws AccessibilityException;

    /**
     * Takes neither an account name nor a holder, unlike the other filter calls.
     */
    void checkFilterExisting(FilterParameters parameters, CommandCompleteListener loaderListener);

    // contacts
    void getContacts(AccessCallBackHolder holder, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Same signature as checkMailsSenderInAddressbook; progress arrives as
     * GetEmailsInAddressbookCmd.ProgressData, and emails is varargs.
     */
    void checkThreadsSenderInAddressbook(AccessCallBackHolder holder, CommandCompleteListener listener, ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver, String... emails) throws AccessibilityException;

    void checkMailsSenderInAddressbook(AccessCallBackHolder holder, CommandCompleteListener listener, ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver, String... emails) throws AccessibilityException;

    /**
     * Checks one address against the system address book; it takes no holder and throws nothing,
     * unlike the two checks above.
     */
    void checkEmailInSystemAddressBook(String emailToCheck, CommandCompleteListener loaderListener);

    /**
     * The caller supplies the Command to run, and a Command is returned.
     */
    Command shareApp(AccessCallBackHolder holder, Command command, CommandCompleteListener loaderListener) throws AccessibilityException;

    // profile
    void refreshUserDataWithoutAuth();

    /**
     * Takes a MailboxContext, while refreshUserDataWithoutAuth takes nothing.
     */
    void refreshUserData(MailboxContext mailboxContext, CommandCompleteListener completeListener);

    void changeName(String account, AccessCallBackHolder holder, String firstName, String lastName, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Both avatar calls return Cancelable and report ChangeAvatarCommand.ProgressData; this one
     * checks access for an account name with a holder, while addAvatar takes a MailboxContext and
     * declares no AccessibilityException.
     */
    Cancelable startSendingAvatarImage(String account, AccessCallBackHolder holder, String path, ProgressObserver<ChangeAvatarCommand.ProgressData> progressObserver, CommandCompleteListener listener) throws AccessibilityException;

    Cancelable addAvatar(MailboxContext profile, String path, ProgressObserver<ChangeAvatarCommand.ProgressData> progressObserver, CommandCompleteListener listener);

    /**
     * Takes only a login, with no holder and no AccessibilityException.
     */
    void terminateSession(String login, CommandCompleteListener listener);

    // PIN
    PinStorage getPinStorage();

    /**
     * checkPin and savePin both take a PinCode and report through the listener, while
     * getPinStorage returns the store directly.
     */
    void checkPin(PinCode pinCode, CommandCompleteListener listener);

    void savePin(PinCode pinCode, CommandCompleteListener listener);

    // logout
    void deleteProfile(MailboxProfile profile, LogoutLastAccountListener logoutLastAccountObserver);

    /**
     * Takes the same observer as deleteProfile; requestLogoutAll takes none.
     */
    void requestLogout(LogoutLastAccountListener logoutLastAccountObserver);

    void requestLogoutAll();

    // phone and account deletion
    void deleteAccount(AccessCallBackHolder holder, String accountName, CommandCompleteListener loaderListener) throws AccessibilityException;

    /**
     * Each call-for method takes a captcha code, as TokensSendCommand.Params does; only
     * callForChangePhone also takes a phone.
     */
    void callForDeleteAccount(AccessCallBackHolder holder, String accountName, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException;

    void callForCheckPhone(AccessCallBackHolder holder, String accountName, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException;

    void callForChangePhone(AccessCallBackHolder holder, String accountName, String captchaCode, String phone, CommandCompleteListener loaderListener) throws AccessibilityException;

    void checkPhone(AccessCallBackHolder holder, String accountName, CommandCompleteListener loaderListener) throws AccessibilityException;

    /**
     * Watch the argument order: checkPhoneConfirm, changePhoneConfirm and deleteAccountConfirm
     * take phone then captchaCode, while changePhone and callForChangePhone take captchaCode then
     * phone; both are String, so a swap compiles.
     */
    void checkPhoneConfirm(AccessCallBackHolder holder, String accountName, String phone, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException;

    void changePhone(AccessCallBackHolder holder, String accountName, String captchaCode, String phone, CommandCompleteListener loaderListener) throws AccessibilityException;

    void changePhoneConfirm(AccessCallBackHolder holder, String accountName, String phone, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException;

    void deleteAccountConfirm(AccessCallBackHolder holder, String accountName, String phone, String captchaCode, CommandCompleteListener loaderListener) throws AccessibilityException;

    // threads, sync and configuration
    void setThreadsEnable(String accountName, boolean setEnabled, CommandCompleteListener loaderListener);

    /**
     * Takes a MailboxContext, while setThreadsEnable takes an account name.
     */
    void requestThreadsSettingSync(MailboxContext context);

    void requestSync(Account account, String authority, Bundle extras);

    /**
     * Takes only the authority, while requestSync also takes the Account and extras.
     */
    void requestUrgentSync(String authority);

    ConfigurationContent getConfiguration();

    /**
     * Both forms return a ConfigurationContent directly; this one also takes a listener that hears
     * whether loading succeeded.
     */
    ConfigurationContent getConfiguration(ConfigurationAcquiredListener configurationAcquiredListener);

    void requestConfiguration(Context context);

    /**
     * A fetch period of 0 in the stored content turns local-push polling off, per
     * ConfigurationContent.
     */
    void updateConfiguration(ConfigurationContent content, CommandCompleteListener listener);
}
