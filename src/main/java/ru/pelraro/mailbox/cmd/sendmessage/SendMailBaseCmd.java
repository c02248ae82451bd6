package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.SendMailCommand;
import ru.pelraro.mailbox.cmd.attachments.AttachmentCommands;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.SendMessageRequestCmd;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a message in two stages. The first uploads its attachments into its bundle on the server
 * and saves it there as a draft; the second sends that bundle. Each request names the bundle by
 * the message's bundle id. A failed step stops the rest; the group's result is the last status.
 */
public class SendMailBaseCmd extends MailboxCommandBase implements SendMailCommand {
    protected final SendMailParameters mParameters;
    private AttachmentCommands mAttachmentCommands;

    public SendMailBaseCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext);
        mParameters = parameters;
        runStages();
    }

    protected void runStages() {
        runFirstStage();
        runSecondStage();
    }

    protected void runFirstStage() {
        mAttachmentCommands = new AttachmentCommands(mContext, getMailboxContext(), mParameters);
        addCommand(mAttachmentCommands);
        addCommand(new SendMessageRequestCmd(mContext, stageParameters("save_draft")));
    }

    protected void runSecondStage() {
        addCommand(new SendMessageRequestCmd(mContext, stageParameters("send")));
    }

    /**
     * The message's own parameters with the stage's function, bound to the message's bundle.
     */
    private SendMailParameters stageParameters(String funcName) {
        return mParameters.getBuilder()
                .setFuncFieldValue(funcName)
                .setBundleMessageId(mParameters.getBundleOrUniqueMessageId())
                .build(mContext, getMailboxContext());
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (result instanceof CommandStatus && !CommandStatusHelper.statusOK(result)) {
            removeAllCommands();
        }
        return result;
    }

    @Override
    public long getProgress() {
        return mAttachmentCommands == null ? 0 : mAttachmentCommands.getUploadProgress().getUploaded();
    }
}
