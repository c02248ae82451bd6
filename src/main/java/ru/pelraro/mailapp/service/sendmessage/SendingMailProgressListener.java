/*
 * Turns attachment upload progress into throttled SENDING notification updates for one outgoing
 * message. The command group builds it per message, then calls setSendCommand and scheduleUpdate;
 * refreshProgress does nothing until the first notifyProgress has succeeded and set ready. Every
 * post uses tryLock on a lock shared with the command group, so posts are skipped, not queued,
 * while the group posts the final result. stopUpdates clears active and cancels the timer, after
 * which nothing more is posted.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.SendMailCommand;
import ru.pelraro.mailbox.cmd.attachments.UploadProgress.AttachmentProgress;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.content.SendMessagePersistParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SendingMailProgressListener")
public class SendingMailProgressListener implements ProgressObserver<AttachmentProgress> {
    private final SendMessagePersistParams params;
    private final SendMessageNotifier notifier;
    /**
     * Carries the cancel-with-edit action and is passed to the notifier with each progress update.
     */
    private NotificationCompat.Builder builder;
    private Context context;
    private AttachmentProgress attachmentProgress;
    private SendMailCommand sendCommand;
    /**
     * elapsedRealtime of the last throttled post; it starts at 0, so the first ready refresh
     * always passes the throttle.
     */
    private long lastUpdateTime;
    private boolean actionsCleared = false;

    private Timer timer;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile because notifyProgress may set it on the timer thread while progress callbacks read
     * it on another.
     */
    private volatile boolean ready = false;
    private volatile boolean active = true;

    @Override
    public void updateProgress(AttachmentProgress progress) {
        setAttachmentProgress(progress);
    }

    SendingMailProgressListener(Context context, SendMessagePersistParams params, SendMessageNotifier notifier) {
        this.context = context;
        this.params = params;
        this.notifier = notifier;
        // A non-daemon timer thread; stopUpdates cancels it so it does not outlive the send.
        timer = new Timer(false);
        initNotification();
    }

    void setSendCommand(SendMailCommand command) {
        this.sendCommand = command;
    }

    private void initNotification() {
        builder = new NotificationCompat.Builder(context);

        final NotificationAction cancelAction = NotificationAction.CANCEL_WITH_EDIT;
        // The action gets a copied snapshot of the message fields.
        final SendMessageSnapshot payload = SendMessageSnapshot.from(params);
        builder.addAction(cancelAction.create(context, payload, NotificationType.SENDING));
    }

    /**
     * Blocks until any post holding the lock returns; posting code uses tryLock and so skips while
     * this is held.
     */
    void lockProgress() {
        lock.lock();
    }

    void unlockProgress() {
        lock.unlock();
    }

    void stopUpdates() {
        active = false;
        timer.cancel();
    }

    void scheduleUpdate(boolean delayed) {
        if (delayed) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    notifyProgress();
                }
            }, 1000);
        } else {
            notifyProgress();
        }
    }

    private void notifyProgress() {
        // tryLock skips the update instead of waiting when the command group holds the lock.
        if (active && lock.tryLock()) {
            try {
                NotificationParams params = NotificationParams.newBuilder().setDraft(this.params.getSendMessageReason() == SendMessageReason.DRAFT).build();
                notifier.updateNotification(this.params, NotificationType.SENDING, params);
                setReady(true);
            } finally {
                lock.unlock();
            }
        }
    }

    public void setAttachmentProgress(AttachmentProgress attachmentProgress) {
        this.attachmentProgress = attachmentProgress;
        refreshProgress();
    }

    private void setReady(boolean ready) {
        this.ready = ready;
    }

    private void refreshProgress() {
        if (!ready || attachmentProgress == null) {
            return;
        }
        int value;
        // While uploading, the value is the uploaded amount; otherwise it is the send command's
        // progress, so setSendCommand must already have been called.
        if (attachmentProgress.isUploading()) {
            value = (int) attachmentProgress.getUploaded();
        } else {
            value = (int) sendCommand.getProgress();
        }
        // For new mail only, the first refresh before completion clears the notification actions
        // once and posts immediately, bypassing the throttle.
        if (needsFirstNotification()) {
            resetNotification(value);
        }
        long time = SystemClock.elapsedRealtime();
        // Example: last post at 5000 ms, a refresh at 5400 ms is skipped unless value equals the
        // total, and one at 6000 ms is posted; a value equal to the total is always posted.
        if (time - lastUpdateTime >= 1000 || value == attachmentProgress.getTotal()) {
            lastUpdateTime = time;
            postProgress((int) attachmentProgress.getTotal(), value);
        }
    }

    private void resetNotification(int value) {
        // Clearing the builder's action list removes the cancel action from later posts that use
        // this builder.
        builder.mActions.clear();
        actionsCleared = true;
        postProgress((int) attachmentProgress.getTotal(), value);
    }

    private boolean needsFirstNotification() {
        return !actionsCleared && !attachmentProgress.isCompleted() && params.getSendMessageReason() == SendMessageReason.NEW_MAIL;
    }

    /**
     * Like notifyProgress, posts nothing after stopUpdates or while the command group holds the
     * lock for the final result.
     */
    private void postProgress(int max, int progress) {
        if (!active || !lock.tryLock()) {
            return;
        }
        try {
            final NotificationParams params = NotificationParams.newBuilder()
                    .setProgress(progress)
                    .setBuilder(builder)
                    .setMax(max)
                    .setDraft(this.params.getSendMessageReason() == SendMessageReason.DRAFT).build();
            notifier.updateNotification(this.params, NotificationType.SENDING, params);

            // When progress equals the total, the notifier also gets a showNotification call with
            // the SENDING type.
            if (progress == attachmentProgress.getTotal()) {
                notifier.showNotification(this.params.getUniqueMessageId(), this.params.getLogin(), NotificationType.SENDING);
            }
        } finally {
            lock.unlock();
        }
    }
}
