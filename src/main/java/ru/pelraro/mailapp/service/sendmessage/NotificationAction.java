/*
 * Defines the buttons attached to send-status notifications: each constant turns a message
 * snapshot and the notification type into a NotificationCompat.Action whose PendingIntent starts a
 * service inside this app package. NotificationType.addActionsToBuilder calls create for every
 * action it attaches, and SendMailService.onStartCommand reads the extras of the edit and cancel
 * intents to dismiss the tapped notification and stop the matching send.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.my.mail.R;

public enum NotificationAction {
    /**
     * Cancel button for ordinary messages; the intent carries the message id, the params row id,
     * the notification type and the login so the service can dismiss the right notification and
     * open the stored message for editing.
     */
    CANCEL_WITH_EDIT {
        @Override
        NotificationCompat.Action create(Context context, SendMessageSnapshot msg, NotificationType type) {
            // The request code is the message id hash; PendingIntents are also told apart by
            // action, so edit, cancel and retry for one message do not collide,
            // FLAG_UPDATE_CURRENT replaces the extras of an existing match and FLAG_ONE_SHOT lets
            // it fire once.
            PendingIntent pendingIntent = PendingIntent.getService(context, msg.getUniqMessageId().hashCode(),
                    new Intent("com.my.mail.EDIT_NEW_MAIL")
                            .putExtra("sending_message_id", msg.getUniqMessageId())
                            .putExtra("params_id", msg.getSendParamsId())
                            .putExtra("notification_type", type)
                            .putExtra("account", msg.getLogin())
                            .setPackage(context.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
            );
            return new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_cancel,
                    context.getString(R.string.notification_action_cancel),
                    pendingIntent
            ).build();
        }
    },

    /**
     * Used for REDIRECT messages, which get no edit option; same extras as CANCEL_WITH_EDIT but
     * sent with the cancel action string.
     */
    CANCEL {
        @Override
        NotificationCompat.Action create(Context context, SendMessageSnapshot msg, NotificationType type) {
            PendingIntent pendingIntent = PendingIntent.getService(context, msg.getUniqMessageId().hashCode(),
                    new Intent("com.my.mail.CANCEL_MAIL")
                            .putExtra("sending_message_id", msg.getUniqMessageId())
                            .putExtra("params_id", msg.getSendParamsId())
                            .putExtra("notification_type", type)
                            .putExtra("account", msg.getLogin())
                            .setPackage(context.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
            );
            return new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_cancel,
                    context.getString(R.string.notification_action_cancel),
                    pendingIntent
            ).build();
        }
    },
    /**
     * Retry carries only the notification type and login, with no message id or params id.
     */
    RETRY {
        @Override
        NotificationCompat.Action create(Context context, SendMessageSnapshot msg, NotificationType type) {
            PendingIntent pendingIntent = PendingIntent.getService(context, msg.getUniqMessageId().hashCode(),
                    new Intent("com.my.mail.RETRY_MAIL")
                            .putExtra("notification_type", type)
                            .putExtra("account", msg.getLogin())
                            .setPackage(context.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
            );
            return new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_try_again,
                    context.getString(R.string.retry),
                    pendingIntent
            ).build();
        }
    };

    abstract NotificationCompat.Action create(Context context, SendMessageSnapshot msg, NotificationType type);
}
