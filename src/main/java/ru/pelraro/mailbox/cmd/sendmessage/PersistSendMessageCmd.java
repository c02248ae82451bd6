/*
 * Persists an outgoing message as one command group: the attachment infos are saved first, then
 * the send-message parameters are inserted.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.database.InsertSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.database.SaveAttachInfosCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

public class PersistSendMessageCmd extends CommandGroup {
    public PersistSendMessageCmd(Context context, SendMessagePersistParams params) {
        addCommand(new SaveAttachInfosCmd(params.getAttachInfos(), context));
        addCommand(new InsertSendMessageParamsCmd(context, params));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A failed attachment save removes all commands, which drops the insert queued after it.
        // Only an OK insert result is stored as the group's own result through setResult.
        if (command instanceof SaveAttachInfosCmd && !CommandStatusHelper.statusOK(result)) {
            removeAllCommands();
        } else if (command instanceof InsertSendMessageParamsCmd && DbStatusHelper.statusOK(result)) {
            setResult(result);
        }
        return result;
    }
}
