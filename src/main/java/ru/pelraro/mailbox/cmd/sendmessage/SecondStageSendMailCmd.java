/*
 * Send command that runs only the second stage of SendMailBaseCmd, because its runStages override
 * calls runSecondStage and nothing else.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class SecondStageSendMailCmd extends SendMailBaseCmd {

    public SecondStageSendMailCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }

    @Override
    protected void runStages() {
        runSecondStage();
    }
}
