package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * State of a queued row. QUEUED and SENDING rows are sent, EDIT rows wait for the editor, ERROR
 * rows are deleted when the service finishes.
 */
public enum SendMessageState {
    QUEUED,
    SENDING,
    EDIT,
    ERROR
}
