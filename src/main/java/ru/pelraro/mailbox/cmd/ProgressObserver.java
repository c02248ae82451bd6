/*
 * Callback that receives one progress value each time its observable notifies.
 */
package ru.pelraro.mailbox.cmd;

@SuppressWarnings({ "SameReturnValue", "UnusedDeclaration" })
public interface ProgressObserver<T>
{
	void updateProgress(T progress);
}
