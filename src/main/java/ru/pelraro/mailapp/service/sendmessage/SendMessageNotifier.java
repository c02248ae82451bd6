/*
 * Contract for the component that shows and updates per-message send notifications and reports
 * whether it is busy or already sending a given persisted message.
 */
package ru.pelraro.mailapp.service.sendmessage;

import ru.pelraro.mailbox.content.SendMessagePersistParams;

public interface SendMessageNotifier {

    void showNotification(String uniqMessageId, String login, NotificationType... notificationTypes);

    void updateNotification(SendMessagePersistParams params, NotificationType notificationType, NotificationParams notificationParams);

    boolean isBusy();

    boolean isMessageSending(Long id);
}
