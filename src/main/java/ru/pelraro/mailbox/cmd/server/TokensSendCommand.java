/*
 * Network command that posts a captcha code, a target operation and a phone number along with the
 * account parameters; the response is ignored and an empty CommandResult returned.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Locale;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server to send a confirmation code to the phone, for the operation the target names.
 */
@PathSegments(segments = {"api", "v1", "tokens", "send"})
public class TokensSendCommand extends NetworkCommand<TokensSendCommand.Params, CommandResult> {

    // Each constant is sent as its lowercased name, e.g. CHANGE_PHONE goes out as "change_phone".
    public enum Target {
        CHECK_PHONE, CHANGE_PHONE, DELETE_ACCOUNT
    }

    public TokensSendCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.POST, name = "captcha")
        private final String mCaptchaCode;
        @Param(method = HttpMethod.POST, name = "target")
        private final String mTarget;
        @Param(method = HttpMethod.POST, name = "phone")
        private final String mPhone;

        public Params(MailboxContext mailboxContext, String captchaCode, Target target, String phone) {
            super(mailboxContext);
            mCaptchaCode = captchaCode;
            mTarget = target.name().toLowerCase(Locale.US);
            mPhone = phone;
        }
    }
}
