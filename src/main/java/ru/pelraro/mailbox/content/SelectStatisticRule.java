package ru.pelraro.mailbox.content;

import java.util.Collection;

/**
 * Picks from content C the statistic items R that an action calls for.
 */
public interface SelectStatisticRule<R, C> {
    Collection<R> apply(C content);
}
