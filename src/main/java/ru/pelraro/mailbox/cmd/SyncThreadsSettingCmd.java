package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reads the account's threads setting from the server and keeps it as the app's.
 */
public class SyncThreadsSettingCmd extends SetThreadsEnabledCmd {

    public SyncThreadsSettingCmd(Context context, MailboxContext mailboxContext) {
        super(context, new ThreadsSettingCmd.Params(mailboxContext));
    }
}
