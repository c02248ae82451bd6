/*
 * ProgressObservable backed by a copy-on-write list, so observers can be added or removed while
 * notifications are running.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({ "SameReturnValue", "UnusedDeclaration" })
public class ProgressObserverList<T>
		implements ProgressObservable<T>
{
	private List<ProgressObserver<T>> observers = new CopyOnWriteArrayList<ProgressObserver<T>>();

	@Override
	public void addObserver(ProgressObserver<T> o)
	{
		observers.add(o);
	}

	@Override
	public void removeObserver(ProgressObserver<T> o)
	{
		observers.remove(o);
	}

	@Override
	public List<ProgressObserver<T>> getObservers()
	{
		return observers;
	}

	@Override
	public void notifyObservers(T progress)
	{
		// The loop iterates over a snapshot, so an observer added or removed inside updateProgress
		// does not affect the current pass.
		for(ProgressObserver<T> progressObserver : observers)
		{
			progressObserver.updateProgress(progress);
		}
	}
}
