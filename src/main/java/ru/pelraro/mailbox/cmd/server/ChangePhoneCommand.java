package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Starts changing the account's phone to a new one; the change holds once the code sent to the
 * new phone is confirmed.
 */
@PathSegments(segments = {"api", "v1", "phone", "change"})
public class ChangePhoneCommand extends NetworkCommand<ChangePhoneCommand.Params, CommandResult> {

    public ChangePhoneCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.POST, name = "captcha")
        private final String mCaptchaCode;
        @Param(method = HttpMethod.POST, name = "phone")
        private final String mPhone;

        public Params(MailboxContext mailboxContext, String captchaCode, String phone) {
            super(mailboxContext);
            mCaptchaCode = captchaCode;
            mPhone = phone;
        }
    }
}
