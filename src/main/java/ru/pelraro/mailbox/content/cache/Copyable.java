package ru.pelraro.mailbox.content.cache;

public interface Copyable<T> {
    /**
     * A fresh instance with the same state.
     */
    T copy();
}
