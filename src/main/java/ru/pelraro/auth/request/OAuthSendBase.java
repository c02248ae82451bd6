/*
 * Wraps a single command in a command group and makes that command's result the group's result.
 * The child is added at construction, and every executed child's result still passes through
 * unchanged.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;

/**
 * Runs one auth request; its status is this command's result.
 */
public abstract class OAuthSendBase<C extends Command> extends CommandGroup {
    private final C mCommand;

    protected OAuthSendBase(Context context, C command) {
        mCommand = command;
        addCommand(command);
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        // This is an identity check: only the constructor's command sets the group result, and any
        // other child a subclass adds does not.
        if (command == mCommand) {
            setResult(result);
        }
        return result;
    }
}
