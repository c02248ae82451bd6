package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;

/**
 * The mails of a folder, newest first.
 */
public class MessagesLoader extends MailItemsLoader<MailMessage, Long> {

    public MessagesLoader(CommonDataManager manager) {
        super(manager, MergeChunkToDb.KIND_FOLDER);
    }
}
