/*
 * Variant of AsyncCmd that passes progress from the background run to the main thread.
 * onSingleComplete publishes a command and its result through the running AsyncTask.
 * onProgressUpdate then hands them to onProgress on the main thread, which subclasses override.
 * Submission still goes through executeAsyncTask, so the task uses AsyncCmd's shared pool.
 */
package ru.pelraro.mailbox.cmd;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public class ObservedAsyncCmd extends AsyncCmd implements SingleCompleteListener
{

	private ObservedAsyncTask task;

	public ObservedAsyncCmd(Command<?, ?> command)
	{
		super(command);
	}

	@Override
	protected CommandResult onExecute()
	{
		setAsyncCmdRunning(true);
		// The task is kept in a field for onSingleComplete, which must therefore only be called
		// after onExecute has created it.
		task = new ObservedAsyncTask();
		executeAsyncTask(task, getCommand());
		return null;
	}

	protected <T> void onProgress(Command<?, T> command, T progress)
	{
	}

	@Override
	public <T> void onSingleComplete(Command<?, T> command, T result)
	{
        task.publish(command, result);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class ObservedAsyncTask extends AsyncTask<Command, Object, Void>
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
                command.execute();
            }
            return null;
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
            // values[0] is the command and values[1] is its result, the order in which
            // onSingleComplete publishes them.
            ObservedAsyncCmd.this.onProgress((Command) values[0], values[1]);
		}

		protected void finish(Void result)
		{
			super.onPostExecute(result);
            ObservedAsyncCmd.this.onAsyncCommandCompleted();
		}

		protected void cancelFinish(Void result)
		{
            ObservedAsyncCmd.this.onAsyncCommandCompleted();
			super.onCancelled(result);
		}

		@Override
		protected void onCancelled()
		{
		}

		public void publish(Object... progress)
		{
			publishProgress(progress);
		}
	}
}
