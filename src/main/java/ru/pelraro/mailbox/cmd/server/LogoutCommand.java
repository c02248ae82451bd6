package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Ends this session of the account on the server. The token is read when the command is built,
 * since logout removes the account from the AccountManager before the command runs.
 */
@PathSegments(segments = {"api", "v1", "logout"})
public class LogoutCommand extends NetworkCommand<LogoutCommand.Params, CommandResult> {

    public LogoutCommand(Context context, MailboxProfile profile) {
        super(context, new Params(profile.getLogin(), AccountManager.get(context)
                .peekAuthToken(new Account(profile.getLogin(), "com.my.mail"), ACCESS_TOKEN_TYPE)));
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params {
        @Param(method = HttpMethod.GET, name = "email")
        private final String mEmail;
        @Param(method = HttpMethod.GET, name = "token")
        private final String mToken;

        public Params(String email, String token) {
            mEmail = email;
            mToken = token;
        }
    }
}
