/*
 * Send command that runs only the first stage of SendMailBaseCmd, because its runStages override
 * calls runFirstStage and nothing else.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class FirstStageSendMailCmd extends SendMailBaseCmd {


    public FirstStageSendMailCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }

    @Override
    protected void runStages() {
        runFirstStage();
    }

}
