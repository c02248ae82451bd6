/*
 * Background service that sends queued messages and keeps per-message status notifications in step
 * with them. onStartCommand reacts at once on the main thread to edit, cancel, logout and new-mail
 * requests by dismissing notifications and stopping the in-flight send, then queues the intent for
 * onHandleIntent. On the worker thread, onHandleIntent updates the stored send params, restores
 * missing notifications and runs a SendMessagesCommandGroup that reports back through the
 * SendMessageNotifier methods. A static map of notification ids per account, the lock-guarded
 * current task and the set of acted-on params ids are shared by both threads.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.sendmessage.ChangeMessagePersistParamsStateCmd;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByState;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessageParamsForNotifications;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParams;
import ru.pelraro.ui.writemail.EditNewMailActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.SafeInitIntentService;

@LogConfig(logLevel = Level.D, logTag = "SendMailService")
public class SendMailService extends SafeInitIntentService implements SendMessageNotifier {
    /**
     * Static, so tracked ids outlive a single service instance within the process; read and
     * changed only through the synchronized helpers below.
     */
    private static final Map<String, Set<Integer>> notificationIdsByAccount = new HashMap<>();
    /**
     * Task running in onHandleIntent, or null; written and read under lock so the main thread can
     * cancel it.
     */
    private SendMessagesCommandGroup sendTask;
    private final Object lock = new Object();
    /**
     * Params ids the user tapped edit or cancel on; added on the main thread and removed when
     * onHandleIntent processes the same intent, so isMessageSending reports them in between. A
     * concurrent set is needed because both threads touch it.
     */
    private final ConcurrentSkipListSet<Long> activeParamIds = new ConcurrentSkipListSet<>();

    public SendMailService() {
        super("SendMailService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread so notifications and any running send react at once,
        // even while onHandleIntent is busy with an earlier intent; the same intent is still
        // passed on to be queued.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.my.mail.EDIT_NEW_MAIL")) {
                handleEditNewMail(intent);
            } else if (intent.getAction().equals("com.my.mail.CANCEL_MAIL")) {
                handleCancelMail(intent);
            } else if (intent.getAction().equals("com.my.mail.ACCOUNT_LOGOUT")) {
                handleAccountLogout(intent);
            } else if (intent.getAction().equals("com.my.mail.SEND_NEW_MAIL")) {
                handleSendNewMail(intent);
            }
        }
        super.onStartCommand(intent, flags, startId);

        // If the process dies, the last intent is redelivered so its database step in
        // onHandleIntent still runs.
        return START_REDELIVER_INTENT;
    }

    private void handleSendNewMail(Intent intent) {
        final Serializable extra = intent.getSerializableExtra("notification_header");
        if (extra != null) {
            // When no notification is tracked the request is ignored; otherwise the message's
            // error notification is dismissed and a waiting one posted, flagged as draft for DRAFT
            // saves.
            if (getAllNotificationIds().isEmpty()) {
                return;
            }
            SendMessageSnapshot msg = (SendMessageSnapshot) extra;
            NotificationParams params = NotificationParams.newBuilder().setDraft(msg.getSendMessageReason() == SendMessageReason.DRAFT).build();
            showNotification(msg.getUniqMessageId(), msg.getLogin(), NotificationType.ERROR);
            postNotification(msg, NotificationType.WAITING, params);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A partial wake lock keeps the CPU running for the whole send; finally releases it even
        // if sending throws.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "send_mail_service_wake_lock_tag");
        try {
            wl.acquire();

            // -1 when the intent has no params id, as with logout or a plain start, and then the
            // per-message database steps are skipped.
            long paramsId = intent.getLongExtra("params_id", -1);

            if (intent.getAction() != null) {
                if (paramsId >= 0) {
                    // The id leaves activeParamIds now that its edit or cancel step runs; edit
                    // moves the stored params to EDIT state and cancel deletes them.
                    removeActiveParams(paramsId);
                    if (intent.getAction().equals("com.my.mail.EDIT_NEW_MAIL")) {
                        new ChangeMessagePersistParamsStateCmd(getApplicationContext(),
                                new ChangeMessagePersistParamsStateCmd.StateChangeParams(paramsId, SendMessageState.EDIT)).execute();
                    } else if (intent.getAction().equals("com.my.mail.CANCEL_MAIL")) {
                        new DeleteSendMessageParamsCmd(getApplicationContext(), paramsId).execute();
                    }
                }
                if (intent.getAction().equals("com.my.mail.ACCOUNT_LOGOUT")) {
                    String login = intent.getStringExtra("account");
                    new DeleteAllSendMessageParamsCmdByLogin(getApplicationContext(), login).execute();
                }
            }

            // Notifications for pending messages are restored before the send task starts.
            restoreNotifications();

            final SendMessagesCommandGroup task;
            // The task is published under lock so removeNotificationsMatching on the main thread
            // can find and cancel it, while execute itself runs outside the lock so those calls
            // are not blocked for the whole send.
            synchronized (lock) {
                task = sendTask = new SendMessagesCommandGroup(getApplicationContext(), this);
            }
            task.execute();
            synchronized (lock) {
                sendTask = null;
            }
        } catch (Exception e) {
            // On failure the params being sent are marked ERROR before the exception is rethrown;
            // finally then deletes every ERROR row.
            synchronized (lock) {
                markParamsError();
            }
            throw e;
        } finally {
            deleteErrorParams();
            // Leaves foreground state and removes the SENDING notification tied to it.
            stopForeground(true);
            wl.release();
        }
    }

    // Необходимо для восстановления уведомлений после запуска сервиса,
    // если есть ожидающие отправку сообщения (не прервавшиеся в процессе отправки)
    private void restoreNotifications() {
        // A message gets a waiting notification only when neither its waiting nor its error id is
        // tracked. The step is skipped when nothing is tracked and exactly one row comes back;
        // e.g. no tracked ids and two rows give two waiting notifications, no tracked ids and one
        // row give none.
        final Set<Integer> allNotificationIds = getAllNotificationIds();
        AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> response = (AsyncDbHandler.CommonResponse) new SelectSendMessageParamsForNotifications(getApplicationContext()).execute();
        if (DbStatusHelper.statusOK(response) && response.getList() != null && !(allNotificationIds.isEmpty() && response.getList().size() == 1)) {
            for (SendMessagePersistParams msg : response.getList()) {
                final SendMessageSnapshot paramsSnapshot = SendMessageSnapshot.from(msg);
                final int waitingId = notificationId(paramsSnapshot, NotificationType.WAITING);
                final int errorId = notificationId(paramsSnapshot, NotificationType.ERROR);
                if (!allNotificationIds.contains(waitingId) && !allNotificationIds.contains(errorId)) {
                    // уведомления для сообщения ещё нет — показываем его как ожидающее отправки
                    showNotification(paramsSnapshot.getUniqMessageId(), paramsSnapshot.getLogin(), NotificationType.ERROR);
                    postNotification(paramsSnapshot, NotificationType.WAITING, NotificationParams.createDefault());
                }
            }
        }
    }

    /**
     * True for params ids the user has just edited or cancelled whose intent onHandleIntent has
     * not yet processed.
     */
    @Override
    public boolean isMessageSending(Long paramsId) {
        return activeParamIds.contains(paramsId);
    }

    @Override
    public boolean isBusy() {
        return getAllNotificationIds().isEmpty();
    }

    private void removeActiveParams(Long paramsId) {
        activeParamIds.remove(paramsId);
    }

    private void handleAccountLogout(Intent intent) {
        final String account = intent.getStringExtra("account");
        if (!TextUtils.isEmpty(account)) {
            // The running send is cancelled if it belongs to the account, then each tracked
            // notification of that account is cancelled.
            removeNotificationsMatching(new AccountFilter(account));
            cancelAccountNotifications(account);
        }
    }

    private void handleEditNewMail(Intent intent) {
        final String msgId = intent.getStringExtra("sending_message_id");
        final String account = intent.getStringExtra("account");
        // Autoboxed to Long; -1 when missing, which addActiveParams ignores.
        final Long paramsId = intent.getLongExtra("params_id", -1);

        addActiveParams(paramsId);

        NotificationType notificationType = (NotificationType) intent.getSerializableExtra("notification_type");

        if (msgId != null && notificationType != null) {
            // Cancels the notification the button was on, then closes the notification shade so
            // the editor opened below is visible.
            showNotification(msgId, account, notificationType);
            closeNotificationShade();
        }

        // Stops the send in progress only if it is this message.
        removeNotificationsMatching(new IdFilter(paramsId));
        openEditActivity(paramsId, account);
    }

    private void handleCancelMail(Intent intent) {
        final String msgId = intent.getStringExtra("sending_message_id");
        final Long paramsId = intent.getLongExtra("params_id", -1);
        final String account = intent.getStringExtra("account");

        addActiveParams(paramsId);

        NotificationType notificationType = (NotificationType) intent.getSerializableExtra("notification_type");

        if (msgId != null && notificationType != null) {
            showNotification(msgId, account, notificationType);
        }

        removeNotificationsMatching(new IdFilter(paramsId));
    }

    /**
     * Checks the pending params of the running task, if any, under the same lock onHandleIntent
     * uses to publish it; only a match triggers cancelCurrent.
     */
    private void removeNotificationsMatching(PersistParamsFilter<SendMessagePersistParams> filter) {
        synchronized (lock) {
            final SendMessagesCommandGroup pendingTask = sendTask;
            if (pendingTask != null) {
                final SendMessagePersistParams pendingParams = pendingTask.getPendingParams();
                if (pendingParams != null && filter.matches(pendingParams)) {
                    pendingTask.cancelCurrent();
                }
            }
        }
    }

    private void addActiveParams(Long paramsId) {
        if(paramsId != -1) {
            activeParamIds.add(paramsId);
        }
    }

    private void closeNotificationShade() {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Entry point for the send task; converts the persisted params to a snapshot and posts the
     * notification.
     */
    @Override
    public void updateNotification(SendMessagePersistParams params, NotificationType notificationType, NotificationParams notificationParams) {
        postNotification(SendMessageSnapshot.from(params), notificationType, notificationParams);
    }

    private void postNotification(final SendMessageSnapshot snapshot, NotificationType type, NotificationParams params) {
        int id = notificationId(snapshot, type);

        // The id is recorded before the notification is built and shown, so getAllNotificationIds
        // counts it from then on.
        addNotificationId(snapshot.getLogin(), id);

        final Notification notification = type.build(getApplicationContext(), snapshot, params);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // уведомление об отправке привязываем к сервису через startForeground
        if (type == NotificationType.SENDING) {
            // SENDING goes through startForeground so the service runs in the foreground while a
            // message is sent; the other states are plain notifications.
            startForeground(id, notification);
        } else {
            notificationManager.notify(id, notification);
        }
    }

    /**
     * For each type the notification is removed, not posted: the id is forgotten, and SENDING
     * leaves foreground state while other types are cancelled.
     */
    @Override
    public void showNotification(String uid, String account, NotificationType... types) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationType notificationType : types) {
            // Same formula as notificationId, so e.g. uid abc with ERROR cancels the id hashed
            // from abcERROR that postNotification used.
            int notifyId = (uid + notificationType).hashCode();
            removeNotificationId(account, notifyId);
            if (notificationType == NotificationType.SENDING) {
                stopForeground(true);
            } else {
                notificationManager.cancel(notifyId);
            }
        }
    }

    private void openEditActivity(long paramsId, String account) {
        final Intent intent = WriteActivity.createIntent(getApplicationContext(), EditNewMailActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(Uri.parse("mail://" + paramsId))
                .putExtra("send_mail_persist_params_id", paramsId)
                .putExtra("account", account);

        getApplicationContext().startActivity(intent);
    }

    private void deleteErrorParams() {
        new DeleteAllSendMessageParamsCmdByState(getApplicationContext(), SendMessageState.ERROR).execute();
    }

    private void markParamsError() {
        // Called from the catch block under lock, where sendTask still points at the task that
        // failed because it is nulled only after a normal return.
        if (sendTask != null && sendTask.getPendingParams() != null) {
            final Long paramsId = sendTask.getPendingParams().getId();
            final ChangeMessagePersistParamsStateCmd.StateChangeParams params = new ChangeMessagePersistParamsStateCmd.StateChangeParams(paramsId, SendMessageState.ERROR);
            new ChangeMessagePersistParamsStateCmd(getApplicationContext(), params).execute();
        }
    }

    private int notificationId(SendMessageSnapshot snapshot, NotificationType type) {
        // Combines the message id with the type name, e.g. abc and WAITING hash the string
        // abcWAITING.
        return (snapshot.getUniqMessageId() + type).hashCode();
    }

    private synchronized void addNotificationId(String account, Integer id) {
        Set<Integer> ids = notificationIdsByAccount.get(account);
        if (ids == null) {
            ids = new HashSet<>();
            notificationIdsByAccount.put(account, ids);
        }
        ids.add(id);
    }

    private synchronized void removeNotificationId(String account, Integer id) {
        Set<Integer> ids = notificationIdsByAccount.get(account);
        if (ids != null) {
            ids.remove(id);
        }
    }

    private synchronized Set<Integer> getNotificationIds(String account) {
        // Returns a copy, so callers can iterate while removeNotificationId changes the stored
        // set; an unknown account gives an empty set.
        Set<Integer> ids = new HashSet<>();
        if (notificationIdsByAccount.get(account) != null) {
            ids.addAll(notificationIdsByAccount.get(account));
        }
        return ids;
    }

    private synchronized Set<Integer> getAllNotificationIds() {
        // Union over all accounts as a new set; empty when nothing is tracked.
        Set<Integer> allIds = new HashSet<>();
        for (Map.Entry<String, Set<Integer>> entry : notificationIdsByAccount.entrySet()) {
            allIds.addAll(entry.getValue());
        }
        return allIds;
    }

    private void cancelAccountNotifications(String account) {
        // Здесь делаем копию, потому что метод removeNotificationId удаляет элементы из коллекции
        final Set<Integer> ids = getNotificationIds(account);
        for (int id : ids) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            removeNotificationId(account, id);
        }
    }

    public static void startAccountLogout(Context context, String accountName) {
        context.startService(new Intent(context, SendMailService.class)
                .setAction("com.my.mail.ACCOUNT_LOGOUT")
                .putExtra("account", accountName)
                .setPackage(context.getPackageName()));
    }

    public static void startSendNewMail(Context context, SendMessagePersistParams params) {
        context.startService(new Intent(context, SendMailService.class)
                .setAction("com.my.mail.SEND_NEW_MAIL")
                .putExtra("notification_header", SendMessageSnapshot.from(params))
                .setPackage(context.getPackageName()));
    }

    /**
     * Starts with no action, so onHandleIntent only restores notifications and runs the send task.
     */
    public static void ensureRunning(Context context) {
        context.startService(new Intent(context.getApplicationContext(), SendMailService.class));
    }

    private interface PersistParamsFilter<T> {
        boolean matches(@NonNull T persistParams);
    }

    /**
     * Matches params by login; used on account logout.
     */
    private static class AccountFilter implements PersistParamsFilter<SendMessagePersistParams> {
        private final String account;

        private AccountFilter(String account) {
            this.account = account;
        }

        @Override
        public boolean matches(@NonNull SendMessagePersistParams persistParams) {
            return TextUtils.equals(persistParams.getLogin(), account);
        }
    }

    /**
     * Matches params by stored id; used for edit and cancel taps.
     */
    private static class IdFilter implements PersistParamsFilter<SendMessagePersistParams> {
        private final Long paramsId;

        IdFilter(Long paramsId) {
            this.paramsId = paramsId;
        }

        @Override
        public boolean matches(@NonNull SendMessagePersistParams persistParams) {
            return persistParams.getId().equals(paramsId);
        }
    }
}
