/*
 * Contract for a source that keeps ProgressObserver objects and pushes each progress value of type
 * T to them.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;

@SuppressWarnings({ "SameReturnValue", "UnusedDeclaration" })
public interface ProgressObservable<T>
{
	void addObserver(ProgressObserver<T> o);

	void removeObserver(ProgressObserver<T> o);

	List<ProgressObserver<T>> getObservers();

	void notifyObservers(T progress);
}
