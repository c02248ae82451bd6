/*
 * Runs a wrapped command on a background thread by handing it to an AsyncTask on a shared pool of
 * 100 threads, and onExecute returns null at once. mRunning is set when execution starts and
 * cleared in onDone. The inner task calls execute on the wrapped command off the main thread. Its
 * main-thread callbacks then call onAsyncCommandCompleted, both after a normal finish and after
 * cancellation. Subclasses can override executeAsyncTask to use another executor, or override the
 * completion hook.
 */
package ru.pelraro.mailbox.cmd;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Асинхронное выполнение команд
 * Команda, выполняющая другую команду в асинхронном режиме
 *
 */
@LogConfig(logTag = "AsyncTaskCmd", logLevel = Level.I)
public class AsyncCmd extends Command<Void, CommandResult>
{
    private static final Log LOG = Log.getLog(AsyncCmd.class);
    private static final short ASYNC_TASK_POOL_SIZE = 100;
    /**
     * The pool is static, so every instance that keeps the default executeAsyncTask shares these
     * 100 threads.
     */
    private static final ExecutorService ASYNC_TASK_POOL = Executors.newFixedThreadPool(ASYNC_TASK_POOL_SIZE);
	private final Command mCommand;
    private boolean mRunning;


    public AsyncCmd(Command<?, ?> command)
	{
        // The wrapper has no params of its own; the command to run is kept in mCommand instead.
        super(null);
		mCommand = command;
	}

    /**
     * Запущена ли команда, обернутая в AsyncCmd
     * @return true если команда запущена
     */
    public boolean isAsyncCmdRunning()
    {
        return mRunning;
    }

    protected void setAsyncCmdRunning(boolean running)
    {
        mRunning = running;
    }

    @Override
	protected CommandResult onExecute()
	{
        mRunning = true;
        // The method returns before the wrapped command has run, and the wrapped command's result
        // does not come back through it.
        executeAsyncTask(new AsyncCmdTask(), mCommand);
		return null;
	}

    protected <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params)
    {
        try
        {
            // If submission throws a SecurityException or an IllegalArgumentException, the
            // exception is printed and swallowed, and mRunning stays as onExecute set it.
            task.executeOnExecutor(ASYNC_TASK_POOL, params);
        }catch(SecurityException e)
        {
            e.printStackTrace();
        }catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDone() {
        mRunning = false;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Cancelling the wrapper also cancels the wrapped command itself; the AsyncTask is not
        // cancelled here.
        mCommand.cancel();
    }

    /**
     * Hook that runs on the main thread after the background run finishes or is cancelled; it is
     * empty by default.
     */
    protected void onAsyncCommandCompleted(){

    }

    public Command getCommand()
    {
        return mCommand;
    }

    @Override
    public String toString()
    {
        return "Async " + mCommand;
    }

	@Override
	public int hashCode()
	{
		return superHashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality is by identity only, so two wrappers of the same command are distinct.
		return this == o;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class AsyncCmdTask extends AsyncTask<Command, Object, Void>
	{
		@Override
		protected Void doInBackground(Command... commands)
		{
			return runCommands(commands);
		}

		@Override
		protected void onCancelled(Void result)
		{
			cancelFinish(result);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			finish(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected Void runCommands(Command... commands)
		{
            for (Command command : commands)
            {
                // Each passed command runs synchronously on the pool thread, in order; here that
                // is just the wrapped command.
                command.execute();
            }
            return null;
		}

		protected void finish(Void result)
		{
			super.onPostExecute(result);
            // The framework's onPostExecute runs first, then the completion hook.
            AsyncCmd.this.onAsyncCommandCompleted();
		}

		protected void cancelFinish(Void result)
		{
            // On cancellation the hook runs first. The framework's onCancelled(result) then calls
            // the no-argument onCancelled below, which logs.
            AsyncCmd.this.onAsyncCommandCompleted();
            super.onCancelled(result);
		}

		@Override
		protected void onCancelled()
		{
            LOG.d("AsyncTaskCmd canceled background task...");
		}
	}
}
