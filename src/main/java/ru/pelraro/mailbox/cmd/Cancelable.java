/*
 * Marker interface with no methods; Command implements it.
 */
package ru.pelraro.mailbox.cmd;

public interface Cancelable {
}
