/*
 * Immutable bundle of display options handed to NotificationType.build, filled in through the
 * nested fluent builder and copied field by field by the package-private constructor. Unset fields
 * keep Java defaults of false, 0 and null, which is exactly what createDefault returns.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.support.v4.app.NotificationCompat;

public class NotificationParams {
    private final boolean draft;
    /**
     * When true, ERROR makes a tap open the account-check screen instead of showing action
     * buttons.
     */
    private final boolean checkAccess;
    private final boolean retryDisabled;
    /**
     * Current and maximum values for the SENDING progress bar; a progress of 0 makes the bar
     * indeterminate.
     */
    private final int progress;
    private final int max;
    /**
     * Error text that ERROR shows in place of the recipient-and-subject line whenever it is not
     * empty.
     */
    private final String subText;
    /**
     * Optional builder reused across repeated SENDING updates; when null, SENDING creates a new
     * one and attaches the action buttons to it.
     */
    private final NotificationCompat.Builder builder;

    NotificationParams(NotificationParamsBuilder notificationParamsBuilder) {
        this.draft = notificationParamsBuilder.draft;
        this.checkAccess = notificationParamsBuilder.checkAccess;
        this.retryDisabled = notificationParamsBuilder.retryDisabled;
        this.progress = notificationParamsBuilder.progress;
        this.max = notificationParamsBuilder.max;
        this.subText = notificationParamsBuilder.subText;
        this.builder = notificationParamsBuilder.builder;
    }

    public static NotificationParams createDefault() {
        return NotificationParams.newBuilder().build();
    }

    public static NotificationParamsBuilder newBuilder() {
        return new NotificationParamsBuilder();
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isCheckAccess() {
        return checkAccess;
    }

    public boolean isRetryDisabled() {
        return retryDisabled;
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    public String getSubText() {
        return subText;
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public static class NotificationParamsBuilder {
        private boolean draft;
        private boolean checkAccess;
        private boolean retryDisabled;
        private int progress;
        private int max;
        private String subText;
        private NotificationCompat.Builder builder;

        public NotificationParamsBuilder setDraft(boolean isDraft) {
            draft = isDraft;
            return this;
        }

        public NotificationParamsBuilder setCheckAccess(boolean checkAccess) {
            this.checkAccess = checkAccess;
            return this;
        }

        /**
         * One-way switch: there is no setter to turn retry back on, so a builder that called this
         * always yields an error notification without the Retry button.
         */
        public NotificationParamsBuilder disableRetry() {
            retryDisabled = true;
            return this;
        }

        public NotificationParamsBuilder setProgress(int progress) {
            this.progress = progress;
            return this;
        }

        public NotificationParamsBuilder setMax(int max) {
            this.max = max;
            return this;
        }

        public NotificationParamsBuilder setSubText(String subText) {
            this.subText = subText;
            return this;
        }

        public NotificationParamsBuilder setBuilder(NotificationCompat.Builder builder) {
            this.builder = builder;
            return this;
        }

        public NotificationParams build() {
            return new NotificationParams(this);
        }
    }
}
