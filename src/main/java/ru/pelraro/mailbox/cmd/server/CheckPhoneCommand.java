package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * Asks the server which phone the account has; the result is that phone.
 */
@PathSegments(segments = {"api", "v1", "phone", "check"})
public class CheckPhoneCommand extends NetworkCommand<DeleteAccountCommand.Params, String> {

    public CheckPhoneCommand(Context context, DeleteAccountCommand.Params params) {
        super(context, params);
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        return DeleteAccountCommand.parsePhone(response);
    }
}
