package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Changes a filter on the server, then refreshes the account's filters.
 */
public class UpdateFilterCmd extends CreateFilterCmd {

    public UpdateFilterCmd(Context context, MailboxContext mailboxContext, FilterParameters parameters, String filterId) {
        super(context, mailboxContext, parameters, filterId);
    }
}
