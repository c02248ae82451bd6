package ru.pelraro.util;

/**
 * Runnable that a priority queue orders by its priority and listens to while it waits.
 */
public interface PriorityRunnable extends Runnable {
    Priority getPriority();

    void setPriority(Priority value);

    void setPriorityUpdateListener(PriorityChangeListener<PriorityRunnable> listener);

    void removePriorityUpdateListener(PriorityChangeListener<PriorityRunnable> listener);
}
