package ru.pelraro.mailbox.serverapi.request;

/**
 * Pools that @ExecutionPool may name; any other name runs on "Default".
 */
public enum Pool {
    NETWORK, DB
}
