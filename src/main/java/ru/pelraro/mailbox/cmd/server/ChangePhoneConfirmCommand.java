package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;

/**
 * Makes the new phone the account's, with the code sent to it; a wrong code fails.
 */
@PathSegments(segments = {"api", "v1", "phone", "change", "confirm"})
public class ChangePhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CommandResult> {

    public ChangePhoneConfirmCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }
}
