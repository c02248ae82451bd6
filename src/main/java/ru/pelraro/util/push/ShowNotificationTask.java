/*
 * Cancels an account's mail notifications. Each notification is addressed by the account's login
 * as the tag plus a fixed id, so clearing one account leaves other accounts' notifications alone.
 * The new-mail notification is cleared through a config object that can only be built with its
 * Builder.
 */
package ru.pelraro.util.push;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The mail notifications of an account: new mail, and errors of actions taken from them. Each is
 * posted under the account's login as tag.
 */
public class ShowNotificationTask {

    /**
     * The two ids must differ, so that the new-mail and action-error notifications of one login
     * are separate entries and can be cancelled one at a time.
     */
    public static final int NEW_MAIL_NOTIFICATION_ID = 1;
    public static final int ACTION_ERROR_NOTIFICATION_ID = 2;

    public static void clearActionErrorNotification(Context context, String login) {
        getManager(context).cancel(login, ACTION_ERROR_NOTIFICATION_ID);
    }

    public static void clearNotification(ClearNotificationConfig config) {
        getManager(config.mContext).cancel(config.mLogin, NEW_MAIL_NOTIFICATION_ID);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The constructor is private, so a config can only come from Builder.build.
     */
    public static class ClearNotificationConfig {
        private final Context mContext;
        private final String mLogin;

        private ClearNotificationConfig(Context context, String login) {
            mContext = context;
            mLogin = login;
        }

        public static class Builder {
            private final Context mContext;
            private final String mLogin;

            public Builder(Context context, String login) {
                mContext = context;
                mLogin = login;
            }

            /**
             * Copies the context and login unchanged; neither value is checked here.
             */
            public ClearNotificationConfig build() {
                return new ClearNotificationConfig(mContext, mLogin);
            }
        }
    }
}
