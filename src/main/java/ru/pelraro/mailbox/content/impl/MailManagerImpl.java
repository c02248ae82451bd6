/*
 * Hands out editors that apply mark operations to mails: each edit call wraps the given mail ids
 * in a MarkEditor of the mails kind, typed as MailMessage.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.cmd.server.MarkCommand;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;

public class MailManagerImpl implements MailManager {

    private final CommonDataManager mDataManager;

    public MailManagerImpl(CommonDataManager dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public Editor<?> edit(String... mailIds) {
        return new MarkEditor<>(mDataManager, MarkCommand.KIND_MAILS, MailMessage.class, mailIds);
    }
}
