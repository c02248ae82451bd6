package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandResult;

/**
 * Last step of adding an avatar. It knows only the picture's path, not the account, so the new
 * avatar is stored by ChangeAvatarCommand before it; this step has nothing left to change.
 */
public class UpdateAvatarCmd extends Command<String, CommandResult> {

    public UpdateAvatarCmd(String path) {
        super(path);
    }

    @Override
    protected CommandResult onExecute() {
        return new CommandResult();
    }
}
