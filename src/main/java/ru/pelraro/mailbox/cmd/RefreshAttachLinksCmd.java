/*
 * Runs the AttachLinkLoadCommand that the caller built. When it reports OK, the attachment list of
 * the given MailMessageContent is replaced in place, so whoever holds that object sees the new
 * links.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads the attachment links of a mail again and gives them to its content.
 */
public class RefreshAttachLinksCmd extends MailboxCommandBase {

    /**
     * The caller's content object, which is changed in place.
     */
    private final MailMessageContent mMailContent;

    public RefreshAttachLinksCmd(Context context, MailboxContext mailboxContext, MailMessageContent mailContent,
                                 AttachLinkLoadCommand attachLinkLoadCommand) {
        super(context, mailboxContext);
        mMailContent = mailContent;
        addCommand(attachLinkLoadCommand);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof AttachLinkLoadCommand && ((AttachLinkLoadCommand) command).statusOK()) {
            // The result data is cast unchecked to a list of Attach, so the load command must
            // produce that type.
            mMailContent.setAttaches((List<Attach>) ((AttachLinkLoadCommand) command).getResult().getData());
        }
        return result;
    }
}
