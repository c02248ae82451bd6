/*
 * Cache controller that coordinates copyable, load and push-insert commands under one lock.
 * Starting a CopyableCommand records it as pending. Starting a LoadCommand cancels the previous
 * load and all pending copyables. Starting an InsertPushCommand copies the pending copyables into
 * a snapshot and cancels them. When the push insert finishes, the copies are resubmitted and the
 * finished command is released from the arbitor, as in the default controller.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CopyableCommand;
import ru.pelraro.mailbox.cmd.LoadCommand;
import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

//synced version of controller
@LogConfig(logTag = "SyncCacheController", logLevel = Level.D)
public class SyncCacheController extends RequestArbitor.DefaultCacheController {

    private final Lock lock = new ReentrantLock();
    private final Set<Command<?, ?>> pendingCommands = new HashSet<>();
    private final Set<CopyableCommand> snapshot = new HashSet<CopyableCommand>();
    /**
     * The most recently started LoadCommand, cleared when it finishes.
     */
    private Command<?, ?> pendingCommand;


    @Override
    public void onCommandStarted(Command<?, ?> cmd) {
        try {
            lock.lock();
            // InsertPushCommand is checked first, so it takes the push branch even if it is also
            // copyable.
            if (cmd instanceof InsertPushCommand) {
                snapshotPendingCommands();
                cancelPendingCommands();
            } else if (cmd instanceof CopyableCommand) {
                pendingCommands.add(cmd); // simply capture all pendings
            } else if (cmd instanceof LoadCommand) {
                Command<?, ?> oldCommand = pendingCommand;
                if (oldCommand != null) {
                    oldCommand.cancel();
                }
                pendingCommand = cmd;
                cancelPendingCommands();
            }
        } finally {
            lock.unlock();
        }
    }


    private void snapshotPendingCommands() {
        // Copies add to the snapshot, so a second push insert keeps those of the first.
        for (Command<?, ?> command : pendingCommands) {
            // Copies are taken because the originals are cancelled right after the snapshot.
            CopyableCommand cmd = (CopyableCommand) ((CopyableCommand) command).copy();
            snapshot.add(cmd);
        }
    }

    private void cancelPendingCommands() {
        if (!pendingCommands.isEmpty()) {

            for (Command<?, ?> command : pendingCommands) {
                command.cancel();
            }
            pendingCommands.clear();
        }
    }

    /**
     * Each copy is resubmitted through the arbitor at MEDIUM priority, once.
     */
    private void replayCommands(RequestArbitor.CompletionCallback callback) {
        for (CopyableCommand command : snapshot) {
            // requeue submits through the arbitor while this lock is held; if the copy resolves to
            // this controller, its onCommandStarted runs on this thread, which the reentrant lock
            // allows.
            callback.requeue(command);
        }
        snapshot.clear();
    }

    @Override
    public void onCommandFinished(Command<?, ?> cmd, RequestArbitor.CompletionCallback callback) {
        try {
            lock.lock();
            pendingCommands.remove(cmd);

            if (pendingCommand == cmd) {
                pendingCommand = null;
            }

            if (cmd instanceof InsertPushCommand) {
                // Replay happens before super releases this command from the arbitor's active
                // futures.
                replayCommands(callback);
            }
            //calling of super
            super.onCommandFinished(cmd, callback);


        } finally {
            lock.unlock();
        }
    }
}
