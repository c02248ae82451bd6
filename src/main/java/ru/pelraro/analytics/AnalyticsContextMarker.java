package ru.pelraro.analytics;

/**
 * A context implementing this marker collects analytics itself; code that sees it sends no event.
 */
public interface AnalyticsContextMarker {
}
