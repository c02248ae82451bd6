/*
 * Sends each command to the located RequestArbitor at MEDIUM priority and runs command groups
 * directly on the calling thread.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroup;

public class DefaultRequestExecutor implements CommandExecutor {

    private final Context context;

    public DefaultRequestExecutor(Context context) {
        // Stores the application context, which is used for the arbitor lookup on every submit.
        this.context = context.getApplicationContext();
    }

    @Override
    public <T> Future<T> submit(Command<?, T> command) {
        return RequestArbitor.from(context).submitDefault(command);
    }

    @Override
    public Object executeGroup(CommandGroup group) {
        // Unlike in PriorityRequestExecutor, the group runs without this executor being set on it.
        return group.execute();
    }
}
