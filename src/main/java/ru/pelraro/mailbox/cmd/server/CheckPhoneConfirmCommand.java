package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;

/**
 * Confirms that the phone is the user's with the code sent to it; a wrong code fails.
 */
@PathSegments(segments = {"api", "v1", "phone", "check", "confirm"})
public class CheckPhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CommandResult> {

    public CheckPhoneConfirmCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }
}
