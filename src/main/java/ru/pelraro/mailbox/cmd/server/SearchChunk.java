package ru.pelraro.mailbox.cmd.server;

import java.util.Collection;

/**
 * One page of search results: the items found and the searches they answer.
 */
public interface SearchChunk<T, S> {

    Collection<S> getSearches();

    Collection<T> getItems();
}
