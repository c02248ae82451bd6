package ru.pelraro.util;

/**
 * Priority of a queued task; a pool takes HIGH tasks first and LOW tasks last.
 */
public enum Priority {
    LOW, MEDIUM, HIGH
}
