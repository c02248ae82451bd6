/*
 * AsyncCmd that submits its task to one static single-thread executor instead of the shared pool.
 * Commands from all instances of this class therefore run one at a time, in submission order. A
 * SecurityException or IllegalArgumentException during submission is dropped without notice.
 */
package ru.pelraro.mailbox.cmd;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "QueuedAsyncTaskCmd", logLevel = Level.I)
public class QueuedAsyncCmd extends AsyncCmd
{
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public QueuedAsyncCmd(Command<?, ?> command)
	{
		super(command);
	}

    @Override
    protected <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        try {
            task.executeOnExecutor(executor, params);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }
}
