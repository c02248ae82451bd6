package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Confirms the deletion of the account with the code sent to the phone; a wrong code fails.
 * Subclasses confirm the other phone operations with the same params.
 */
@PathSegments(segments = {"api", "v1", "account", "delete", "confirm"})
public abstract class DeleteAccountConfirmCommand<P extends DeleteAccountConfirmCommand.Params, R> extends NetworkCommand<P, R> {

    public DeleteAccountConfirmCommand(Context context, P params) {
        super(context, params);
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.POST, name = "phone")
        private final String mPhone;
        @Param(method = HttpMethod.POST, name = "code")
        private final String mCode;

        public Params(MailboxContext mailboxContext, String phone, String code) {
            super(mailboxContext);
            mPhone = phone;
            mCode = code;
        }
    }
}
