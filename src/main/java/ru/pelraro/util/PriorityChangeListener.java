package ru.pelraro.util;

public interface PriorityChangeListener<T> {
    /**
     * The item already holds its new priority.
     */
    void onPriorityChanged(Priority oldPriority, T item);
}
