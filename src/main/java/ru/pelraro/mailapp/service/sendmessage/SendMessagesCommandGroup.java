/*
 * Drains persisted outgoing messages one at a time as a command chain in which each finished
 * command decides what to queue next through addCommand. A select command loads the first stored
 * message into pendingParams. Depending on connectivity and the account, the group then starts a
 * send command, loads accounts to find a matching profile, or only posts notifications. A
 * successful send queues deletion of the stored row, and a deletion that removes exactly one row
 * queues the next select. pendingParams, sendCommand and progressListener are shared across these
 * steps and describe only the message currently being handled. The progress listener's lock is
 * held while the final result is posted, so timer or upload updates cannot overwrite it.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.my.mail.R;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.SendMailCommand;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.sendmessage.ChangeMessagePersistParamsStateCmd;
import ru.pelraro.mailbox.cmd.sendmessage.CheckSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectFirstSendMessagePersistParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParams;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SendMessagesCommandGroup")
public class SendMessagesCommandGroup extends CommandGroup {

    private Context context;
    private DataManager dataManager;
    private final SendMessageNotifier notifier;

    /**
     * Replaced for every message in startSending; the send-result branch stops its timer and locks
     * it before posting the outcome.
     */
    private SendingMailProgressListener progressListener;

    /**
     * Whether the notifier was busy when the current message was selected; if so, the first
     * sending notification is delayed.
     */
    private boolean notifierBusy;

    /**
     * Volatile because cancelCurrent and getPendingParams may read it outside the command chain;
     * it is set when a message is selected and becomes null only after a successful send.
     */
    private volatile SendMessagePersistParams pendingParams;
    /**
     * Compared by identity in onExecuteCommand to recognise the result of the current send,
     * whatever its concrete type.
     */
    private SendMailCommand sendCommand;

    /**
     * The first command queued is always a select, so running the group begins by reading the
     * first stored message.
     */
    public SendMessagesCommandGroup(Context context, SendMessageNotifier notifier) {
        this.context = context;
        dataManager = ((MailApplication) this.context.getApplicationContext()).getDataManager();
        this.notifier = notifier;
        addCommand(new SelectFirstSendMessagePersistParamsCmd(context));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        // The parent runs the command; everything below only inspects its result and queues
        // follow-up commands.
        T result = super.onExecuteCommand(command);

        if (command instanceof SelectFirstSendMessagePersistParamsCmd) {
            if (DbStatusHelper.statusOK(result)) {
                AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> response = (AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long>) result;
                // A null item means no stored message was found, so a check command is queued
                // instead of a send.
                if (response.getItem() == null) {
                    addCommand(new CheckSendMessageParamsCmd(context));
                } else {
                    pendingParams = response.getItem();
                    // Captured before sending so startSending can tell the listener to delay its
                    // first SENDING update by one second.
                    notifierBusy = notifier.isBusy();

                    // When the notifier already reports this id as sending, nothing else is queued
                    // and this chain ends here.
                    if (notifier.isMessageSending(pendingParams.getId())) {
                        return result;
                    }

                    if (NetworkUtils.isNetworkConnected(context)) {
                        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
                        // The current mailbox context is reused only when its login equals the
                        // message's login; otherwise the accounts are loaded and matched in the
                        // LoadAccountsInMailCacheCmd branch.
                        if (profile != null && profile.getLogin().equals(pendingParams.getLogin())) {
                            startSending(pendingParams, dataManager.getMailboxContext());
                        } else {
                            addCommand(new LoadAccountsInMailCacheCmd(context));
                        }
                    } else {
                        NotificationParams.NotificationParamsBuilder paramsBuilder = NotificationParams.newBuilder().setDraft(pendingParams.getSendMessageReason() == SendMessageReason.DRAFT);
                        // isNetworkAvailable reports whether network monitoring can be used, not
                        // connectivity; only then is a sync retry queued, otherwise the
                        // notification gets the no-connection subtext and no retry is queued.
                        if (isNetworkAvailable()) {
                            notifier.showNotification(pendingParams.getUniqueMessageId(), pendingParams.getLogin(), NotificationType.ERROR);
                            notifier.updateNotification(pendingParams, NotificationType.WAITING, paramsBuilder.build());
                            scheduleRetry();
                        } else {
                            paramsBuilder.setSubText(context.getString(R.string.network_error_no_connection));
                            notifier.showNotification(pendingParams.getUniqueMessageId(), pendingParams.getLogin(), NotificationType.WAITING);
                            notifier.updateNotification(pendingParams, NotificationType.ERROR, paramsBuilder.build());
                        }
                    }
                }
            }
        } else if (command == sendCommand) {
            // Stops the timer and blocks until any progress post in flight finishes; from then on
            // postProgress and notifyProgress fail tryLock, so the result notification below is
            // the last word, and the finally block releases the lock.
            progressListener.stopUpdates();
            progressListener.lockProgress();
            notifier.showNotification(pendingParams.getUniqueMessageId(), pendingParams.getLogin(), NotificationType.SENDING);
            NotificationParams.NotificationParamsBuilder notificationParamsBuilder = NotificationParams.newBuilder().setDraft(pendingParams.getSendMessageReason() == SendMessageReason.DRAFT);

            try {
                if (result instanceof CommandStatus.OK) {
                    // Only success deletes the stored row; the result of that deletion decides
                    // whether the next message is selected.
                    addCommand(new DeleteSendMessageParamsCmd(context, pendingParams.getId()));
                    pendingParams = null;
                } else if (result instanceof CommandStatus.NO_AUTH) {
                    notificationParamsBuilder
                            .setCheckAccess(true)
                            .setSubText(context.getString(R.string.notification_error_need_login));
                    notifier.updateNotification(pendingParams, NotificationType.ERROR, notificationParamsBuilder.build());
                } else if (result instanceof CommandStatus.SIMPLE_ERROR) {
                    notificationParamsBuilder
                            .setSubText((String) ((CommandStatus.SIMPLE_ERROR) command.getResult()).getData())
                            .disableRetry();
                    notifier.updateNotification(pendingParams, NotificationType.ERROR, notificationParamsBuilder.build());
                } else if (!isCancelled()) {
                    if (result instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT) {
                        notificationParamsBuilder.setSubText(context.getString(R.string.network_error_no_connection));
                        // A connection timeout queues a sync retry only when network monitoring is
                        // available.
                        if (isNetworkAvailable()) scheduleRetry();
                    }
                    notifier.updateNotification(pendingParams, NotificationType.ERROR, notificationParamsBuilder.build());
                }
            } finally {
                progressListener.unlockProgress();
            }

        } else if (command instanceof LoadAccountsInMailCacheCmd) {
            // A null result queues nothing, so the pending message is not sent in this run.
            if (result == null) return result;
            AsyncDbHandler.CommonResponse<MailboxProfile, String> resp = (AsyncDbHandler.CommonResponse<MailboxProfile, String>) result;
            List<MailboxProfile> list = resp.getList();
            if (list != null) {
                // The first profile whose login matches is used; when none matches, nothing is
                // queued and pendingParams stays set.
                for (MailboxProfile profile : list) {
                    if (profile.getLogin().equals(pendingParams.getLogin())) {
                        startSending(pendingParams, new BaseMailboxContext(profile));
                        break;
                    }
                }
            }
        } else if (command instanceof DeleteSendMessageParamsCmd) {
            // Exactly one deleted row continues the chain; any other count stops it.
            if (result != null && ((AsyncDbHandler.CommonResponse) result).getCount() == 1) {
                addCommand(new SelectFirstSendMessagePersistParamsCmd(context));
            }
        }
        return result;
    }

    /**
     * Notifications and the listener use pendingParams while the command is built from params;
     * both callers pass pendingParams, so they refer to the same message.
     */
    private void startSending(SendMessagePersistParams params, MailboxContext context) {
        notifier.showNotification(pendingParams.getUniqueMessageId(), pendingParams.getLogin(), NotificationType.ERROR, NotificationType.WAITING);
        progressListener = new SendingMailProgressListener(this.context, pendingParams, notifier);
        CommandGroup command = params.createMailParameters(this.context, context, progressListener).createCommand(this.context, context);
        // The row is marked as sending before the send command runs.
        changeStateToSending();
        addCommand(command);
        // Stored so the send result can be recognised later and so the listener can read the
        // command's progress once uploads end.
        sendCommand = (SendMailCommand) command;
        progressListener.setSendCommand(sendCommand);
        // With notifierBusy true the first SENDING update runs after 1000 ms on the listener's
        // timer thread; otherwise it runs here, immediately.
        progressListener.scheduleUpdate(notifierBusy);
    }

    /**
     * Queues a state change marking the row with pendingParams' id as SENDING.
     */
    private void changeStateToSending() {
        ChangeMessagePersistParamsStateCmd.StateChangeParams stateParams =
                new ChangeMessagePersistParamsStateCmd.StateChangeParams(pendingParams.getId(), SendMessageState.SENDING);
        addCommand(new ChangeMessagePersistParamsStateCmd(context, stateParams));
    }

    /**
     * Reads the volatile field once into a local so the null check and the notification use the
     * same value; the caller gets the message that was pending, or null.
     */
    SendMessagePersistParams cancelCurrent() {
        cancel();
        SendMessagePersistParams params = pendingParams;
        if (params != null) {
            notifier.showNotification(params.getUniqueMessageId(), params.getLogin(), NotificationType.SENDING);
        }
        return params;
    }

    /**
     * Queues a SyncCommand for an account named by the message's login, with the app's account
     * type, the send-messages authority string and empty extras.
     */
    private void scheduleRetry() {
        Account account = new Account(pendingParams.getLogin(), "com.my.mail");
        SyncCommand.SyncParams params =
                new SyncCommand.SyncParams(account, "com.my.mail.send_messages", new Bundle());
        addCommand(new SyncCommand(context.getApplicationContext(), params));
    }

    private boolean isNetworkAvailable() {
        return ((MailApplication) context.getApplicationContext()).getGcmNetworkManager().isNetworkMonitoringAvailable();
    }

    public SendMessagePersistParams getPendingParams() {
        return pendingParams;
    }
}
