/*
 * Wraps a single ThreadsSettingCmd and inspects each executed command's result. Only when that
 * command finished with an OK status is the value the server answered written to the local
 * setting, so a failed request leaves the local setting untouched.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;

/**
 * Sets the threads setting on the server, then keeps the setting the server answers as the app's.
 */
public class SetThreadsEnabledCmd extends MailboxCommandBase {

    public SetThreadsEnabledCmd(Context context, ThreadsSettingCmd.Params params) {
        super(context, params.getMailboxContext());
        addCommand(new ThreadsSettingCmd(context, params));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        // The status data here is the Boolean that ThreadsSettingCmd parsed from the server's
        // answer, not the value that was requested.
        if (command instanceof ThreadsSettingCmd && CommandStatusHelper.statusOK(result)) {
            BaseSettingsActivity.setThreadsEnabled(mContext, (Boolean) ((CommandStatus<?>) result).getData());
        }
        return result;
    }
}
