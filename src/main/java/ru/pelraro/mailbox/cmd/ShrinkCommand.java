package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.io.File;

import ru.pelraro.mailbox.cmd.database.DatabaseShrinkCommands;

/**
 * Shrinks the mail database: the copy of what the options' transfer keeps replaces the database
 * once the copy succeeded. The result is true when the database was replaced.
 */
public class ShrinkCommand extends CommandGroup {

    private final DatabaseShrinkCommands.DatabaseShrinkOptions mOptions;

    public ShrinkCommand(Context context, DatabaseShrinkCommands.DatabaseShrinkOptions options) {
        mOptions = options;
        addCommand(new DatabaseShrinkCommands.CopyToNewDatabase(options));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof DatabaseShrinkCommands.CopyToNewDatabase) {
            if (result != null) {
                addCommand(new DatabaseShrinkCommands.ReplaceDatabase(
                        new DatabaseShrinkCommands.ReplaceParams(mOptions, (File) result)));
            } else {
                setResult(false);
            }
        } else if (command instanceof DatabaseShrinkCommands.ReplaceDatabase) {
            setResult(result);
        }
        return result;
    }
}
