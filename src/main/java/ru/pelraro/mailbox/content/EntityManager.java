package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Hands out loaders of the items T kept under a container ID (a folder, a thread, a search...).
 */
public interface EntityManager<T, ID> {

    EntityLoader<List<T>, ?> getFromCache(ID id) throws AccessibilityException;

    EntityLoader<Void, ?> refresh(ID id);

    EntityLoader<Void, ?> getMore(ID id, int offset);

    interface EntityLoader<R, T> extends ActionBuilder<T> {

        T limit(int limit);

        T requestInitiator(RequestInitiator requestInitiator);

        RequestInitiator getRequestInitiator();

        R load() throws AccessibilityException;

        int countOf() throws AccessibilityException;
    }
}
