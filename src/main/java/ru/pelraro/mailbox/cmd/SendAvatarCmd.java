package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Uploads a new avatar of the account with progress; ChangeAvatarCommand stores it. Cancelling
 * stops the upload.
 */
public class SendAvatarCmd extends MailboxCommandBase {

    public SendAvatarCmd(Context context, MailboxContext mailboxContext, String path,
                         ProgressObserver<ChangeAvatarCommand.ProgressData> progressObserver) {
        super(context, mailboxContext);
        addCommand(new ChangeAvatarCommand(context, new ChangeAvatarCommand.Params(mailboxContext, path), progressObserver));
    }
}
