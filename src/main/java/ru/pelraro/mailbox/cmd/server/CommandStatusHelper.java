/*
 * Tells whether a result object is an OK status; anything else, null included, is not.
 */
package ru.pelraro.mailbox.cmd.server;

public class CommandStatusHelper {

    private CommandStatusHelper() {
    }

    public static boolean statusOK(Object result) {
        return result instanceof CommandStatus.OK;
    }
}
