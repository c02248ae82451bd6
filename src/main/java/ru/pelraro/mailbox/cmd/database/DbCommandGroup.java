package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;

/**
 * Runs database commands as one group; the group's result is the last command's result.
 */
public class DbCommandGroup extends CommandGroup {

    public static DbCommandGroup create(Command<?, ?>... commands) {
        DbCommandGroup group = new DbCommandGroup();
        for (Command<?, ?> command : commands) {
            group.addCommand(command);
        }
        return group;
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        setResult(result);
        return result;
    }
}
