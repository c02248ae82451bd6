/*
 * Command executor bound to one Priority. submit forwards commands to the located RequestArbitor
 * at that priority, and executeGroup sets itself as the group's executor before running the group
 * on the calling thread.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.util.Priority;

class PriorityRequestExecutor implements CommandExecutor {

    private final Priority priority;
    private final Context context;

    public PriorityRequestExecutor(Priority priority, Context context) {
        this.priority = priority;
        // The context is kept as given, without switching to the application context.
        this.context = context;
    }

    @Override
    public <T> Future<T> submit(Command<?, T> command) {
        return RequestArbitor.from(context).submit(command, priority);
    }

    @Override
    public Object executeGroup(CommandGroup group) {
        group.setExecutor(this);
        return group.execute();
    }
}
