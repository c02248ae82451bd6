/*
 * Builds the three status notifications for an outgoing message: waiting, sending with progress,
 * and error. Each constant fills a NotificationCompat.Builder from a SendMessageSnapshot and
 * NotificationParams, then the shared helpers add the recipient-and-subject text, the action
 * buttons and a hidden ordering time. A public copy is built from the builder before BigTextStyle
 * wraps the same builder for the returned Notification. SendMailService calls build and also uses
 * the constant's name inside each notification id.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.ParsedAddress;

public enum NotificationType {
    ERROR {
        @Override
        public Notification build(Context context, final SendMessageSnapshot notificationParams, NotificationParams params) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_status_bar_error);
            builder.setColor(context.getResources().getColor(R.color.contrast_primary));
            int titleId = params.isDraft() ? R.string.notification_draft_sending_error : R.string.notification_sending_error;
            // A non-empty error text from params replaces the usual recipient and subject line;
            // null or empty falls back to it.
            CharSequence subText = TextUtils.isEmpty(params.getSubText()) ? getNotificationSubText(context, notificationParams) : params.getSubText();
            builder.setContentTitle(context.getString(titleId));
            builder.setContentText(subText);
            builder.setSubText(notificationParams.getLogin());
            // Starts from the single cancel-type action and appends Retry unless params disabled
            // it, so an error shows at most two buttons.
            List<NotificationAction> base = new ArrayList<>(getBaseActions(notificationParams));
            if (!params.isRetryDisabled()) {
                base.add(NotificationAction.RETRY);
            }
            // With checkAccess, tapping opens the account check screen and auto-cancels the
            // notification, and no buttons are attached at all, Retry included.
            if (params.isCheckAccess()) {
                builder.setContentIntent(createAccountIntent(context, notificationParams.getLogin()));
                builder.setAutoCancel(true);
            } else {
               addActionsToBuilder(context, notificationParams, builder, base);
            }
            addTimeToNotification(builder, notificationParams.getSendParamsId());
            // The public version is built from the builder as it stands here, before the big-text
            // style, and is what a secure lock screen shows in place of the full content.
            builder.setPublicVersion(builder.build());
            return new NotificationCompat.BigTextStyle(builder)
                    .setBigContentTitle(context.getString(titleId))
                    .bigText(subText)
                    .setSummaryText(notificationParams.getLogin())
                    .build();
        }
    },
    SENDING {
        @Override
        public Notification build(Context context, SendMessageSnapshot notificationParams, NotificationParams params) {
            int titleId = params.isDraft() ? R.string.mapp_save_draft_progress : R.string.notification_sending_message;
            // A builder passed in params is reused and already carries its actions, so actions are
            // attached only to a fresh builder; adding them on every progress update would stack
            // duplicate buttons.
            NotificationCompat.Builder builder = params.getBuilder() == null ? new NotificationCompat.Builder(context) : params.getBuilder();
            if (params.getBuilder() == null) {
                addActionsToBuilder(context, notificationParams, builder, getBaseActions(notificationParams));
            }
            builder.setSmallIcon(R.drawable.ic_status_bar);
            builder.setColor(context.getResources().getColor(R.color.contrast_primary));
            builder.setContentTitle(context.getString(titleId));
            builder.setContentText(getNotificationSubText(context, notificationParams));
            builder.setOngoing(true);
            // Repeated progress updates under the same id do not sound or vibrate again.
            builder.setOnlyAlertOnce(true);
            // Indeterminate while progress is 0; e.g. max 100 with progress 0 shows a moving bar,
            // progress 30 shows 30 of 100.
            builder.setProgress(params.getMax(), params.getProgress(), params.getProgress() == 0);
            addTimeToNotification(builder, notificationParams.getSendParamsId());
            builder.setPublicVersion(builder.build());
            return new NotificationCompat.BigTextStyle(builder)
                    .setBigContentTitle(context.getString(titleId))
                    .bigText(getNotificationSubText(context, notificationParams))
                    .setSummaryText(notificationParams.getLogin())
                    .build();
        }
    },
    WAITING {
        @Override
        public Notification build(Context context, SendMessageSnapshot notificationParams, NotificationParams params) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_status_bar);
            builder.setColor(context.getResources().getColor(R.color.contrast_primary));
            int titleId = params.isDraft() ? R.string.notification_waiting_for_send_draft : R.string.notification_waiting_for_send;
            builder.setContentTitle(context.getString(titleId));
            CharSequence subText = getNotificationSubText(context, notificationParams);
            builder.setContentText(subText);
            // Ongoing, so it cannot be swiped away; it disappears when the service cancels it, for
            // instance after a cancel tap.
            builder.setOngoing(true);
            addActionsToBuilder(context, notificationParams, builder, getBaseActions(notificationParams));
            addTimeToNotification(builder, notificationParams.getSendParamsId());
            builder.setPublicVersion(builder.build());
            return new NotificationCompat.BigTextStyle(builder)
                    .setBigContentTitle(context.getString(titleId))
                    .bigText(subText)
                    .setSummaryText(notificationParams.getLogin())
                    .build();
        }
    };

    public abstract Notification build(Context context, SendMessageSnapshot notificationParams, NotificationParams params);

    /**
     * Each notification gets one cancel-type button: plain cancel for REDIRECT messages,
     * cancel-with-edit for all others. A new list is returned on every call, so callers may add to
     * it.
     */
    public ArrayList<NotificationAction> getBaseActions(SendMessageSnapshot msg) {
        ArrayList<NotificationAction> base = new ArrayList<>();
        if (msg.getSendMessageType() == SendMessageType.REDIRECT) {
            base.add(NotificationAction.CANCEL);
        } else {
            base.add(NotificationAction.CANCEL_WITH_EDIT);
        }
        return base;
    }

    /**
     * Создает интент, открывающий стартовый экран с проверкой доступа к аккаунту
     *
     * @return PendingIntent для проверки доступа к аккаунту
     */
    private static PendingIntent createAccountIntent(Context context, String login) {
        // The login hash as request code gives one PendingIntent per account; the check_access
        // action and account_login extra tell the splash screen what to check, and
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context.
        return PendingIntent.getActivity(context, login.hashCode(),
                new Intent(context, SplashScreenActivity.class)
                        .setAction("check_access")
                        .putExtra("account_login", login)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setPackage(context.getPackageName()),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Collects display names from To, Cc and Bcc in that order; empty fields are skipped, so a
     * message with no recipients yields an empty list.
     */
    protected List<String> getToAdresses(SendMessageSnapshot msg) {
        List<String> toAdresses = new ArrayList<>();
        if (!TextUtils.isEmpty(msg.getTo())) {
            toAdresses.addAll(parseAdressesString(msg.getTo()));
        }
        if (!TextUtils.isEmpty(msg.getCc())) {
            toAdresses.addAll(parseAdressesString(msg.getCc()));
        }
        if (!TextUtils.isEmpty(msg.getBcc())) {
            toAdresses.addAll(parseAdressesString(msg.getBcc()));
        }
        return toAdresses;
    }

    protected List<String> parseAdressesString(String adressesStr) {
        List<String> adresses = new ArrayList<>();
        if (!TextUtils.isEmpty(adressesStr)) {
            List<ParsedAddress> parsedAddresses = AddressParser.parse(adressesStr);
            for (ParsedAddress address : parsedAddresses) {
                // Entries the parser could not resolve to an address are dropped; for the rest the
                // display name is kept rather than the address.
                if (address.getAddress() == null) {
                    continue;
                }
                adresses.add(address.getDisplayName());
            }
        }
        return adresses;
    }

    protected CharSequence getNotificationSubText(Context context, SendMessageSnapshot msg) {
        String to = "";
        List<String> toAdresses = getToAdresses(msg);
        String subject = msg.getSubject();
        // Only the first recipient is named; e.g. three recipients give the first name followed by
        // the and_more text with count 2, and no recipients leave the name empty.
        if (toAdresses.size() > 0) {
            to += toAdresses.get(0);
        }

        if (toAdresses.size() > 1) {
            to += " " + context.getString(R.string.and_more, String.valueOf(toAdresses.size() - 1));
        }

        if (TextUtils.isEmpty(subject)) {
            subject = context.getString(R.string.mailbox_mailmessage_empty_subject);
        }

        // Both parts are HTML-escaped before going into the HTML format string, so characters such
        // as < or & in a name or subject show as text instead of being parsed as markup.
        to = TextUtils.htmlEncode(to);
        subject = TextUtils.htmlEncode(subject);
        return Html.fromHtml(context.getString(R.string.notification_multiple_line, to, subject));
    }

    protected void addActionsToBuilder(Context context, SendMessageSnapshot msg, NotificationCompat.Builder builder, List<NotificationAction> actions) {
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        for (NotificationAction action : actions) {
            // create is called twice so the phone and the wearable each get their own Action
            // object; both calls build the same intent and request code and so resolve to one
            // PendingIntent. Passing this records which notification type the tap came from.
            builder.addAction(action.create(context, msg, this));
            wearableExtender.addAction(action.create(context, msg, this));
        }
        builder.extend(wearableExtender);
    }

    protected void addTimeToNotification(NotificationCompat.Builder builder, long sendParamsId) {
        // Hidden time used as an ordering key: a larger params id gives a smaller value, e.g. id 5
        // gives 2147483642 and id 6 gives 2147483641.
        builder.setWhen(Integer.MAX_VALUE - sendParamsId);
        builder.setShowWhen(false);
    }
}
