package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Stores the mails found by a search as that search's list.
 */
public class MergeSearchMessages extends MergeMailItems<MailboxSearch> {

    public MergeSearchMessages(Context context, Params<MailMessage, MailboxSearch> params) {
        super(context, params, KIND_SEARCH);
    }
}
