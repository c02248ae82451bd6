/*
 * Runs a database count of valid send-message parameters. Only when that count succeeds and
 * returns zero does it add a command that calls AttachmentHelper.clearRemoteAttachmentsFolder with
 * the count command's context.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.database.GetValidSendMessageParamsCountCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachmentHelper;

public class CheckSendMessageParamsCmd extends CommandGroup {

    public CheckSendMessageParamsCmd(Context context) {
        addCommand(new GetValidSendMessageParamsCountCmd(context));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        // The status check comes first, so the cast to CommonResponse is reached only for an OK
        // result. A failed count, or any count above zero, adds nothing and leaves the folder
        // alone.
        if (command instanceof GetValidSendMessageParamsCountCmd && DbStatusHelper.statusOK(result)
                && ((AsyncDbHandler.CommonResponse) result).getCount() == 0) {
            addCommand(new ClearRemoteAttachmentsCmd(((GetValidSendMessageParamsCountCmd) command).getContext()));
        }
        return result;
    }

    /**
     * Clears the folder using the Context held as its params and returns null as its Void result.
     */
    private static class ClearRemoteAttachmentsCmd extends Command<Context, Void> {

        @Override
        protected Void onExecute() {
            return clearRemoteAttachments();
        }

        ClearRemoteAttachmentsCmd(Context context) {
            super(context);
        }

        protected Void clearRemoteAttachments() {
            AttachmentHelper.clearRemoteAttachmentsFolder(getParams(), "");
            return null;
        }
    }
}
